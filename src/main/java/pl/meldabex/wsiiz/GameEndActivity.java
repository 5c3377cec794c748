/*
 * Shows the closing screen of the student's current unfinished game and records its completion
 * when the button is pressed. onCreate loads the unfinished StudentGame, its Game (whose name
 * becomes the header title) and the next stage. The click handler stores that stage as the last
 * one reached, stamps the current time, marks the record finished and saves it. It then closes the
 * screen with no transition animation.
 */
package pl.meldabex.wsiiz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.meldabex.wsiiz.data.entities.Game;
import pl.meldabex.wsiiz.data.entities.GameStage;
import pl.meldabex.wsiiz.data.entities.StudentGame;
import pl.meldabex.wsiiz.singletons.Globals;

public class GameEndActivity extends Activity {
	Button mButtonNext;
	
	StudentGame mStudentGame = null;
	Game mGame = null;
	GameStage mGameStage = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_end);
		
		
		mStudentGame = StudentGame.getUnfinishedGame(this);
		mGame = mStudentGame.getGame(this);
		// The stage looked up here is the one whose id is stored as the last reached stage on the
		// click.
		mGameStage = mStudentGame.getNextGameStage(this);
		
		ViewGroup header = (ViewGroup) findViewById(R.id.header);
		TextView title = (TextView) header.findViewById(R.id.pageTitle);
		title.setText(mGame.getName());
		
		mButtonNext = (Button) findViewById(R.id.buttonNext);
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mStudentGame.setLastGameStageId(mGameStage.getStageId());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Calendar rightNow = Calendar.getInstance();
				mStudentGame.setDateOfLastActivity(sdf.format(rightNow.getTime()));
				// Set before saving so that this record is stored as a finished game.
				mStudentGame.setFinished(true);
				
			    Globals.getSQLiteHandler(GameEndActivity.this, StudentGame.class).save(mStudentGame);
				
				finish();
				overridePendingTransition(0,0);
			}
		});
	}
}

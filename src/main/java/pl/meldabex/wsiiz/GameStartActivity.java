/*
 * Shows a START stage of the current unfinished game: the game name in the header, the stage
 * description rendered from HTML with clickable links, and an intro image that matches the screen
 * orientation. onCreate loads the unfinished StudentGame, its Game and its next stage, which is
 * the stage displayed here. Pressing the button records that stage as the last reached, stamps the
 * time and saves the record. It then opens the screen for the following stage by its type, which
 * can be this activity again for another START stage.
 */
package pl.meldabex.wsiiz;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.meldabex.wsiiz.data.entities.Game;
import pl.meldabex.wsiiz.data.entities.GameStage;
import pl.meldabex.wsiiz.data.entities.StudentGame;
import pl.meldabex.wsiiz.singletons.Globals;

public class GameStartActivity extends Activity {
	private TextView mStageDesc;
	private ImageView mGameIntro;
	Button mButtonNext;
	
	StudentGame mStudentGame = null;
	Game mGame = null;
	GameStage mGameStage = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_start);
		
		mStudentGame = StudentGame.getUnfinishedGame(this);
		Log.d("dbg", "id gry"+mStudentGame.getGameId());
		mGame = mStudentGame.getGame(this);
		mGameStage = mStudentGame.getNextGameStage(this);
		
		ViewGroup header = (ViewGroup) findViewById(R.id.header);
		TextView title = (TextView) header.findViewById(R.id.pageTitle);
		title.setText(mGame.getName());
		
		mStageDesc = (TextView) findViewById(R.id.stageDesc);
		mGameIntro = (ImageView) findViewById(R.id.imageViewGameIntro);
		mButtonNext = (Button) findViewById(R.id.buttonNext);
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a loaded stage the button does nothing.
				if (mStudentGame != null && mGameStage != null) {
					mStudentGame.setLastGameStageId(mGameStage.getStageId());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					Calendar rightNow = Calendar.getInstance();
					mStudentGame.setDateOfLastActivity(sdf.format(rightNow.getTime()));
					
					Globals.getSQLiteHandler(GameStartActivity.this, StudentGame.class).save(mStudentGame);
					
			        // Only a placeholder; it is replaced below whenever a next stage exists.
			        Intent intent = new Intent(GameStartActivity.this, GameStartActivity.class);
			        
					// Looked up after the save, so the stage just shown counts as reached and the
					// one after it is returned.
					GameStage gs = mStudentGame.getNextGameStage(GameStartActivity.this);
					// If no stage follows, the screen stays open with the progress already saved.
					if (gs != null) {
						
						
						if (gs.getStageType() == GameStage.StageType.START) {
							intent = new Intent(GameStartActivity.this, GameStartActivity.class);
						} else if (gs.getStageType() == GameStage.StageType.NORMAL) {
							intent = new Intent(GameStartActivity.this, GameQRCodeCaptureActivity.class);
						} else {
							intent = new Intent(GameStartActivity.this, GameEndActivity.class);
						}
						startActivity(intent);
				    	overridePendingTransition(0,0);
						finish();
					}
					
				}
			}
		});
		// Without a stage the description view keeps its layout text.
		if (mGameStage != null) {
			mStageDesc.setText(Html.fromHtml(mGameStage.getDescription()));
			mStageDesc.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Chosen on each resume, so after the activity is recreated on rotation the image matches
		// the new orientation.
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mGameIntro.setImageResource(R.drawable.game_intro);
		} else {
			mGameIntro.setImageResource(R.drawable.game_intro_vertival);
		}
	}
}

/*
 * Loads the stored unfinished game record, its game and the stage after the last one recorded, and
 * shows that stage's HTML description with two ways to pass it: a scan request and a PIN request,
 * both started for a result. onActivityResult accepts any OK answer to the PIN request, but an OK
 * scan only when the returned text equals the stage's QR code. Any other OK answer gets a
 * wrong-code toast. passStage saves the advanced record and replaces this screen with the one for
 * the stage that follows.
 */
package pl.meldabex.wsiiz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.meldabex.wsiiz.data.entities.Game;
import pl.meldabex.wsiiz.data.entities.GameStage;
import pl.meldabex.wsiiz.data.entities.StudentGame;
import pl.meldabex.wsiiz.singletons.Globals;

/**
 * Screen for a NORMAL stage. The stage is passed when the QR code read by a barcode-scanner app
 * equals the stage's code, or when PINActivity accepts the stage's PIN; then the stage is recorded
 * and the screen for the following stage opens, as in GameStartActivity.
 */
public class GameQRCodeCaptureActivity extends Activity {
	/** Intent of a barcode-scanner app; its text result comes back in SCAN_RESULT. */
	public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	/**
	 * An OK result for REQUEST_PIN passes the stage without looking at its data; only REQUEST_SCAN
	 * is checked against the code.
	 */
	private static final int REQUEST_SCAN = 1;
	private static final int REQUEST_PIN = 2;

	StudentGame mStudentGame = null;
	Game mGame = null;
	GameStage mGameStage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_qr_code_capture);

		mStudentGame = StudentGame.getUnfinishedGame(this);
		mGame = mStudentGame.getGame(this);
		// This is the stage the screen shows and the one passStage records as reached.
		mGameStage = mStudentGame.getNextGameStage(this);

		ViewGroup header = (ViewGroup) findViewById(R.id.header);
		TextView title = (TextView) header.findViewById(R.id.pageTitle);
		title.setText(mGame.getName());

		TextView stageDesc = (TextView) findViewById(R.id.stageDesc);
		stageDesc.setText(Html.fromHtml(mGameStage.getDescription()));
		// Lets links in the description open when tapped.
		stageDesc.setMovementMethod(LinkMovementMethod.getInstance());

		Button buttonScan = (Button) findViewById(R.id.buttonScan);
		buttonScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivityForResult(new Intent(ACTION_SCAN).putExtra("SCAN_MODE", "QR_CODE_MODE"), REQUEST_SCAN);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(GameQRCodeCaptureActivity.this, getString(R.string.GAME_NO_SCANNER), Toast.LENGTH_LONG).show();
				}
			}
		});

		Button buttonPIN = (Button) findViewById(R.id.buttonPIN);
		buttonPIN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameQRCodeCaptureActivity.this, PINActivity.class);
				// The expected PIN goes to PINActivity as an extra, and PINActivity compares the
				// typed value with it.
				intent.putExtra("PIN", mGameStage.getPIN());
				startActivityForResult(intent, REQUEST_PIN);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan or PIN entry ends here, with no toast, and the stage stays.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_PIN
				|| (requestCode == REQUEST_SCAN && data != null && mGameStage.getQRCode() != null
						&& mGameStage.getQRCode().equals(data.getStringExtra("SCAN_RESULT")))) {
			passStage();
		} else {
			Toast.makeText(this, getString(R.string.GAME_WRONG_CODE), Toast.LENGTH_LONG).show();
		}
	}

	/** Records the stage as the last one reached and opens the screen of the next stage. */
	private void passStage() {
		mStudentGame.setLastGameStageId(mGameStage.getStageId());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The time is kept to the minute with 24-hour hours and is saved in the next line together
		// with the new last stage id.
		mStudentGame.setDateOfLastActivity(sdf.format(Calendar.getInstance().getTime()));
		Globals.getSQLiteHandler(this, StudentGame.class).save(mStudentGame);

		// This is asked after the save, so it returns the stage following the one just passed;
		// when it returns null, this screen stays open.
		GameStage gs = mStudentGame.getNextGameStage(this);
		if (gs != null) {
			Intent intent;
			if (gs.getStageType() == GameStage.StageType.START) {
				intent = new Intent(this, GameStartActivity.class);
			} else if (gs.getStageType() == GameStage.StageType.NORMAL) {
				intent = new Intent(this, GameQRCodeCaptureActivity.class);
			} else {
				intent = new Intent(this, GameEndActivity.class);
			}
			startActivity(intent);
			// With no animation, the switch looks like an in-place change, and finish takes this
			// screen off the back stack.
			overridePendingTransition(0, 0);
			finish();
		}
	}
}

/*
 * Builds the home menu, where each button uses one shared asset font and opens one feature screen
 * with no transition animation. Demo mode, read from Preferences, dims six buttons, and their
 * handlers then show a toast instead of navigating; the information and map buttons open in every
 * mode. The game button either offers to resume an unfinished StudentGame at its next stage or
 * goes to picking a new one. onResume acts on extras of the launching intent: it handles logout
 * and close, and checks a notification deep link against the stored login before redirecting.
 */
package pl.meldabex.wsiiz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import pl.meldabex.wsiiz.data.entities.GameStage;
import pl.meldabex.wsiiz.data.entities.StudentGame;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class MainActivity extends BaseActivity {

	/**
	 * These are looked up only when maps and games are switched off; otherwise they stay null.
	 */
	private LinearLayout mGamesLayout;
	private LinearLayout mMapsLayout;

	private Button mButtonTimetable;
	private Button mButtonProfile;

	private Button mButtonInfo;
	private Button mButtonSearch;

	private Button mButtonAssessment;
	private Button mButtonPayments;

	private Button mButtonNews;
	private Button mButtonMap;

	private Button mButtonGame;

	/**
	 * Holds the last toast shown, so that a new one can cancel it rather than queue behind it.
	 */
	private Toast mCurrentToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// INVISIBLE rather than GONE, so both sections keep their space in the layout, and their
		// buttons are still wired below.
		if(!Constants.EnableMapsAndGames) {
			mGamesLayout = (LinearLayout) findViewById(R.id.gameLayout);
			mGamesLayout.setVisibility(View.INVISIBLE);
			mMapsLayout = (LinearLayout) findViewById(R.id.mapLayout);
			mMapsLayout.setVisibility(View.INVISIBLE);
		}

		// The font is loaded once from assets and shared by every menu button.
		Typeface mPipFont = Typeface.createFromAsset(getAssets(),"fonts/pip.ttf");

		mButtonTimetable = (Button)findViewById(R.id.buttonTimetable);
		mButtonTimetable.setTypeface(mPipFont);

		mButtonTimetable.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Dimming the button below only changes its look, so this check is what keeps the
				// timetable closed in demo mode.
				if (!Preferences.isDemoMode()){
					Intent intent = new Intent(MainActivity.this, StudentTimetableActivity.class);
					startActivity(intent);
					// Zero for both the enter and exit animations switches off the activity
					// transition; every navigation in this class does the same.
					overridePendingTransition(0, 0);
				} else {
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});
        
		mButtonProfile = (Button)findViewById(R.id.buttonProfile);
		mButtonProfile.setTypeface(mPipFont);

		mButtonProfile.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (!Preferences.isDemoMode()){
					Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		}); 

		mButtonInfo = (Button)findViewById(R.id.buttonInformations);
		mButtonInfo.setTypeface(mPipFont);

		// Information has no demo check, so it opens in every mode, which matches it being set
		// fully opaque below.
		mButtonInfo.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, InformationsListActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});

		mButtonSearch = (Button)findViewById(R.id.buttonSearch);
		mButtonSearch.setTypeface(mPipFont);

		mButtonSearch.setOnClickListener(new View.OnClickListener(){
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
				if (!Preferences.isDemoMode()){
					Intent intent = new Intent(MainActivity.this, SearchActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});

		mButtonAssessment = (Button)findViewById(R.id.buttonAssessment);
		mButtonAssessment.setTypeface(mPipFont);

		mButtonAssessment.setOnClickListener(new View.OnClickListener() {	
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (!Preferences.isDemoMode()){
					Intent intent = new Intent(MainActivity.this, AssessmentsActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});


		mButtonPayments = (Button)findViewById(R.id.buttonPayments);
		mButtonPayments.setTypeface(mPipFont);

		mButtonPayments.setOnClickListener(new View.OnClickListener() {	
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (!Preferences.isDemoMode()){
					Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});  

		mButtonNews = (Button)findViewById(R.id.buttonNews);
		mButtonNews.setTypeface(mPipFont);

		mButtonNews.setOnClickListener(new View.OnClickListener()  {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (!Preferences.isDemoMode()){
					Intent intent = new Intent(MainActivity.this, NewsListActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		}); 

		mButtonMap = (Button)findViewById(R.id.buttonMap);
		mButtonMap.setTypeface(mPipFont);

		// Like information, the map opens without a demo-mode check.
		mButtonMap.setOnClickListener(new  View.OnClickListener()  {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, BuildingsListActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}); 

		mButtonGame = (Button)findViewById(R.id.buttonGame);
		mButtonGame.setTypeface(mPipFont);

		mButtonGame.setOnClickListener(new  View.OnClickListener()  {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {

				// This lookup runs before the preference check, so it happens on every tap, even
				// when game saving is off.
				final StudentGame studentGame = StudentGame.getUnfinishedGame(MainActivity.this);

				// The resume prompt appears only when saving is on and an unfinished game exists;
				// in any other case the user goes straight to picking a new game.
				if (Preferences.getSavingGameStatus() && studentGame!=null) {
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					alertDialog.setMessage(getString(R.string.LAST_GAME_EXIST));
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.RESUME_GAME),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									// The stage type picks the screen: START opens the start
									// screen, NORMAL opens QR capture, and any other type opens
									// the end screen.
									GameStage gs = studentGame.getNextGameStage(MainActivity.this);
                                    Intent intent;
									if (gs.getStageType() == GameStage.StageType.START){
										intent = new Intent(MainActivity.this, GameStartActivity.class);
									} else if (gs.getStageType() == GameStage.StageType.NORMAL){
										intent = new Intent(MainActivity.this, GameQRCodeCaptureActivity.class);
									} else {
										intent = new Intent(MainActivity.this, GameEndActivity.class);
									}

									startActivity(intent);
									overridePendingTransition(0, 0);
								}
							});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.NEW_GAME),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Declining to resume takes the same path as having no saved
									// game.
									pickNewGame();
								}

							});
					alertDialog.show();
				} else {
					pickNewGame();
				}
			}
		});

		// Only the alpha changes here, so the buttons still receive clicks, and each handler
		// checks demo mode again.
		if (Preferences.isDemoMode()){
			setEnabled(mButtonTimetable, false);
			setEnabled(mButtonAssessment, false);
			setEnabled(mButtonPayments, false);
			setEnabled(mButtonNews, false);
			setEnabled(mButtonProfile, false);
			setEnabled(mButtonSearch, false);
		} else {
			setEnabled(mButtonTimetable, true);
			setEnabled(mButtonAssessment, true);
			setEnabled(mButtonPayments, true);
			setEnabled(mButtonNews, true);
			setEnabled(mButtonProfile, true);
			setEnabled(mButtonSearch, true);
		}

		// Information is set opaque in both modes, while the map and game buttons are never
		// dimmed.
		setEnabled(mButtonInfo, true);

	}

	/**
	 * Because the previous toast is cancelled, fast repeated taps show only the latest message.
	 */
	private void showToast(String text){
		if (mCurrentToast!=null)
			mCurrentToast.cancel();

		mCurrentToast = Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT);
		mCurrentToast.show();
	}

	private void pickNewGame(){
		// StudentGame.finishedAllGames runs before the game list opens, whether the user declined
		// to resume or had nothing to resume.
		StudentGame.finishedAllGames(MainActivity.this);

		Intent intent = new Intent(MainActivity.this, GameListActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		// Extras come from the activity's current intent and are read again on every resume, not
		// only at creation.
		Bundle extras = getIntent().getExtras();

		if (extras!=null) {
			try {
				// Logout takes priority: it opens login, finishes this menu and returns, so no
				// other extra is handled.
				if (extras.containsKey("LOGOUT")) {
					Log.i("dbg", "jest logout");
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					return;
				}
			}
			catch (Exception e) {}
		}
		
		try {
			// Unlike logout, close does not return, so a notification redirect in the same extras
			// is still evaluated after finish().
			if (extras!=null && extras.containsKey("CLOSE")) {
				Log.i("dbg", "zamykanie aplikacji");
				finish();
			}
		} catch (Exception e) {}

		if (extras!=null && extras.containsKey("NOTIFICATION_REDIRECT")) {
			int notificationCategory = extras.getInt("NOTIFICATION_CATEGORY");
			
			// A deep link needs remembered credentials; without remember-me, or with an empty
			// stored password, the user is sent to login and the redirect is dropped.
			if (!Preferences.getRememberMeStatus() || Preferences.getPassword().length()<=0){
				try {

					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					return;
				} catch (Exception e) {}
			}
			
			// An unknown category leaves this null, so nothing opens and the notification extras
			// stay on the intent.
			Class<?> redirectClass = null;

			// categories: 1 - news, 2 - timetable, 3 - assessment
			if (notificationCategory == 1) {
				redirectClass = NewsDetailsActivity.class;
			} else if (notificationCategory == 2) {
				redirectClass = StudentTimetableActivity.class;
			} else if (notificationCategory == 3) {
				redirectClass = AssessmentDetailsActivity.class;
			}
			
			if (redirectClass != null){
				Intent intent = new Intent(MainActivity.this, redirectClass);

				Log.d("main", "notyfication: " + notificationCategory + ", " + extras.getInt("NOTIFICATION_ELEMENT_ID") + ", " + extras.getString("NOTIFICATION_START_DATE"));

				// Each target gets its own key: news and assessment take an int ID from
				// NOTIFICATION_ELEMENT_ID, while the timetable takes a start-date string.
				if (notificationCategory == 1) {
					intent.putExtra("NEWS_PIP_ID", extras.getInt("NOTIFICATION_ELEMENT_ID"));
				} else if (notificationCategory == 2) {
					intent.putExtra("START_DATE", extras.getString("NOTIFICATION_START_DATE"));
				} else if (notificationCategory == 3) {
					intent.putExtra("ASSESSMENT_PIP_ID", extras.getInt("NOTIFICATION_ELEMENT_ID"));
				}
				
				// Clearing the redirect keys from this activity's intent stops the next onResume,
				// which reads the same intent, from redirecting again.
				getIntent().removeExtra("NOTIFICATION_REDIRECT");
				getIntent().removeExtra("NOTIFICATION_ELEMENT_ID");
				getIntent().removeExtra("NOTIFICATION_START_DATE");
				getIntent().removeExtra("NOTIFICATION_ELEMENT_ID");
				
				startActivity(intent);
			}
		}
	}

	@SuppressLint("NewApi")
	private void setEnabled(ImageButton button, boolean state){
		Log.d("dbg", "button "+state);

		if (state){
			button.getBackground().setAlpha(255);
			button.getDrawable().setAlpha(255);
		} else{
			button.getBackground().setAlpha(76);
			button.getDrawable().setAlpha(76);
		} 
	}

	@SuppressLint("NewApi")
	private void setEnabled(Button button, boolean state){
		Log.d("dbg", "button "+state);

		if (state){
			button.getBackground().setAlpha(255);
		} else{
			button.getBackground().setAlpha(76);
		} 
	}

	@Override
	public void onBackPressed() {
		// The activity closes only when Utils.exitOnBackPressed returns true; otherwise the press
		// is consumed and the menu stays.
		if (Utils.exitOnBackPressed(this))
			finish();
	}
}

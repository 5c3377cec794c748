package pl.meldabex.wsiiz;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

/**
 * Teacher home screen. Timetable, profile and news show a toast in demo mode instead of opening.
 * Information, assessments and search always open.
 */
public class TeacherMainActivity extends BaseActivity {

	
	/* Font used in button labels */
	private Typeface mPipFont;
	
	/** Buttons */

	private Button mButtonTimetable;
	private Button mButtonNews;
	private Button mButtonAssements;
	private Button mButtonInfo;
	private Button mButtonProfile;
	private Button mButtonSearch;
	
	/* Current toast handler */
	private Toast mCurrentToast;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		/* Generic */
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teachermain);

		/* Other data */
		mPipFont = Typeface.createFromAsset(this.getAssets(), "fonts/pip.ttf");
		
		mButtonTimetable = (Button) findViewById(R.id.buttonTimetable);
				
		mButtonTimetable.setTypeface(mPipFont);
		
		mButtonTimetable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(!Preferences.isDemoMode()){
					/* Open the Timetable Activity */
					Intent intent = new Intent(TeacherMainActivity.this, TeacherTimetableActivity.class);
					intent.putExtra("TEACHER_ID", 0);
					startActivity(intent);
					/* Delete the transition animation */
					overridePendingTransition(0, 0);
				}else{
					showToast(getString(R.string.FOR_LOGED));										
				}		
			}
		});
		
		mButtonProfile = (Button) findViewById(R.id.buttonProfile);
		
		mButtonProfile.setTypeface(mPipFont);
		
		mButtonProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(!Preferences.isDemoMode()){
					/* Open the Profile Activity */
					Intent intent = new Intent(TeacherMainActivity.this, TeacherProfileActivity.class);
					startActivity(intent);
					/* Delete the transition animation */
					overridePendingTransition(0, 0);
				}else{
					showToast(getString(R.string.FOR_LOGED));										
				}	
			}
		});
		
		mButtonInfo = (Button) findViewById(R.id.buttonInformations);
		
		mButtonInfo.setTypeface(mPipFont);
		
		mButtonInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
					/* Open the Info Activity */
					Intent intent = new Intent(TeacherMainActivity.this, InformationsListActivity.class);
					startActivity(intent);
					/* Delete the transition animation */
					overridePendingTransition(0, 0);
			}
		});
		
		mButtonAssements = (Button) findViewById(R.id.buttonAssessements);
		
		mButtonAssements.setTypeface(mPipFont);
		
		mButtonAssements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				/* Open the Asessements Activity */
				Intent intent = new Intent(TeacherMainActivity.this, TeacherAssessmentsActivity.class);
				startActivity(intent);
				/* Delete the transition animation */
				overridePendingTransition(0, 0);
				
			}
		}); 
		
		mButtonSearch = (Button) findViewById(R.id.buttonSearch);
		
		mButtonSearch.setTypeface(mPipFont);
	
		mButtonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				/* Open the Search Activity */
				Intent intent = new Intent(TeacherMainActivity.this, SearchActivity.class);
				startActivity(intent);
				/* Delete the transition animation */
				overridePendingTransition(0, 0);				
				
			}
		});	
		
		mButtonNews = (Button) findViewById(R.id.buttonNews);
		mButtonNews.setTypeface(mPipFont);
		mButtonNews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(!Preferences.isDemoMode()){
					/* Open the News Activity */			
					final Intent intent = new Intent(TeacherMainActivity.this, NewsListActivity.class);
					startActivity(intent);
					/* No transition animation */
					overridePendingTransition(0, 0);
				}else{
					showToast(getString(R.string.FOR_LOGED));										
				}	
			}
		});
		
		// Demo mode only dims these buttons through alpha; they stay clickable. Each click handler
		// checks demo mode itself.
		if(Preferences.isDemoMode()){
			setEnabled(mButtonTimetable, false);		
			setEnabled(mButtonNews, false);		
			setEnabled(mButtonProfile, false);	
		}else{
			setEnabled(mButtonTimetable, true);		
			setEnabled(mButtonNews, true);		
			setEnabled(mButtonProfile, true);	
		}
		// Information is always full alpha. Assessments and search are never passed to setEnabled.
		setEnabled(mButtonInfo, true);	  	
		
	}
	
	
	
	/**
	 * Show a toast with the given text.
	 * 
	 * @param text
	 *            the text to show
	 */
	private void showToast(final String text) {
		/* Cancel the current toast */
		if (mCurrentToast != null)
			mCurrentToast.cancel();
		/* Create and show the new toast */
		mCurrentToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		// Any previous toast is cancelled first, so repeated taps replace the message instead of
		// queueing toasts.
		mCurrentToast.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reads the extras of the launching intent. They apply on every resume until removed.
		final Bundle extras = getIntent().getExtras();
		
		/* Logout call */
		
		try{
			if (extras != null) {
				// LOGOUT takes priority: it opens login, finishes and returns before any other
				// extra is looked at.
				if(extras.containsKey("LOGOUT")) {
					Log.i("dbg", "jest logout");
					/* Go back to the login screen */
					Intent intent = new Intent(TeacherMainActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
					/* Delete the transition animation */
					overridePendingTransition(0, 0);
					return;
				}
			}
		}catch(Exception e){}
		
		/* Check if we have a CLOSE call incoming. If so, close this activity */
		try {
			if (extras != null) {
				// CLOSE finishes the activity but does not return, so the notification handling
				// below still runs in the same call.
				final boolean close = extras.containsKey("CLOSE");
				if (close) {
					Log.i("dbg", "zamykanie aplikacji");
					finish();
				}
			}
		} catch (final Exception e) {
		}
		
		/* Check if the user chose a notification */
		if (extras != null) {
			final boolean notificationRedirect = extras.containsKey("NOTIFICATION_REDIRECT");
			if (notificationRedirect) {
				final int notificationCategory = extras.getInt("NOTIFICATION_CATEGORY");
			
				// Redirecting needs remember-me and a non-empty saved password. Otherwise login
				// opens and this screen finishes.
				if (Preferences.getRememberMeStatus()  && 
						Preferences.getPassword().length() > 0) {
					// Redirect to global single activity
				} else {
					try {
						final Intent i = new Intent(TeacherMainActivity.this, LoginActivity.class);
						startActivity(i);
						finish();
						overridePendingTransition(0, 0);
						return;
					} catch (final Exception e) {
					}
				}
				
				Class<?> cls = null;
				// Category 1 targets news details and 2 targets the timetable. Any other value
				// yields no target, so nothing is started.
				if (notificationCategory == 1) {
					cls = NewsDetailsActivity.class;
				} else if (notificationCategory == 2) {
					cls = TeacherTimetableActivity.class;
				}
				if (cls != null) {
					Intent notificationTargetIntent = new Intent(this, cls);
					Log.d("main", "notyfication: " + notificationCategory + ", " + extras.getInt("NOTIFICATION_ELEMENT_ID") + ", " + extras.getString("NOTIFICATION_START_DATE"));
					
					
					if (notificationCategory == 1) notificationTargetIntent.putExtra("NEWS_PIP_ID", extras.getInt("NOTIFICATION_ELEMENT_ID"));
					else if (notificationCategory == 2) notificationTargetIntent.putExtra("START_DATE", extras.getString("NOTIFICATION_START_DATE"));
					else if (notificationCategory == 3) {
						notificationTargetIntent.putExtra("ASSESSMENT_PIP_ID", extras.getInt("NOTIFICATION_ELEMENT_ID"));
					}
					
					// The redirect extras are removed before starting the target, so a later
					// onResume does not redirect again. NOTIFICATION_CATEGORY stays, but without
					// NOTIFICATION_REDIRECT it is not read.
					getIntent().removeExtra("NOTIFICATION_REDIRECT");
					getIntent().removeExtra("NOTIFICATION_ELEMENT_ID");
					getIntent().removeExtra("NOTIFICATION_START_DATE");
					getIntent().removeExtra("NOTIFICATION_ELEMENT_ID");
					startActivity(notificationTargetIntent);
				}
			}
		}

		
		
	}
	
	/**
	 * Set the enabled look of the given button by changing its alpha.
	 */
	private void setEnabled(final ImageButton button, final boolean enabled) {
		Log.d("dbg", "button " + enabled);
		if (enabled) {
			/* Make the button full alpha */
			button.getBackground().setAlpha(255);
			button.getDrawable().setAlpha(255);
		} else {
			/* Have a 30% alpha */
			button.getBackground().setAlpha(76);
			button.getDrawable().setAlpha(76);
		}
	}
	
	/**
	 * Set the enabled look of the given button by changing its alpha.
	 */
	private void setEnabled(final Button button, final boolean enabled) {
		// Only the background alpha changes. Click handling is not affected.
		Log.d("dbg", "button " + enabled);
		if (enabled) {
			/* Make the button full alpha */
			button.getBackground().setAlpha(255);
		} else {
			/* Have a 30% alpha */
			button.getBackground().setAlpha(76);
		}
	}	
	
    @Override
    public void onBackPressed() {
        // Back closes this screen only when Utils.exitOnBackPressed returns true; otherwise the
        // press is consumed.
        if (Utils.exitOnBackPressed(this)){
            finish();
        }
    }
	
 

}

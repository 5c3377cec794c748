/*
 * Runs the sign-in screen: it sends the typed or stored credentials to the backend and, depending
 * on the reply, opens the student, field-choice or teacher screen. onCreate sets up the user-type
 * radio, the login and demo buttons and the remember-me checkbox. When remember-me is stored, it
 * fills the fields and logs in at once, or offers cached mode if the device is offline. login()
 * builds the request, shows a progress dialog and keeps the request id. loginCallback acts only on
 * the reply with that id. isLoginInProgress keeps the progress dialog tied to the activity
 * lifecycle and to saved instance state.
 */
package pl.meldabex.wsiiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.singletons.ClientSpecificConstants;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.RegistrationHelper;
import pl.meldabex.wsiiz.singletons.Utils;

public class LoginActivity extends Activity
{
	private EditText mTextViewLogin;
	private EditText mTextViewPassword;
	private Button mButtonLogin;
	private Button mButtonDemo;
	/**
	 * Mirrors the remember-me checkbox. Only that checkbox's listener sets it, so it stays false
	 * until the checkbox changes state.
	 */
	private boolean mRememberMe; 
	private ProgressDialog mProgressDialog;
	/**
	 * True from login() until any backend reply arrives. onResume uses it to show the dialog
	 * again, and it is written to and read from the saved instance state.
	 */
	private boolean isLoginInProgress = false;
	/**
	 * Id returned by Backend.login. The callback compares it with rid so that a reply to an older
	 * request is ignored.
	 */
	private int mLoginId;
	private RadioGroup mRadioUserType;
	private CheckBox mRememberMeCheckbox;
	private RadioButton radioStudent;
	
	
	/**
	 * Handles the backend reply. It closes the dialog and clears the in-progress flag before the
	 * id check, so any reply, even a stale one, ends the waiting state.
	 */
	private Backend.Callback loginCallback = new Backend.Callback()
	{
		@Override
		public void run(int rid, JSONObject result)
		{
			if(isLoginInProgress && mProgressDialog != null)
				mProgressDialog.dismiss();
			isLoginInProgress = false;

			// If login was started twice, mLoginId holds the second id, so only the second reply
			// gets past this check.
			if(mLoginId == rid)
			{
				try
				{
					// The branch follows the current stored user type. The radio listener can
					// change it between sending the request and getting the reply.
					if(Preferences.getUserType().equals("stud"))
					{
						// Both "OK" and "choose_przyn" count as an accepted login, so the
						// credentials are saved and push registration runs before the screen is
						// chosen. This student path stores the password whatever mRememberMe is.
						if(!result.isNull("OK") || !result.isNull("choose_przyn"))
						{
							Preferences.setPassword(mTextViewPassword.getText().toString());
							Preferences.setLogin(mTextViewLogin.getText().toString());
							Preferences.setRememberMeStatus(mRememberMe);
							
							//register google cloud messaging
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
							{
								final String senderId = ClientSpecificConstants.GCM_SENDER_ID; //GCM sender id
								GCMRegistrar.checkDevice(LoginActivity.this);
								GCMRegistrar.checkManifest(LoginActivity.this);
								Log.v("GCM","Requesting registrationId from GCM service");
								GCMRegistrar.register(LoginActivity.this, senderId);
							}
							else
							{
								Log.v("GCM","Device must be at least API Level 8 to support GCM. Push Notifications disabled.");
							}
							// The database is reopened only after the login and password have been
							// stored.
							Globals.reopenSQLDatabase(LoginActivity.this);
						}		
						
						// "OK" is checked before "choose_przyn", so a reply holding both goes to
						// MainActivity. The field of study is reset to 0. Cached JSON is cleared
						// unless the cached personal data has the same album number as the typed
						// login.
						if(!result.isNull("OK"))
						{
							Preferences.setFieldOfStudyId(0);
							if(Globals.getStudentPersonalData() != null)
							{
								if(!Globals.getStudentPersonalData().getAlbumNumber().equals(mTextViewLogin.getText().toString()))
									Preferences.setJSONDatabase("");
							}
							else
								Preferences.setJSONDatabase("");
							// Drops any field list stored by an earlier reply, so it is not left
							// over for this session.
							Preferences.removeDatabaseKey("choose_przyn");
							Preferences.setCacheMode(false);
							Preferences.setDemoMode(false, LoginActivity.this);
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(0,0);
						}
						else if(!result.isNull("choose_przyn"))
						{
	
							// Keeps the returned array under "choose_przyn" in the JSON database,
							// then opens ChooseFieldOfStudyActivity instead of the main screen.
							Preferences.setJSONDatabaseKey("choose_przyn", result.getJSONArray("choose_przyn"));
							
							Preferences.setDemoMode(false, LoginActivity.this);
							Preferences.setCacheMode(false);
							Intent intent = new Intent(LoginActivity.this, ChooseFieldOfStudyActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(0,0);
						}
						else if(!result.isNull("not_passed"))
							Utils.report(LoginActivity.this, result.getString("not_passed"));
						else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
							Utils.report(LoginActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
						
					}
					else //teacher
					{
						// The teacher path accepts only "OK". Here the password is saved only when
						// remember-me is set.
						if(!result.isNull("OK"))
						{
							if(mRememberMe)
								Preferences.setPassword(mTextViewPassword.getText().toString());
							// This compares against the previously stored login before setLogin
							// overwrites it. A different teacher therefore starts with an empty
							// JSON cache.
							if(!mTextViewLogin.getText().toString().equals(Preferences.getLogin()))
							{
								Preferences.setJSONDatabase("");
							}
							Preferences.setLogin(mTextViewLogin.getText().toString());
							Preferences.setRememberMeStatus(mRememberMe);
							
							//register google cloud messaging
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
							{
								final String senderId = ClientSpecificConstants.GCM_SENDER_ID; //GCM sender id
								GCMRegistrar.checkDevice(LoginActivity.this);
								GCMRegistrar.checkManifest(LoginActivity.this);
								String regId = GCMRegistrar.getRegistrationId(LoginActivity.this);
								// An empty registration id means the device has no GCM
								// registration yet, so one is requested. If an id exists, it is
								// sent to the server only when Preferences says the server has not
								// recorded it.
								if (regId.equals(""))
								{
									Log.v("GCM","Requesting registrationId from GCM service");
									GCMRegistrar.register(LoginActivity.this, senderId);
								}
								else
								{
									Log.v("GCM","GCM already registered in cloud: "+regId);
									if(!Preferences.isGCMRegistered())
									{
										Log.v("GCM","user not registered on server - try to register");
										RegistrationHelper.sendRegistrationId(regId);
									}
								}
							}
							else
							{
								Log.v("GCM","Device must be at least API Level 8 to support GCM. Push Notifications disabled.");
							}
							Globals.reopenSQLDatabase(LoginActivity.this);
						}	
						
						if(!result.isNull("OK"))
						{
							Preferences.setCacheMode(false);
							Preferences.setDemoMode(false, LoginActivity.this);
							Intent intent = new Intent(LoginActivity.this, TeacherMainActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(0,0);
						}
						else if(!result.isNull("not_passed"))
							Utils.report(LoginActivity.this, result.getString("not_passed"));
						else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
							Utils.report(LoginActivity.this, getString(R.string.SERVER_NOT_RESPONDING));	
				}
				}
				catch (JSONException e)
				{
					// A missing array or string in the reply is only logged. The user stays on
					// this screen with the dialog already closed.
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mRadioUserType = (RadioGroup) findViewById(R.id.radioGroupUserType);
		radioStudent = (RadioButton) findViewById(R.id.radioStudent);
		// Only "pl" and "en" are kept, stored in lower case; any other language is stored as "pl".
		// For example, a German locale gives "pl".
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("pl") || Locale.getDefault().getLanguage().equalsIgnoreCase("en"))
			Preferences.setLanguage(Locale.getDefault().getLanguage().toLowerCase());
		else
		{
			Preferences.setLanguage("pl");
		}
		radioStudent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			
			
			// Checked gives "stud" and unchecked gives "prac". It also fires when check() below
			// switches the group.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					Preferences.setUserType("stud");
				}
				else
				{
					Preferences.setUserType("prac");
				}
				
			}
		});
		// Teacher is preselected only when the stored type is not "stud" and either selection is
		// enabled with a non-empty stored type, or DefaultUserTypeAtLogin is non-zero. For
		// example, stored "prac" with selection enabled picks teacher; stored "" with the default
		// at 0 picks student.
		if(((Preferences.getUserType() != null && !Preferences.getUserType().equals("") && Constants.EnableUserTypeSelectionAtLogin) || Constants.DefaultUserTypeAtLogin != 0) && !Preferences.getUserType().equals("stud"))
		{
			mRadioUserType.check(R.id.radioTeacher);
			Preferences.setUserType("prac");
		}
		else
		{
			mRadioUserType.check(R.id.radioStudent);
			Preferences.setUserType("stud");
		}
		
		// With selection hidden, the user type stays as set just above.
		if(!Constants.EnableUserTypeSelectionAtLogin)
			mRadioUserType.setVisibility(View.GONE);
	
		mTextViewLogin =(EditText)findViewById(R.id.textViewLogin);
		mTextViewPassword =(EditText)findViewById(R.id.textViewPassword);
		mButtonLogin =(Button)findViewById(R.id.buttonLogin);
		mButtonLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Utils.isOnline(LoginActivity.this))
				{
					String login = mTextViewLogin.getText().toString();
					String password = mTextViewPassword.getText().toString();
					// Both fields must be non-empty before a request is sent.
					if(login.length() > 0 && password.length() >0)
					{
						login(login, password,Preferences.getUserType());
					}
					else
						Utils.report(LoginActivity.this, getString(R.string.LOGIN_NO_DATA));
				}
				else
				{
					// Offline choice: Yes enters cached mode, No only closes the dialog, and the
					// third button opens wireless settings.
					AlertDialog.Builder adb=new AlertDialog.Builder(LoginActivity.this);
					adb.setMessage(getString(R.string.NO_INTERNET_CONNECTION_USE_CACHE));
					AlertDialog ad=adb.create();
					ad.setCancelable(true);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BUTTON_YES), new DialogInterface.OnClickListener() {
						
					    public void onClick(DialogInterface dialog, int id) { 
					    	dialog.dismiss();	
					    	String password = mTextViewPassword.getText().toString();
					    	// Cached mode opens only if the typed login matches the stored one and
					    	// the typed password is non-empty and equals the stored password.
					    	if(Preferences.getLogin().equals(mTextViewLogin.getText().toString()) && password.length() > 0 && password.equals(Preferences.getPassword()))
					    	{
					    		if(mRememberMe)
									Preferences.setPassword(mTextViewPassword.getText().toString());
					    		Preferences.setRememberMeStatus(mRememberMe);
					    		
								Toast.makeText(LoginActivity.this, getString(R.string.OFFLINE_MODE), Toast.LENGTH_LONG).show();
								Preferences.setDemoMode(false, LoginActivity.this);
								Preferences.setCacheMode(true);
								// The destination screen follows the stored user type.
								Intent intent = new Intent(LoginActivity.this, Preferences.getUserType().equals("stud") ? MainActivity.class : TeacherMainActivity.class);
								startActivity(intent);
								finish();
								overridePendingTransition(0,0);
					    	}
					    	else
					    		Utils.report(LoginActivity.this, getString(R.string.WRONG_CACHE_USER));
					    }
					});
					
					ad.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.BUTTON_NO), new DialogInterface.OnClickListener() {
					          public void onClick(DialogInterface dialog, int which) {
					        	  dialog.dismiss();
					            }
					        });
					
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.BUTTON_WIFI_CONFIGURATION), new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int which) {
				        	  dialog.dismiss();
				              Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				              startActivity(intent);
				            }
				        });
					// Any exception from show() is ignored, and the screen stays without the
					// dialog.
					try{ad.show();}catch(Exception e){};
				}
			}
		});

		mButtonDemo =(Button)findViewById(R.id.buttonDemo);
		// Demo mode clears the stored session first and always opens MainActivity, whatever the
		// user type.
		if(!Constants.AllowDemoMode)
			mButtonDemo.setVisibility(View.GONE);
		else mButtonDemo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Preferences.logout(LoginActivity.this);
				Preferences.setDemoMode(true, LoginActivity.this);	
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0,0);
			}
		});
		mRememberMeCheckbox =(CheckBox)findViewById(R.id.checkboxRememberMe);
		// The listener is attached before the stored state is restored. That way setChecked(true)
		// below also sets mRememberMe to true.
		mRememberMeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					mRememberMe = true;
				}
				else
					mRememberMe = false;
			}
		});
		// Auto-login runs only when remember-me was stored and both the stored login and password
		// are non-empty.
		if(Preferences.getRememberMeStatus())
		{
			mRememberMeCheckbox.setChecked(true);
			mTextViewLogin.setText(Preferences.getLogin());
			mTextViewPassword.setText(Preferences.getPassword());
			String login = Preferences.getLogin();
			String password = Preferences.getPassword();
			if(login.length() > 0 && password.length() >0)
			{
				if(Utils.isOnline(LoginActivity.this))
					login(login, password,Preferences.getUserType());
				else
				{
					AlertDialog.Builder adb=new AlertDialog.Builder(this);
					adb.setMessage(getString(R.string.NO_INTERNET_CONNECTION_USE_CACHE));
					AlertDialog ad=adb.create();
					ad.setCancelable(true);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BUTTON_YES), new DialogInterface.OnClickListener() {
						
						// The credentials here came from storage, so cached mode opens without the
						// comparison the manual offline path makes.
						public void onClick(DialogInterface dialog, int id) { 
						    	dialog.dismiss();		    	
								Toast.makeText(LoginActivity.this, getString(R.string.OFFLINE_MODE), Toast.LENGTH_LONG).show();
								Preferences.setDemoMode(false, LoginActivity.this);
								Preferences.setCacheMode(true);
								Intent intent = new Intent(LoginActivity.this, Preferences.getUserType().equals("stud") ? MainActivity.class : TeacherMainActivity.class);
								startActivity(intent);
								finish();
								overridePendingTransition(0,0);
						    }
						});
					
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.BUTTON_WIFI_CONFIGURATION), new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int which) {
				        	  dialog.dismiss();
				              Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				              startActivity(intent);
				            }
				        });
					
					ad.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.BUTTON_NO), new DialogInterface.OnClickListener() {
					          public void onClick(DialogInterface dialog, int which) {
					        	  dialog.dismiss();
					            }
					        });
					try{ad.show();}catch(Exception e){};
				}
			}
		}
	}
		
	private void login(String login, String password, String userType)
	{
		// Demo mode is turned off before every real login request.
		Preferences.setDemoMode(false, this);
		JSONObject args = new JSONObject();
		
		// If a put fails, it is only logged, and the request is still sent with the keys added so
		// far.
		try
		{
			args.put("login", login);
			args.put("password", password);	
			args.put("type", userType);
			args.put("app_id", ClientSpecificConstants.APP_ID);
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		mProgressDialog = new ProgressDialog(LoginActivity.this);
		// A cancelable dialog can be dismissed without clearing isLoginInProgress, so onResume
		// shows it again until the reply comes.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(getString(R.string.WAIT));
		mProgressDialog.show();
		isLoginInProgress = true;		
		// The id is stored after the flag is set, so the callback checks the reply against the
		// request just sent.
		mLoginId = Globals.getBackend().login(args, loginCallback);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// onPause set the dialog to null, so a new one is usually built here while a request is
		// still pending.
		if(isLoginInProgress)
		{
			if(mProgressDialog != null)
				mProgressDialog.show();
			else
			{
				mProgressDialog = new ProgressDialog(LoginActivity.this);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setMessage(getString(R.string.WAIT));
				mProgressDialog.show();
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			// The dialog is dismissed and dropped whenever the activity pauses, but the flag
			// stays, so onResume can show it again.
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
		catch(Exception e)
		{
			
		}
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  // Only the flag is saved; mLoginId and the dialog are not kept in the bundle.
	  savedInstanceState.putBoolean("LOGIN_IN_PROGRESS", isLoginInProgress);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  // After recreation, onResume sees this flag and shows a new progress dialog.
	  isLoginInProgress = savedInstanceState.getBoolean("LOGIN_IN_PROGRESS");
	}
}

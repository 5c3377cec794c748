/*
 * Wraps the app's default SharedPreferences in static getters and setters, one key per setting:
 * login data, push registration state, a JSON string used as an offline database, mode flags and
 * per-section refresh flags. initialize must run before any other method, because every accessor
 * reads the static mPreferences field it sets. Each setter opens its own Editor and commits at
 * once, so every call is a separate synchronous write. Every write of the JSON database is
 * followed by Globals.clearJSONDatabase. logout links this class to RegistrationHelper, the
 * backend held by Globals and the cookie store to wipe session data.
 */
package pl.meldabex.wsiiz.singletons;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to access shared preference.
 *
 */
public class Preferences
{
	/**
	 * Null until initialize runs; every accessor below dereferences it, so any call made before
	 * initialize throws NullPointerException.
	 */
	private static SharedPreferences mPreferences =null;
	
	//source of GCM push notifications - is its registered on backend?
	private static final String GCM_KEY="GCM_KEY";
	private static final String GCM_REGISTERED="GCM_REGISTERED";
	
	/**
	 * Key strings under which each value is stored; renaming one makes values saved under the old
	 * key unreachable.
	 */
	private static final String LOGIN = "LOGIN";
	private static final String PASSWORD = "PASSWORD";
	private static final String JSON_DATABASE="JSON_DATABASE";
	private static final String COOKIE_DOMAIN = "COOKIE_DOMAIN";
	private static final String WIFI_RESTRICTIONS="WIFI_RESTRICTIONS";
	private static final String REMEMBER_ME="REMEMBER_ME";
	private static final String AUTOUPDATE="AUTOUPDATE";
	private static final String SAVE_GAME_STATE="SAVE_GAME_STATE";
	private static final String DEMO_MODE="DEMO_MODE";
	private static final String LANGUAGE = "LANGUAGE";
		
	//cacheMode is activated when external server database are not available
	private static final String CACHE_MODE="CACHE_MODE";
	private static final String USER_TYPE="USER_TYPE";
	private static final String FIELD_OF_STUDY_ID="FIELD_OF_STUDY_ID";
	
	/**
	 * Base keys for the refresh flags; the timetable and assessment keys get the current
	 * field-of-study id appended, while the other three are used as they stand.
	 */
	private static final String UPDATE_TIMETABLE="UPDATE_TIMETABLE";
	private static final String UPDATE_ASSESSMENT="UPDATE_ASSESSMENT";
	private static final String UPDATE_NEWS="UPDATE_NEWS";
	private static final String UPDATE_BUILDINGS="UPDATE_BUILDINGS";
	private static final String UPDATE_INFORMATIONS="UPDATE_INFORMATIONS";
	
	
	/**
	 * Initialize Preferences class.
	 * 
	 * @param context Application context.
	 */
	public static void initialize(Context context)
	{
		// Calling this again only replaces the static reference; any Context works because only
		// its application context is used.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
	
	/**
	 * Returns state of cache mode. Cache mode is activated when external database are not available
	 * 
	 * @return true if cache mode is enabled, false if otherwise.
	 */
	public static boolean isCacheMode()
	{
		// Defaults to false when never set; Utils.reportNoInternetConnection switches it on when
		// the user accepts the cache prompt.
		return mPreferences.getBoolean(CACHE_MODE, false);
	}
	
	/**
	 * Sets state of cache mode. Cache mode is activated when external database are not available
	 * 
	 * @param state if true            cache mode is enabled, false then cache mode is disabled.
	 */
	public static void setCacheMode(boolean state) 
	{
		Editor e = mPreferences.edit();
		e.putBoolean(CACHE_MODE, state);
		// commit writes synchronously and its boolean result is ignored; every setter below
		// follows the same pattern.
		e.commit();
	}
	
	/**
	 * Check if device is registered to receive push notifications.
	 * 
	 * @return true if device is registered.
	 */
	public static boolean isGCMRegistered()
    {
        // Defaults to false; RegistrationHelper sets it true only after the backend accepts a
        // token, and false after a successful unregister.
        return mPreferences.getBoolean(GCM_REGISTERED, false);
    }

	/**
	 * Store state of device registration to receive push notifications.
	 * 
	 * @param state true if registered, otherwise false.
	 */
    public static void setGCMRegistered(boolean state)
    {
        Editor e = mPreferences.edit();
        e.putBoolean(GCM_REGISTERED, state);
        e.commit();
    }
    
    /**
     * Store server ID of registered device
     * 
     * @param registrationId token id of this client on Google Backend.
     */
    public static void setGCMRegistrationId(String registrationId)
    {
        Editor e = mPreferences.edit();
        e.putString(GCM_KEY, registrationId);
        e.commit();
    }

    /**
     * Retrieve registration ID of this client from Google Backend.
     * 
     * @return Registration ID with Google Backend or null if device is not registered.
     */
    public static String getGCMRegistrationId()
    {
        // The null default marks a token that was never stored; a successful unregister stores an
        // empty string, so after that this returns "" rather than null.
        return mPreferences.getString(GCM_KEY, null);
    }


	/**
	 * Retrieves stored user login.
	 * 
	 * @return User login for auto login on login screen.
	 */
	public static String getLogin()
	{
		// Returns an empty string when no login was stored; logout keeps this value while it
		// clears the password.
		return mPreferences.getString(LOGIN, "");
	}
	
	/**
	 * Stores user login.
	 * 
	 * @param login User login for auto login on login screen.
	 */
	public static void setLogin(String login)
	{
		Editor e = mPreferences.edit();
		e.putString(LOGIN, login);
		e.commit();
	}
	
	/**
	 * Retrieves JSON database for offline mode.
	 * 
	 * @return json database.
	 */
	public static String getJSONDatabase()
	{
		// An empty string means there is no database; the key-editing methods below treat "" as an
		// empty JSON object.
		return mPreferences.getString(JSON_DATABASE, "");
	}

	/**
	 * Overwrites existing JSON databuase with new one.
	 * 
	 * @param JSONDatabase json database.
	 */
	public static void setJSONDatabase(String JSONDatabase)
	{
		Editor e = mPreferences.edit();
		e.putString(JSON_DATABASE, JSONDatabase);
		e.commit();
		// Every write of JSON_DATABASE in this class is followed by this call, including the
		// empty-string write made by logout.
		Globals.clearJSONDatabase();
	}
	
	/**
	 * Sets "key" section of json database. Old value is destroyed.
	 * 
	 * @param key Key to set.
	 * @param data JSONObject to store.
	 */
	public static void setJSONDatabaseKey(String key, JSONObject data)
	{
		// Read-modify-write of the whole JSON string: an empty stored string starts from an empty
		// object, otherwise the stored text is parsed, the key is set and the full object is
		// serialized back. For example, with {"a":1} stored, setJSONDatabaseKey("b", obj) writes
		// {"a":1,"b":obj}; a later call with key "a" replaces 1 instead of adding a second entry.
		JSONObject JSONDatabase;
		try
		{
			JSONDatabase = new JSONObject();
			if(!Preferences.getJSONDatabase().equals(""))
				JSONDatabase = new JSONObject(Preferences.getJSONDatabase());
			
			JSONDatabase.put(key, data);
			Editor e = mPreferences.edit();
			e.putString(JSON_DATABASE, JSONDatabase.toString());
			e.commit();
			Globals.clearJSONDatabase();
		}
		catch (JSONException e1) 
		{
			// If the stored text cannot be parsed or put rejects the key, the exception is only
			// printed and nothing is written, so the old database stays as it was.
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * Sets "key" section of json database. Old value is destroyed.
	 * 
	 * @param key Key to set.
	 * @param data JSONArray to store.
	 */
	public static void setJSONDatabaseKey(String key, JSONArray data)
	{
		// Same read-modify-write as the JSONObject overload, except that an array is stored under
		// the key.
		JSONObject JSONDatabase;
		try
		{
			JSONDatabase = new JSONObject();
			if(!Preferences.getJSONDatabase().equals(""))
				JSONDatabase = new JSONObject(Preferences.getJSONDatabase());
			
			JSONDatabase.put(key, data);
			Editor e = mPreferences.edit();
			e.putString(JSON_DATABASE, JSONDatabase.toString());
			e.commit();
			Globals.clearJSONDatabase();
		}
		catch (JSONException e1) 
		{
			e1.printStackTrace();
		}
	}
	
	/**
	 * Removes "key" section of database.
	 * 
	 * @param key Key to remove.
	 */
	public static void removeDatabaseKey(String key)
	{
		JSONObject JSONDatabase;
		try
		{
			JSONDatabase = new JSONObject();
			if(!Preferences.getJSONDatabase().equals(""))
				JSONDatabase = new JSONObject(Preferences.getJSONDatabase());
			
			// Removing from an empty database still writes: "" becomes "{}", so getJSONDatabase
			// then returns "{}" rather than "". Removing a key that is absent rewrites the same
			// content.
			JSONDatabase.remove(key);
			Editor e = mPreferences.edit();
			e.putString(JSON_DATABASE, JSONDatabase.toString());
			e.commit();
			Globals.clearJSONDatabase();
		}
		catch (JSONException e1) 
		{
			e1.printStackTrace();
		}
	}
	
	/**
	 * Reads stored cookie domain.
	 * 
	 * @return domain name formatted for Cookie manager
	 */
	public static String getCookieDomain()
	{
		return mPreferences.getString(COOKIE_DOMAIN, "");
	}
	
	/**
	 * Sets new cookie domain.
	 * 
	 * @param domain name formatted for Cookie manager
	 */
	public static void setCookieDomain(String domain)
	{
		Editor e = mPreferences.edit();
		e.putString(COOKIE_DOMAIN, domain);
		e.commit();
	}
	
	/**
	 * Returns user password stored in shared preferences
	 * 
	 * @return password for auto login on login screen
	 */
	public static String getPassword()
	{
		// An empty string is the default, and it is also what logout writes.
		return mPreferences.getString(PASSWORD, "");
	}
	
	/**
	 * Sets new user password to shared preferences
	 * 
	 * @param pass password for auto login on login screen
	 */
	public static void setPassword(String pass)
	{
		Editor e = mPreferences.edit();
		e.putString(PASSWORD, pass);
		e.commit();
	}
	
	/**
	 * Return Wi-fi restrictions when updateTimer has status true
	 * 
	 * @return Wi-Fi restrictions, if is true it is set periodic update only when Wi-Fi adapter is connected
	 */
	public static boolean getWiFiREstrictions()
	{
		return mPreferences.getBoolean(WIFI_RESTRICTIONS, false);
	}
	
	/**
	 * Sets Wi-fi restrictions
	 * 
	 * @param wifiRestrictions when is true, restrictions are enabled
	 */
	public static void setWiFiREstrictions(boolean wifiRestrictions)
	{
		Editor e = mPreferences.edit();
		e.putBoolean(WIFI_RESTRICTIONS, wifiRestrictions);
		e.commit();
	}
	
	/**
	 * Return user Remember me status, is CheckBox "Remember me" checked on LoginScreen
	 * 
	 * @return true if CheckBox is checked, otherwise false 
	 */
	public static boolean getRememberMeStatus()
	{
		// Defaults to false; logout resets it to false.
		return mPreferences.getBoolean(REMEMBER_ME, false);
	}
	
	/**
	 * Remember login and password 
	 * 
	 * @param rememberMeState when is true then remember login and password, otherwise don't
	 */
	public static void setRememberMeStatus(boolean rememberMeState)
	{
		Editor e = mPreferences.edit();
		e.putBoolean(REMEMBER_ME, rememberMeState);
		e.commit();
	}
	
	/**
	 * Turn on autoupdate
	 * 
	 * @param autoupdate state
	 */
	public static void setAutoupdateStatus(boolean autoupdate)
	{
		Editor e = mPreferences.edit();
		e.putBoolean(AUTOUPDATE, autoupdate);
		e.commit();
	}
	
	/**
	 * Check if autoupdate is running
	 * 
	 * @return autoupdate status
	 */
	public static boolean isAutoupdateOn()
	{
		// Unlike most flags this defaults to true, and logout writes true back, so autoupdate
		// stays on unless it has been turned off since the last logout.
		return mPreferences.getBoolean(AUTOUPDATE, true);
	}
	/**
	 * Set saving game status 
	 * 
	 * @param savingGame
	 */
	public static void setSavingGameStatus(boolean savingGame)
	{
		Editor e = mPreferences.edit();
		e.putBoolean(SAVE_GAME_STATE, savingGame);
		e.commit();
	}
	/**
	 * Return saving game status
	 * 
	 * @return true if game saves state if not return false
	 */
	public static boolean getSavingGameStatus()
	{
		// Defaults to true when never set.
		return mPreferences.getBoolean(SAVE_GAME_STATE, true);
	}

	/**
	 * Returns user type.
	 * 
	 * @return User type. Default value is stud
	 */
	public static String getUserType() {
		// Returns "stud" when no user type has been stored.
		return mPreferences.getString(USER_TYPE, "stud");
	}

	/**
	 * Sets user type.
	 * 
	 * @param userType user type.
	 */
	public static void setUserType(String userType) 
	{
		Editor e = mPreferences.edit();
		e.putString(USER_TYPE, userType);
		e.commit();
	}

	/**
	 * Returns field of study id. Database id. Used in timetable, and assessment schedule.
	 * 
	 * @return database id.
	 */
	public static int getFieldOfStudyId() 
	{
		// Returns 0 when no id has been stored, so an unset id looks the same as a stored id of 0,
		// and the per-field refresh keys then end in "0".
		return mPreferences.getInt(FIELD_OF_STUDY_ID, 0);
	}

	/**
	 * Sets field of study ID. Used in timetable and assessment schedule.
	 * 
	 * @param fieldOfStudyId new field of study id.
	 */
	public static void setFieldOfStudyId(int fieldOfStudyId) 
	{
		Editor e = mPreferences.edit();
		e.putInt(FIELD_OF_STUDY_ID, fieldOfStudyId);
		e.commit();	
	}
	
	/**
	 * Returns if timetable in JSON format need to be refreshed. After downloading new 
	 * schedule it is set to true indicator
	 * 
	 * @return true or false depending on the status. By default false
	 */
	public static boolean getUpdateTimetableStatus() 
	{
		// The key is the base name plus the current field-of-study id; for example, id 12 gives
		// "UPDATE_TIMETABLE12". Each field of study keeps its own flag, so setFieldOfStudyId must
		// run first, or the flag of the previously stored field is read or written.
		return mPreferences.getBoolean(UPDATE_TIMETABLE+String.valueOf(Preferences.getFieldOfStudyId()), false);
	}

	/**
	 * Sets indicator if timetable in JSON format need to be refreshed. 
	 * 
	 * @param state
	 */
	public static void setUpdateTimetableStatus(boolean state) 
	{
		Editor e = mPreferences.edit();
		e.putBoolean(UPDATE_TIMETABLE+String.valueOf(Preferences.getFieldOfStudyId()), state);
		e.commit();	
	}
	
	/**
	 * Returns indicator if assessment in JSON format need to be refreshed. After downloading assessment 
	 * it is set to true indicator
	 * 
	 * @return true or false depending on the status. By default false
	 */
	public static boolean getUpdateAssessmentStatus() 
	{
		// Keyed per field of study like the timetable flag; for example, id 12 gives
		// "UPDATE_ASSESSMENT12".
		return mPreferences.getBoolean(UPDATE_ASSESSMENT+String.valueOf(Preferences.getFieldOfStudyId()), false);
	}

	/**
	 * Sets indicator if assessment in JSON format need to be refreshed. 
	 * 
	 * @param state
	 */
	public static void setUpdateAssessmentStatus(boolean state) 
	{
		Editor e = mPreferences.edit();
		e.putBoolean(UPDATE_ASSESSMENT+String.valueOf(Preferences.getFieldOfStudyId()), state);
		e.commit();	
	}
	
	/**
	 * Returns indicator if news in JSON format need to be refreshed. After downloading news
	 * it is set to true indicator
	 * 
	 * @return true or false depending on the status. By default false
	 */
	public static boolean getUpdateNewsStatus() 
	{
		// Unlike the timetable and assessment flags, this one uses a fixed key shared by all
		// fields of study; the buildings and information flags below do the same.
		return mPreferences.getBoolean(UPDATE_NEWS, false);
	}
	/**
	 * Sets indicator if news in JSON format need to be refreshed. 
	 * 
	 * @param state
	 */
	public static void setUpdateNewsStatus(boolean state) 
	{
		Editor e = mPreferences.edit();
		e.putBoolean(UPDATE_NEWS, state);
		e.commit();	
	}
	
	/**
	 * Returns indicator if buildings in JSON format need to be refreshed. After downloading buildings
	 * it is set to true indicator
	 * 
	 * @return true or false depending on the status. By default false
	 */
	public static boolean getUpdateBuildingtStatus() 
	{
		return mPreferences.getBoolean(UPDATE_BUILDINGS, false);
	}

	/**
	 * Sets indicator if buildings in JSON format need to be refreshed. 
	 * 
	 * @param state
	 */
	public static void setUpdateBuildingtStatus(boolean state) 
	{
		Editor e = mPreferences.edit();
		e.putBoolean(UPDATE_BUILDINGS, state);
		e.commit();	
	}

	/**
	 * Returns indicator if information in JSON format need to be refreshed. After downloading information
	 * it is set to true indicator
	 * 
	 * @return true or false depending on the status. By default false
	 */
	public static boolean getUpdateInformationStatus() 
	{
		return mPreferences.getBoolean(UPDATE_INFORMATIONS, false);
	}	
	
	/**
	 * Sets indicator if information in JSON format need to be refreshed. 
	 * 
	 * @param state
	 */
	public static void setUpdateInformationStatus(boolean state) 
	{
		Editor e = mPreferences.edit();
		e.putBoolean(UPDATE_INFORMATIONS, state);
		e.commit();	
	}
	
	/**
	 * Returns demo mode state.
	 * 
	 * @return true if demo mode is enabled
	 */
	public static boolean isDemoMode()
	{
		return mPreferences.getBoolean(DEMO_MODE, false);
	}
	//enabling demo mode logs the current user out
	public static void setDemoMode(boolean Demo, Context context)
	{
		// The DEMO_MODE value waits in this editor until the final commit, so the commits made
		// inside logout are written first and the demo flag last. Turning demo mode off does not
		// log out.
		Editor e = mPreferences.edit();
		e.putBoolean(DEMO_MODE, Demo);
		if(Demo)
			logout(context);
		e.commit();
	}
	/**
	 * Get language key
	 * 
	 * @return current application language 
	 */
	public static String getLanguage()
	{
		// Returns "pl" when no language has been stored.
		return mPreferences.getString(LANGUAGE, "pl");
	}
	
	/**
	 * Set current application language make the same on language files
	 * 
	 * @param language
	 */
	public static void setLanguage(String language)
	{
		Editor e = mPreferences.edit();
		e.putString(LANGUAGE, language);
		e.commit();
	}

	/**
	 * Logout current user and clear internal data
	 * 
	 * @param context Application context
	 */
	public static void logout(Context context)
	{
		// Unregistering runs first, before any stored state is cleared and before the
		// session-closing request; RegistrationHelper sends a request only when the device is
		// marked registered and a token is stored.
		RegistrationHelper.unregisterId(context);
		// The login is kept, while the password, the JSON database and remember-me are cleared;
		// autoupdate goes back to its default of true.
		Preferences.setPassword("");
		Preferences.setJSONDatabase("");
		Preferences.setRememberMeStatus(false);
		Preferences.setAutoupdateStatus(true);
		
		// Removes every notification the app has shown, including those from pushes received
		// before logout.
		NotificationManager notifManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.cancelAll();
		
		// Asks the backend to end the session with a close_session argument; no callback is
		// passed, so nothing here reacts to the reply.
		JSONObject args = new JSONObject();
		try 
		{
			args.put("close_session", true);
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		Globals.getBackend().invokerRequest(args, null);
		
		Globals.clearJSONDatabase();
		CookieManager.getInstance().removeAllCookie();
	}
}

/*
 * Sends and withdraws this device's push token on the backend and records the outcome in
 * Preferences. The static entry points create one shared instance on first use, then issue a
 * request through Globals.getBackend(). Each request's callback acts only when the reply carries
 * the id of the latest request of its kind. A reply counts as success only when its "OK" field is
 * present and true; anything else is logged and leaves the stored state unchanged.
 */
package pl.meldabex.wsiiz.singletons;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;

/**
 * This class allows user to register his mobile device on backend. Backend 
 * have possibility to send push notification to registered devices.
 */
public class RegistrationHelper 
{
	/**
	 * Token of the latest send request, kept until the backend accepts it; the send callback
	 * stores and logs this field rather than its parameter.
	 */
	private String mRegistrationId;
	/**
	 * Ids returned by invokerRequest for the latest send and unregister requests; a second call of
	 * the same kind overwrites the id, so replies to earlier requests are ignored.
	 */
	private int mUpdateGCMId;
	private int mUnregisterGCMId;
	/**
	 * Created on first use by either static method and then reused, so both kinds of request share
	 * the fields above.
	 */
	private static RegistrationHelper mHelper = null;
	private static final String TAG = "RegistrationHelper";
	
	/** Send newly given open ID to registration server. On success store it in Settings.
	 * 
	 * @param registrationId Push notification token-id.
	 */
	public static void sendRegistrationId(String registrationId)
	{
		if(mHelper == null)
			mHelper = new RegistrationHelper();
		
		mHelper.tryToSendRegistrationIdToTheBackendServer(registrationId);
	}
	
	/**
	 * Unregisters this device from push notifications on the backend.
	 * 
	 * @param context Application context.
	 */
	public static void unregisterId(Context context)
	{
		if(mHelper == null)
			mHelper = new RegistrationHelper();
		
		mHelper.tryToUnregisterDevice(context);
	}
	
	/**
	 * Asks the backend to drop the stored push token; on success unregisters from GCM.
	 * 
	 * @param context Application context.
	 */
	private void tryToUnregisterDevice(final Context context)
	{
		// Nothing is sent unless the device is marked registered and a token is stored. After a
		// successful unregister the token becomes "", so a later call still passes the null check
		// but stops at isGCMRegistered.
		if(Preferences.isGCMRegistered() && Preferences.getGCMRegistrationId()!=null)
		{
			Backend backend = Globals.getBackend();

            try 
            {
                JSONObject args = new JSONObject();
                JSONObject params = new JSONObject();
                params.put("gcm_id", Preferences.getGCMRegistrationId());
                args.put("wyrejestruj_urzadzenie_mobilne", params);

                mUnregisterGCMId = backend.invokerRequest(args, new Backend.Callback() 
                {
                	@Override
                	public void run(int requestId, JSONObject json)
                	{
                		if(requestId == mUnregisterGCMId)
                		{
                			try 
                			{
                				// A null reply, a missing or null "OK" field, or a false value all
                				// count as rejection; a non-boolean "OK" makes getBoolean throw,
                				// and that exception is only printed.
                				if(json==null || json.isNull("OK") || !json.getBoolean("OK"))
                				{
                					Log.d(TAG, "Backend server rejected unregister push token");
                				}
                				else
                				{
                					// Preferences are cleared first, then GCMRegistrar.unregister
                					// drops the registration with GCM itself.
                					Preferences.setGCMRegistered(false);
                					Preferences.setGCMRegistrationId("");
                					Log.d(TAG, "Backend server unregistered push token");
                					GCMRegistrar.unregister(context);
                				}
                			} 
                			catch (JSONException e)
                			{
                				e.printStackTrace();
                			}
                		}
                	}
                });
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
            }
		}
	}

    /**
     * Tries to push Registration ID to Backend service.
     * 
     * @param registrationId GCM ID received from Google.
     */
    private void tryToSendRegistrationIdToTheBackendServer(final String registrationId) 
    {
        Backend backend = Globals.getBackend();

        try 
        {
            JSONObject args = new JSONObject();
            JSONObject params = new JSONObject();
            params.put("gcm_id", registrationId);
            args.put("rejestruj_urzadzenie_mobilne", params);

            mUpdateGCMId = backend.invokerRequest(args, new Backend.Callback() 
            {
            	@Override
            	public void run(int requestId, JSONObject json)
            	{
            		if(requestId == mUpdateGCMId)
            		{
                		try 
                		{
                			if(json==null || json.isNull("OK") || !json.getBoolean("OK"))
                			{
                				Log.d(TAG, String.format("Backend server rejected push token: %s",
                						mRegistrationId));
                			}
                			else
                			{
                				Preferences.setGCMRegistered(true);
                				Preferences.setGCMRegistrationId(mRegistrationId);
                				Log.d(TAG, String.format("Backend server accepted push token: %s", 
                						mRegistrationId));
                				// Cleared only on success; after a rejection the field keeps the
                				// refused token.
                				mRegistrationId = null;
                			}
                		} 
                		catch (JSONException e)
            		{
            			e.printStackTrace();
            		}
            		}
            	}
            });
            mRegistrationId = registrationId;
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}

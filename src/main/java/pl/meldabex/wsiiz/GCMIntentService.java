/*
 * Receives push messages through the GCM library base service using the sender id from
 * ClientSpecificConstants. onMessage reads the extras, takes the category-specific field and posts
 * a notification whose tap opens the teacher or student main screen with redirect extras.
 * onRegistered marks registration with the app's server as pending, then passes the new id to
 * RegistrationHelper.
 */
package pl.meldabex.wsiiz;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import pl.meldabex.wsiiz.singletons.ClientSpecificConstants;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.RegistrationHelper;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	public static boolean inBackground = true;
	
	public GCMIntentService() {
		super(ClientSpecificConstants.GCM_SENDER_ID);
		Log.d(TAG, "GCMIntentService created");
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "onError: "+errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage");
		
		Bundle data = intent.getExtras();
		
		String title = data.getString("contentTitle");
		String message = data.getString("message");
		// categoryNotification must be a numeric string. Categories 1 and 3 read idElement and
		// category 2 reads startDate; any other category leaves idElement at 0 and startDate null.
		int categoryNotification = Integer.parseInt(data.getString("categoryNotification"));
		String startDate = null;
		int idElement = 0;
		
		if (categoryNotification==1) {
			idElement = Integer.parseInt(data.getString("idElement"));
		} else if (categoryNotification==2) {
			startDate = data.getString("startDate");
		} else if (categoryNotification==3) {
			idElement = Integer.parseInt(data.getString("idElement"));
		}
		
		Log.d(TAG, data.toString());
		
		notifyAboutPushNotification(context, title, message, categoryNotification, idElement, startDate);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "onRegistered: "+registrationId);
		
		/*
		 * registering to server was not performed yet
		 */
		Preferences.setGCMRegistered(false);
		
		RegistrationHelper.sendRegistrationId(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "onUnregistered: "+registrationId);
	}
	
	// Create a notification about a received push message.
    private void notifyAboutPushNotification(Context context, String title, String message, int notificationCategory, int elementId, String startDate) {
    	
        try {
        	
        	Log.d(TAG, " notyfikacja: "+title+", "+message+", "+notificationCategory+", "+elementId+", "+startDate);

	            int icon = R.drawable.action_bar_logo;
	            CharSequence tickerText = message;
	            long when = System.currentTimeMillis();

	            CharSequence contentTitle = title;
	            CharSequence contentText = message;
	            
	            Intent notificationIntent;
				// User type "prac" opens TeacherMainActivity; every other type opens MainActivity.
				if ("prac".equals(Preferences.getUserType())) {
					notificationIntent = new Intent(context, TeacherMainActivity.class);
				} else {
					notificationIntent = new Intent(context, MainActivity.class);
				}
	
	            // These extras let the opened activity redirect to the item named by category,
	            // element id or start date.
	            notificationIntent.putExtra("NOTIFICATION_REDIRECT", true);
	            notificationIntent.putExtra("NOTIFICATION_CATEGORY", notificationCategory);
	            notificationIntent.putExtra("NOTIFICATION_ELEMENT_ID", elementId);
	            notificationIntent.putExtra("NOTIFICATION_START_DATE", startDate);
	            // CLEAR_TOP brings an existing instance of the target to the front and removes
	            // activities above it.
	            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            
	            // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the newest extras
	            // are the ones delivered.
	            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    
	            Notification notification = new Notification(icon, tickerText, when);
	
	            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	            notification.defaults = Notification.DEFAULT_ALL;
	            // Auto-cancel removes the notification once tapped. Posting with the fixed id 1
	            // makes each new push replace the previous notification.
	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
	            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
            
        } catch (Exception ex)  {
        	// Any exception while building or posting is only logged, so a failed notification
        	// does not propagate out of the service.
        	ex.printStackTrace();
        }
    }
	
	

}

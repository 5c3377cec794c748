/*
 * Static helpers shared by activities: a double-press exit check, modal dialogs posted to the UI
 * thread, connectivity checks and a JSON string reader that falls back to "". The dialog methods
 * can be called from any thread because all UI work is wrapped in runOnUiThread.
 * reportNoInternetConnection reads the cache-mode flag in Preferences and may set it, and expects
 * the activity to be a BaseActivity when the user picks that option.
 */
package pl.meldabex.wsiiz.singletons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.BaseActivity;
import pl.meldabex.wsiiz.R;

public class Utils
{
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; it is static, so
	 * every activity calling exitOnBackPressed shares it.
	 */
	public static long lastBackTime = 0; 
	/**
	 * Allows to exit on second click of back button
	 * 
	 * @param context Application context.
	 */
	public static boolean exitOnBackPressed(Context context) 
	{
		boolean exit=false;
		long curTime = System.currentTimeMillis();
		// Returns true when the last recorded press was at most 2000 ms ago. For example, after a
		// press recorded at 9000 ms, a press at 10000 ms exits, while one at 12500 ms shows the
		// hint and records 12500. The first press compares against 0, so on a real clock it shows
		// the hint.
		if ( curTime-lastBackTime <= 2000 ) 
		{
			exit=true;
		}
		else 
		{
			Toast.makeText(context, context.getString(R.string.EXIT_INFO),
					Toast.LENGTH_SHORT).show();
			lastBackTime = curTime;
		}
		return exit;		
	}
	
	/**
	 * Method which show the alert dialog with message.
	 * 
	 * @param activity Reference to class where is used
	 * @param title Title of dialog. Set null for no title
	 * @param msg Message
	 */
	public static void report(Activity activity, String title, String msg)
	{
		final Activity activityRef =activity;
		final String titleRef=title;
		final String msgRef =msg;
		
		// All dialog work runs on the UI thread, so callers may be on background threads; the
		// arguments are copied into finals for the anonymous Runnable.
		activityRef.runOnUiThread(new Runnable() 
		{
			public void run() 
			{				
				AlertDialog.Builder adb = new AlertDialog.Builder(activityRef);
				if(titleRef!=null)
				{
					adb.setTitle(titleRef);
				}
				adb.setMessage(msgRef);
				
				AlertDialog ad = adb.create();
				// Not cancelable, so the OK button is the only way to close it.
				ad.setCancelable(false);
				ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
				});
				
				// Any exception from show is caught and logged together with the message text, so
				// it does not reach the UI thread's caller.
				try
				{
					ad.show();
				}
				catch (Exception e)
				{
					Log.w("wu", "Couldn't show alert dialog with text: \""+msgRef+"\"");
				}
			}
		});
	}
	
	//funkcja dzielona między threadami
	public static void reportNoInternetConnection(Activity activity, String title, String msg)
	{
		final Activity activityRef =activity;
		final String titleRef=title;
		final String msgRef =msg;
		
		activityRef.runOnUiThread(new Runnable() 
		{
			public void run() 
			{				
				// Without cache mode, the user is offered the choice to enable it, and the title
				// and msg arguments are ignored; they are used only in the else branch, when cache
				// mode is already on.
				if(!Preferences.isCacheMode())
				{
					AlertDialog.Builder adb = new AlertDialog.Builder(activityRef);
					adb.setMessage(activityRef.getString(R.string.NO_INTERNET_CONNECTION_USE_CACHE));
				
					AlertDialog ad = adb.create();
					ad.setCancelable(true);
				
					ad.setButton(DialogInterface.BUTTON_POSITIVE, activityRef.getString(R.string.BUTTON_YES), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// The cast requires the activity to be a BaseActivity; any other
							// Activity throws ClassCastException when this button is tapped.
							Preferences.setCacheMode(true);
							((BaseActivity)activityRef).displayNoInternetConnectionIcon(true);
						}
					});
					ad.setButton(DialogInterface.BUTTON_NEUTRAL, activityRef.getString(R.string.BUTTON_NO), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, activityRef.getString(R.string.BUTTON_WIFI_CONFIGURATION), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							activityRef.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						}
					});
					
					// Failures to show are swallowed without logging here, unlike in report.
					try
					{
						ad.show();
					}
					catch (Exception e)
					{
				
					}
				}
				else
				{
					AlertDialog.Builder adb = new AlertDialog.Builder(activityRef);
					if(titleRef!=null)
					{
						adb.setTitle(titleRef);
					}
					adb.setMessage(msgRef);
				
					AlertDialog ad = adb.create();
					ad.setCancelable(true);
				
					ad.setButton(DialogInterface.BUTTON_POSITIVE, "Konfiguracja", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							activityRef.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						}
					});
				
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, "Anuluj", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
				
					try
					{
						ad.show();
					}
					catch (Exception e)
					{
				
					}
				}
			}
		});
	}
	
	/**
	 * Method which show the alert dialog with message.
	 *
	 * @param activity Reference to class where is used
	 * @param msg Message
	 */
	public static void report(Activity activity, String msg) 
	{
		report(activity, null, msg);
	}
	//Function check is application in this moment connected to Internet
	public static boolean isOnline(Activity activity)
	{
		boolean result = true;
		ConnectivityManager conMgr = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// Reports offline when there is no active network, or when it is not both connected and
		// available.
		if (netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable()) 
			result=false;
		return result;
	}
	
	/**
	 * Check if Wi-Fi adapter is enabled
	 * 
	 * @param activity Reference to activity in which this method is used
	 * @return True if Wi-Fi is enabled otherwise false
	 */
	public static boolean isWiFiEnabled(Activity activity)
	{
		ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(
		        Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// True when a Wi-Fi network is connected or connecting, not merely when the adapter is
		// switched on; missing Wi-Fi network info gives false.
		return wifi != null && wifi.isConnectedOrConnecting();
	}
	
	/**
	 * Get string variable from JSONObject
	 * 
	 * @param Jobj Reference from which wanted variable is get
	 * @param Name Wanted variable
	 * @return If variable here is not present function returns empty string, otherwise actual String
	 */
	public static String getString(JSONObject Jobj, String Name)
	{
		String value = "";
		try 
		{
			// A missing key returns "" without an exception; a JSONException from getString is
			// printed, and "" is returned as well.
			if(Jobj.has(Name))
				value=Jobj.getString(Name);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return value;
	}
}

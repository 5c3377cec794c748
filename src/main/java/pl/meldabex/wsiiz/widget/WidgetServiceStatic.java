/*
 * Redraws every home-screen widget named in its start intent with the next three timetable entries
 * of the day. onCreate registers the service as the application's static listener. onStart keeps
 * the intent and asks the application to check the login. The re-login result arrives in
 * OnReLoginChecked, which requests teacher or student events depending on the user's role. The
 * matching Readed callback builds one RemoteViews per widget id from the stored intent, pushes it
 * through AppWidgetManager and then stops the service.
 */
package pl.meldabex.wsiiz.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.meldabex.wsiiz.R;
import pl.meldabex.wsiiz.SplashActivity;
import pl.meldabex.wsiiz.WUApplication;
import pl.meldabex.wsiiz.data.entities.StudentTimetable;
import pl.meldabex.wsiiz.data.entities.TeacherCourse;

public class WidgetServiceStatic extends Service implements WUApplication.IJsonExecutionCompleted {
	private static final String TAG = "WidgetServiceStatic";
	/**
	 * Fixed to Locale.US so the date line always uses Western digits: day, month and four-digit
	 * year joined by dots.
	 */
	private final SimpleDateFormat df_date = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	/**
	 * Gives zero-padded 24-hour "HH:mm", so comparing strings follows clock order, e.g. "09:30"
	 * sorts before "10:15".
	 */
	private DateFormat df = new SimpleDateFormat("HH:mm");
	private WUApplication application;
	private List<TeacherCourse> teacherCourses;
	private List<StudentTimetable> studentCourses;
	private Intent mIntent = null;


	@Override
	public IBinder onBind(Intent intent) {
		Log.d("widget", "onBind");
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("widget", "onCreate");
		application = (WUApplication) getApplication();
		// Without this registration the timetable and re-login callbacks below would not reach
		// this service.
		application.setListenerStatic(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	 	public void onStart (Intent i, int startId) {
		Log.d("widget", "onStartStatic");
		// Kept because the timetable callbacks later read the widget ids from this intent; with no
		// intent (a restart by the system) or no ids they redraw nothing.
		mIntent = i;
		// Begins the chain that ends in OnReLoginChecked and then in one of the Readed callbacks.
		application.checkIfWeShouldReLogin();
		super.onStart(i, startId);
		}

	@Override
	public void OnTeacherTimeTableReaded(List<TeacherCourse> tc) {
		teacherCourses = tc;
		Log.d("widget", "OnTeacherTimeTableReaded");
		RemoteViews rv;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] allWidgetIds = mIntent == null ? null : mIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		if ( allWidgetIds == null )
			allWidgetIds = new int[0];
		for (int widgetId : allWidgetIds) {
			rv = new RemoteViews(getPackageName(), R.layout.widget);
			int eCount = 0;
			// A null list ends the callback here, with no widget drawn.
			if ( teacherCourses == null )
				return;
			// Rows are appended with addView, so the container is emptied first to keep the
			// previous refresh's rows from staying.
			rv.removeAllViews(R.id.frame_widget);
			Log.d("widget", "OnTeacherTimeTableReaded+update ekranu");
			// Visibility follows the list size here; after the time filter below, a list of only
			// past courses shows the no-entry text.
			if ( teacherCourses.size() > 0 ) {
				rv.setViewVisibility(R.id.frame_widget, View.VISIBLE);
				rv.setViewVisibility(R.id.txt_widget_no_entry, View.GONE);
			} else {
				rv.setViewVisibility(R.id.frame_widget, View.GONE);
				rv.setViewVisibility(R.id.txt_widget_no_entry, View.VISIBLE);
			}
			Date dt = Calendar.getInstance().getTime();
			String currentTime = df.format(dt);
			for (TeacherCourse e : teacherCourses) {
				// Skips courses whose start is earlier than the current minute; at "10:20" a
				// "09:45" course is skipped, while "10:20" gives compareTo 0 and is kept. Start
				// times must be zero-padded "HH:mm" for this to hold.
				if ( e.getmOd().compareTo(currentTime) < 0 )
					continue;
				RemoteViews row = new RemoteViews(getPackageName(), R.layout.widget_item);
				row.setTextViewText(R.id.txt_widget_item_title, e.getmPrzedmiot());
				row.setTextViewText(R.id.txt_widget_item_room, e.getmSala());
				row.setTextViewText(R.id.txt_widget_item_time, e.getmOd() + " - " + e.getmDo());
				rv.addView(R.id.frame_widget, row);
				++eCount;
				// At most three rows are shown: the first three upcoming courses in the list's
				// order.
				if ( eCount == 3 )
					break;
				}
			// Covers the case where every course has already started, which the size check above
			// cannot detect.
			if ( eCount == 0 ) {
				rv.setViewVisibility(R.id.frame_widget, View.GONE);
				rv.setViewVisibility(R.id.txt_widget_no_entry, View.VISIBLE);
			}
			Locale usersLocale = Locale.getDefault();
			// getWeekdays is indexed 1 to 7 with an empty slot 0, matching DAY_OF_WEEK values from
			// SUNDAY (1) to SATURDAY (7).
			String[] weekdays = new DateFormatSymbols(usersLocale).getWeekdays();
			int day =  Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			rv.setTextViewText(R.id.txt_widget_date_1, weekdays[day]);
			rv.setTextViewText(R.id.txt_widget_date_2, df_date.format(dt));
			Intent homeIntent = new Intent(this, SplashActivity.class);
			// With request code 0 and FLAG_UPDATE_CURRENT, every widget shares one PendingIntent
			// that simply opens the splash screen.
			PendingIntent homePendingIntent = PendingIntent.getActivity(this, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.img_widget_home, homePendingIntent);

			Intent refreshIntent = new Intent(this, WidgetProvider.class);
			refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			// Carries all ids, so tapping refresh on any one widget triggers an update broadcast
			// for every widget.
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(this, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);	                    
			rv.setOnClickPendingIntent(R.id.btn_widget_refresh, refreshPendingIntent);
			appWidgetManager.updateAppWidget(widgetId, rv);

			}
		// Runs once all widgets are redrawn; the service is started again for each later update.
		stopSelf();

	}

	@Override
	public void OnNoConnection() {
		}

	@Override
	public void OnReLoginChecked(boolean cantConnect) {
		try {
			// Blocks the calling thread for one second before the events are requested.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The role decides which timetable callback will follow: teacher events lead to
		// OnTeacherTimeTableReaded, student events lead to OnStudentTimeTableReaded.
		if ( !application.IsUserStudent() )
			application.getTeacherEvents(0, cantConnect);
		else
			application.getEvents(0, cantConnect);
	}

	@Override
	public void OnStudentTimeTableReaded(List<StudentTimetable> course) {
		studentCourses = course;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] allWidgetIds = mIntent == null ? null : mIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		if ( allWidgetIds == null )
			allWidgetIds = new int[0];
		for (int widgetId : allWidgetIds) {
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget);
			int eCount = 0;
			rv.removeAllViews(R.id.frame_widget);
			if ( studentCourses == null )
				return;
			if ( studentCourses.size() > 0 ) {
				rv.setViewVisibility(R.id.frame_widget, View.VISIBLE);
				rv.setViewVisibility(R.id.txt_widget_no_entry, View.GONE);
			} else {
				rv.setViewVisibility(R.id.frame_widget, View.GONE);
				rv.setViewVisibility(R.id.txt_widget_no_entry, View.VISIBLE);
			}
			Date dt = Calendar.getInstance().getTime();
			String currentTime = df.format(dt); 
			for (StudentTimetable e : studentCourses) {
				// Uses the same string comparison of times, so getHourFrom must also be
				// zero-padded "HH:mm".
				if ( e.getHourFrom().compareTo(currentTime) < 0 )
					continue;
				RemoteViews row = new RemoteViews(getPackageName(), R.layout.widget_item);
				row.setTextViewText(R.id.txt_widget_item_title, e.getSubject());
				row.setTextViewText(R.id.txt_widget_item_room, e.getRoomName());
				row.setTextViewText(R.id.txt_widget_item_time, e.getHourFrom() + " - " + e.getHourTo());
				rv.addView(R.id.frame_widget, row);
				++eCount;
				if ( eCount == 3 )
					break;
			}
			if ( eCount == 0 ) {
				rv.setViewVisibility(R.id.frame_widget, View.GONE);
				rv.setViewVisibility(R.id.txt_widget_no_entry, View.VISIBLE);
			}
			Locale usersLocale = Locale.getDefault();
			String[] weekdays = new DateFormatSymbols(usersLocale).getWeekdays();
			int day =  Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			rv.setTextViewText(R.id.txt_widget_date_1, weekdays[day]);
			rv.setTextViewText(R.id.txt_widget_date_2, df_date.format(dt));
			Intent homeIntent = new Intent(this, SplashActivity.class);
			PendingIntent homePendingIntent = PendingIntent.getActivity(this, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.img_widget_home, homePendingIntent);

			Intent refreshIntent = new Intent(this, WidgetProvider.class);
			refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(this, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);	                    
			rv.setOnClickPendingIntent(R.id.btn_widget_refresh, refreshPendingIntent);
			appWidgetManager.updateAppWidget(widgetId, rv);

			}
		stopSelf();

	}

}

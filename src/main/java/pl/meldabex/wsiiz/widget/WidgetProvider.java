/*
 * For each widget id, onUpdate builds the full RemoteViews: the list adapter, the empty view,
 * today's weekday and date, and the click actions for opening the app and for refreshing. The
 * refresh action rebroadcasts ACTION_APPWIDGET_UPDATE with every id, so one tap runs onUpdate for
 * all widgets. After the loop every list is told its data changed, which makes each factory load
 * today's classes again. Older platforms hand all the ids to WidgetServiceStatic instead.
 */
package pl.meldabex.wsiiz.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pl.meldabex.wsiiz.R;
import pl.meldabex.wsiiz.SplashActivity;

/**
 * Home-screen widget with today's classes. From API 11 the widget's list is bound to
 * WidgetServiceHC and reloaded on each update; below that WidgetServiceStatic draws the rows itself.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (int widgetId : appWidgetIds) {
                Intent intent = new Intent(context, WidgetServiceHC.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Makes the intent unique per widget, so each widget gets its own factory.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
                rv.setRemoteAdapter(R.id.list_widget, intent);
                // The no-entry text shows while the list adapter reports zero rows.
                rv.setEmptyView(R.id.list_widget, R.id.txt_widget_no_entry);
                // Weekday, date, home and refresh as WidgetServiceStatic sets them.
                Calendar now = Calendar.getInstance();
                // getWeekdays is indexed 1 to 7 like DAY_OF_WEEK, with Sunday as 1, so a Monday
                // (2) picks the locale's name for Monday.
                rv.setTextViewText(R.id.txt_widget_date_1, new DateFormatSymbols(Locale.getDefault()).getWeekdays()[now.get(Calendar.DAY_OF_WEEK)]);
                // Locale.US keeps Western digits, and the day and month are zero-padded, so day 5
                // of month 3 shows as 05.03.
                rv.setTextViewText(R.id.txt_widget_date_2, new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(now.getTime()));
                Intent homeIntent = new Intent(context, SplashActivity.class);
                rv.setOnClickPendingIntent(R.id.img_widget_home, PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                Intent refreshIntent = new Intent(context, WidgetProvider.class);
                refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                // Request code 0 with FLAG_UPDATE_CURRENT gives all widgets one shared pending
                // broadcast, whose extras are replaced by the latest ids.
                rv.setOnClickPendingIntent(R.id.btn_widget_refresh, PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                appWidgetManager.updateAppWidget(widgetId, rv);
            }
            // The lists load today's classes again (ListRemoteViewsFactory.onDataSetChanged).
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_widget);
        } else {
            Intent intent = new Intent(context, WidgetServiceStatic.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.startService(intent);
        }
    }
}

package pl.meldabex.wsiiz.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import pl.meldabex.wsiiz.R;

/**
 * Home-screen widget with today's classes. From API 11 the widget's list is bound to
 * WidgetServiceHC; below that WidgetServiceStatic draws the rows itself.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (Build.VERSION.SDK_INT >= 11) {
            for (int widgetId : appWidgetIds) {
                Intent intent = new Intent(context, WidgetServiceHC.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Makes the intent unique per widget, so each widget gets its own factory.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
                rv.setRemoteAdapter(R.id.list_widget, intent);
                rv.setEmptyView(R.id.list_widget, R.id.txt_widget_no_entry);
                appWidgetManager.updateAppWidget(widgetId, rv);
            }
        } else {
            Intent intent = new Intent(context, WidgetServiceStatic.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.startService(intent);
        }
    }
}

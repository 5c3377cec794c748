/*
 * onCreate and every onDataSetChanged register this factory as the application's listener and ask
 * for day 0's events, online or offline. The answer comes back through one of the timetable
 * callbacks, which turn it into rows of three strings. showRows keeps the rows and asks for a
 * redraw only when they changed. That redraw calls onDataSetChanged, which loads once more, and
 * the loop ends when a load returns the rows already held.
 */
package pl.meldabex.wsiiz.data.entities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.meldabex.wsiiz.R;
import pl.meldabex.wsiiz.WUApplication;

/**
 * Serves today's classes of the logged-in student or teacher as the widget's list rows. It asks
 * WUApplication for them (from the backend, or from the local store when there is no Wi-Fi), again
 * on each update of the widget, and has the widget's list redrawn when they differ from those shown.
 */
public class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory, WUApplication.IJsonExecutionCompleted {
    private final Context mContext;
    private final WUApplication mApplication;
    private final int mAppWidgetId;
    /** One row a class: title, room, time. */
    private List<String[]> mRows = new ArrayList<String[]>();

    public ListRemoteViewsFactory(Context context, WUApplication application, Intent intent) {
        mContext = context;
        mApplication = application;
        // This is INVALID_APPWIDGET_ID when the intent carries no widget id.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // The listener is set again on every load so that the answer comes back to this factory.
        mApplication.setListener(this);
        loadTodaysClasses(false);
    }

    private void loadTodaysClasses(boolean isOffline) {
        // The 0 passed to both calls asks for today's events.
        if (mApplication.IsUserStudent())
            mApplication.getEvents(0, isOffline);
        else
            mApplication.getTeacherEvents(0, isOffline);
    }

    @Override
    public void OnStudentTimeTableReaded(List<StudentTimetable> course) {
        List<String[]> rows = new ArrayList<String[]>();
        for (StudentTimetable e : course)
            rows.add(new String[]{e.getSubject(), e.getRoomName(), e.getHourFrom() + " - " + e.getHourTo()});
        showRows(rows);
    }

    @Override
    public void OnTeacherTimeTableReaded(List<TeacherCourse> course) {
        List<String[]> rows = new ArrayList<String[]>();
        for (TeacherCourse e : course)
            rows.add(new String[]{e.getmPrzedmiot(), e.getmSala(), e.getmOd() + " - " + e.getmDo()});
        showRows(rows);
    }

    private void showRows(List<String[]> rows) {
        // The same rows end the reload here; a redraw would ask onDataSetChanged for them again.
        if (Arrays.deepEquals(rows.toArray(), mRows.toArray()))
            return;
        // Example: rows [A, B] arrive while mRows is empty, so they differ, are kept and a redraw
        // is asked; the reload of that redraw brings [A, B] again and stops at the check above.
        mRows = rows;
        AppWidgetManager.getInstance(mContext).notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.list_widget);
    }

    @Override
    public void OnReLoginChecked(boolean loginFailed) {
        // A failed re-login makes the load come from the local store instead of the backend.
        loadTodaysClasses(loginFailed);
    }

    @Override
    public void OnNoConnection() {
        loadTodaysClasses(true);
    }

    @Override
    public void onDataSetChanged() {
        // Whoever is signed in now; this factory takes the answer.
        onCreate();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        String[] row = mRows.get(position);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
        // Indexes 0 to 2 hold the title, room and time, in the order the timetable callbacks build
        // them.
        rv.setTextViewText(R.id.txt_widget_item_title, row[0]);
        rv.setTextViewText(R.id.txt_widget_item_room, row[1]);
        rv.setTextViewText(R.id.txt_widget_item_time, row[2]);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // null lets the widget host use its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which is why hasStableIds returns false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}

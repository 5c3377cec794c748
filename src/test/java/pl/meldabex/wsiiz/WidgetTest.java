package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.meldabex.wsiiz.data.entities.ListRemoteViewsFactory;
import pl.meldabex.wsiiz.data.entities.StudentTimetable;
import pl.meldabex.wsiiz.data.entities.TeacherCourse;
import pl.meldabex.wsiiz.portal.PortalStandIn;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.widget.WidgetProvider;
import pl.meldabex.wsiiz.widget.WidgetServiceHC;
import pl.meldabex.wsiiz.widget.WidgetServiceStatic;

public class WidgetTest extends PortalTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // newInstance takes the detailed state, the type, subtype 0, the available flag and the
        // coarse state; both states are set from on, so whichever one the app reads gives the same
        // answer.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Android's part: the widget is placed (its provider updates it) and its list service is bound. */
    private static ListRemoteViewsFactory bindWidgetList() {
        // createWidget runs the provider's update for the new id, as a home screen does when a
        // widget is placed; the id then goes into the service intent, as Android's binding would
        // carry it.
        int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.widget);
        Intent intent = new Intent(app(), WidgetServiceHC.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // onGetViewFactory is called directly with the same intent, in place of Android's list
        // adapter; the cast throws unless WidgetServiceHC returns a ListRemoteViewsFactory.
        ListRemoteViewsFactory factory = (ListRemoteViewsFactory) Robolectric.buildService(WidgetServiceHC.class, intent)
                .create().get().onGetViewFactory(intent);
        // Android calls onCreate on a new factory before asking it for rows. Each call of this
        // helper yields a fresh factory, which the offline check relies on.
        factory.onCreate();
        return factory;
    }

    /** The widget list's rows as "subject time". */
    private static List<String> rows(ListRemoteViewsFactory factory) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < factory.getCount(); i++)
            rows.add(rowText(factory.getViewAt(i).apply(app(), new FrameLayout(app()))));
        return rows;
    }

    private static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.txt_widget_item_title)).getText() + " "
                + ((TextView) row.findViewById(R.id.txt_widget_item_time)).getText();
    }

    /** Today's lessons in the stand-in's data of a group or a teacher, from the given hour, as "subject time". */
    private static List<String> todaysLessons(String group, int teacher, String fromHour) throws Exception {
        // The path is relative to the working directory, so the tests must run where stubs/portal
        // exists.
        JSONArray lessons = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal/portal-data.json")),
                StandardCharsets.UTF_8)).getJSONArray("zajecia");
        // This is the ISO weekday, Monday 1 to Sunday 7, which is compared with each lesson's
        // dzien; a run on a Wednesday picks dzien 3.
        int day = java.time.LocalDate.now().getDayOfWeek().getValue();
        List<JSONObject> today = new ArrayList<JSONObject>();
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject l = lessons.getJSONObject(i);
            // A lesson matches by group or by teacher id, so callers give a value that never
            // matches for the side they don't use. Start times are compared as strings: with
            // fromHour "10:30", a lesson at "09:45" is dropped and one at "10:30" is kept, which
            // holds only for zero-padded HH:mm times.
            if (l.getInt("dzien") == day && (l.getString("grupa").equals(group) || l.getInt("prowadzacy") == teacher)
                    && l.getString("od").compareTo(fromHour) >= 0)
                today.add(l);
        }
        // The list is sorted by start time because assertEquals on lists depends on order, and the
        // widget's rows are compared in order.
        today.sort((a, b) -> a.optString("od").compareTo(b.optString("od")));
        List<String> rows = new ArrayList<String>();
        for (JSONObject l : today)
            rows.add(l.getString("przedmiot") + " " + l.getString("od") + " - " + l.getString("do"));
        return rows;
    }

    @Test
    public void studentWidgetListsTodaysClassesAndTheStoredOnesWithoutWifi() throws Exception {
        rememberedLogin(true, "12345", "anna123");
        wifi(true);
        ListRemoteViewsFactory list = bindWidgetList();
        // Rows arrive after onCreate has returned, so the test polls; comparing at once would see
        // an empty list.
        waitFor(() -> list.getCount() > 0);
        assertEquals(todaysLessons("INF-2A", 0, ""), rows(list));

        wifi(false);
        // With Wi-Fi off and the portal stopped, a newly bound factory must still give the same
        // rows, so they can only come from what the first load kept.
        portal.stop();
        try {
            assertEquals(todaysLessons("INF-2A", 0, ""), rows(bindWidgetList()));
        } finally {
            portal = PortalStandIn.start(URI.create(Constants.BACKEND_URL).getPort());
        }
    }

    @Test
    public void teacherWidgetListsTheTeachersClassesOfToday() throws Exception {
        rememberedLogin(false, "jkowalski", "jan2024");
        wifi(true);
        ListRemoteViewsFactory list = bindWidgetList();
        waitFor(() -> list.getCount() > 0);
        // The expected rows take the signed-in teacher to be prowadzacy 1 in the data file.
        assertEquals(todaysLessons("", 1, ""), rows(list));
    }

    @Test
    public void widgetPlacedBeforeSignInListsTheClassesOfTodayAfterRefresh() throws Exception {
        wifi(true);
        AppWidgetManager awm = AppWidgetManager.getInstance(app());
        ListRemoteViewsFactory list = bindWidgetList();
        // Only this provider's widget has been placed in this test, so index 0 is the widget just
        // created.
        int id = awm.getAppWidgetIds(new android.content.ComponentName(app(), WidgetProvider.class))[0];
        // Android's part: a list whose data changed asks its factory again.
        java.lang.reflect.Field service = AppWidgetManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(awm, java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{service.getType()}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyAppWidgetViewDataChanged"))
                        list.onDataSetChanged();
                    return null;
                }));
        View widget = shadowOf(awm).getViewFor(id);
        // No one is signed in yet, so the factory starts empty and the widget shows its no-entry
        // text.
        assertEquals(0, list.getCount());
        assertEquals("Brak zajęć", ((TextView) widget.findViewById(R.id.txt_widget_no_entry)).getText().toString());

        rememberedLogin(true, "12345", "anna123");
        // After sign-in, refresh must reach the factory through the proxy; the rows that follow
        // must match the student's group INF-2A.
        widget.findViewById(R.id.btn_widget_refresh).performClick();
        waitFor(() -> list.getCount() > 0);
        assertEquals(todaysLessons("INF-2A", 0, ""), rows(list));
        // The half-second wait gives any further reloads time to reach the portal before requests
        // are counted, so a reload loop that never settles shows up as more than two.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        // One reload brought the rows, the next one the same rows, which ended it.
        assertEquals(2, java.util.Collections.frequency(portal.received(), "get_plan_zajec"));
        // The view is fetched again so that it reflects the update made after sign-in.
        widget = shadowOf(awm).getViewFor(id);
        // The weekday array is indexed by Calendar.DAY_OF_WEEK, where Sunday is 1, so on a Monday
        // index 2 gives that locale's name for Monday.
        assertEquals(new DateFormatSymbols().getWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)],
                ((TextView) widget.findViewById(R.id.txt_widget_date_1)).getText().toString());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), ((TextView) widget.findViewById(R.id.txt_widget_date_2)).getText().toString());
        widget.findViewById(R.id.img_widget_home).performClick();
        // The home button's click must start SplashActivity; getNextStartedActivity returns the
        // intent that the click started.
        assertEquals(SplashActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A widget placed on the home screen; its update is left to the test, which starts the static
     * service with its id the way the provider does below API 11 (on API 35 the provider binds the list).
     */
    private static int placeStaticWidget() {
        AppWidgetManager awm = AppWidgetManager.getInstance(app());
        // With recreation on, each updateAppWidget replaces the rendered view instead of applying
        // onto the old one, so rows from an earlier draw cannot stay behind.
        shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(true);
        // The plain AppWidgetProvider's onUpdate does nothing, so the app's provider never draws
        // this widget and only the static service does.
        return shadowOf(awm).createWidget(AppWidgetProvider.class, R.layout.widget);
    }

    private static WidgetServiceStatic startStatic(int widgetId) {
        Intent intent = new Intent(app(), WidgetServiceStatic.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        // create, then startCommand with flags 0 and startId 1, acts out Android starting the
        // service with the widget-ids extra.
        return Robolectric.buildService(WidgetServiceStatic.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void staticWidgetDrawsDateUpcomingClassesAndButtons() throws Exception {
        rememberedLogin(true, "12345", "anna123");
        wifi(true);
        AppWidgetManager awm = AppWidgetManager.getInstance(app());
        int id = placeStaticWidget();
        // The time is taken before the service starts, and lessons from this very minute on count
        // as upcoming.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // The application holds its listener weakly; a running service is held by Android.
        WidgetServiceStatic service = startStatic(id);
        // The test polls until the weekday text is filled, which marks the service's first full
        // draw.
        waitFor(() -> ((TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.txt_widget_date_1)).getText().length() > 0);
        // The fence keeps the service strongly reachable until here, so it cannot be collected
        // while the test waits.
        java.lang.ref.Reference.reachabilityFence(service);
        View widget = shadowOf(awm).getViewFor(id);

        assertEquals(new DateFormatSymbols().getWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)],
                ((TextView) widget.findViewById(R.id.txt_widget_date_1)).getText().toString());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), ((TextView) widget.findViewById(R.id.txt_widget_date_2)).getText().toString());
        ViewGroup frame = (ViewGroup) widget.findViewById(R.id.frame_widget);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < frame.getChildCount(); i++)
            shown.add(rowText(frame.getChildAt(i)));
        List<String> upcoming = todaysLessons("INF-2A", 0, now);
        // At most three upcoming lessons are shown: with five left today, only the first three are
        // expected.
        assertEquals(upcoming.subList(0, Math.min(3, upcoming.size())), shown);

        widget.findViewById(R.id.img_widget_home).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.btn_widget_refresh).performClick();
        // Refresh does not redraw; its click sends a broadcast, and the last broadcast must be
        // ACTION_APPWIDGET_UPDATE aimed at WidgetProvider with this widget's id.
        Intent refresh = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.getAction());
        assertEquals(WidgetProvider.class.getName(), refresh.getComponent().getClassName());
        assertEquals(id, refresh.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }

    /**
     * Builds a timetable entry dated today in which only the subject and start time vary; every
     * entry ends at 23:59.
     */
    private static StudentTimetable lesson(String subject, String from) throws Exception {
        return new StudentTimetable(new JSONObject().put("idZajElem", 1).put("idSali", 1).put("idPietro", 1)
                .put("przedmiot", subject).put("prowadzacy", "").put("forma", "").put("od", from).put("do", "23:59")
                .put("data", new SimpleDateFormat("dd.MM.yyyy").format(new Date())).put("sala", "A1").put("budynek", "A"), 0, "12345");
    }

    @Test
    public void staticWidgetLeavesOutBegunClassesShowsAtMostThreeAndNoEntryWhenNone() throws Exception {
        AppWidgetManager awm = AppWidgetManager.getInstance(app());
        // Nobody signs in and Wi-Fi is left alone here: lessons are fed straight into the
        // service's callback instead of coming from the portal.
        int id = placeStaticWidget();
        WidgetServiceStatic service = startStatic(id);
        List<StudentTimetable> today = new ArrayList<StudentTimetable>();
        // 00:00 is already past whenever the test runs, so this lesson must be left out. The
        // others start at 23:59, which is still ahead unless the run falls in the day's last
        // minute.
        today.add(lesson("Begun", "00:00"));
        for (String subject : new String[]{"First", "Second", "Third", "Fourth"})
            today.add(lesson(subject, "23:59"));
        service.OnStudentTimeTableReaded(today);
        ViewGroup frame = (ViewGroup) shadowOf(awm).getViewFor(id).findViewById(R.id.frame_widget);
        // Four lessons remain, but only three rows show, in the given order: First, Second, Third.
        assertEquals(3, frame.getChildCount());
        assertEquals("First 23:59 - 23:59", rowText(frame.getChildAt(0)));
        assertEquals("Third 23:59 - 23:59", rowText(frame.getChildAt(2)));

        // An empty list must switch to the no-entry text and hide the frame.
        service.OnStudentTimeTableReaded(new ArrayList<StudentTimetable>());
        View widget = shadowOf(awm).getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.txt_widget_no_entry).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.frame_widget).getVisibility());

        // Restarted by the system, the service gets no intent, so it has no widget to redraw.
        service.onStartCommand(null, 0, 2);
        // After such a restart, both callbacks must leave the widget as it was, so the no-entry
        // state stays even though today's lessons are passed in.
        service.OnStudentTimeTableReaded(today);
        service.OnTeacherTimeTableReaded(new ArrayList<TeacherCourse>());
        assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.txt_widget_no_entry).getVisibility());
    }
}

/*
 * Initializes preferences, cookies and the database when the application starts, then fetches
 * student or teacher timetables either from the backend or from the local SQLite cache. getEvents
 * and getTeacherEvents choose the path: with a remembered login, Wi-Fi up and offline not
 * requested, they send a JSON request whose callback saves every entry and passes the list to both
 * registered listeners. Otherwise they query stored rows for the same date range and pass them to
 * mListener directly. checkIfWeShouldReLogin resends the saved credentials and reports whether
 * login failed. Results reach nobody until setListener or setListenerStatic has been called.
 */
package pl.meldabex.wsiiz;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.entities.ListRemoteViewsFactory;
import pl.meldabex.wsiiz.data.entities.StudentTimetable;
import pl.meldabex.wsiiz.data.entities.TeacherCourse;
import pl.meldabex.wsiiz.singletons.ClientSpecificConstants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.widget.WidgetServiceStatic;

public class WUApplication extends Application {

    /**
     * Holds the id of the latest timetable request and is shared by student and teacher fetches.
     * Both callbacks drop responses with a different id, so starting any new fetch makes the
     * previous fetch's response be ignored.
     */
    private int mTimetableRequestId = 0;
    /**
     * Reassigned when the login response triggers a follow-up request; from then on, only that
     * follow-up's response matches.
     */
    private int mTryToLoginRequestId = 0;

    /**
     * Weak references let the listeners be garbage-collected even though this long-lived object
     * still points at them. Every use checks get() for null before calling.
     */
    private WeakReference<ListRemoteViewsFactory> mListener;
    WeakReference<WidgetServiceStatic> mListenerStatic;

    /**
     * Result callbacks whose names match the ones invoked on the listeners below. OnReLoginChecked
     * receives true when the login response lacked an OK key.
     */
    public interface IJsonExecutionCompleted {
        void OnTeacherTimeTableReaded(List<TeacherCourse> course);
        void OnStudentTimeTableReaded(List<StudentTimetable> course);
        void OnReLoginChecked(boolean loginFailed);
        void OnNoConnection();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences is initialized here before any method below reads it.
        CookieSyncManager.createInstance(this);
        Preferences.initialize(getApplicationContext());
        // Opens the database through Globals with the application context at startup; the returned
        // value is not kept.
        Globals.getSQLDatabase(getApplicationContext());
    }

    /**
     * Today-only fetch, online when conditions allow.
     */
    public void getEvents(){
        getEvents(0, false);
    }

    /**
     * Example: days = 3 gives dateFrom as today's yyyy-MM-dd and dateTo three days later, while
     * zero or negative days leave both equal to today. Online, the bounds become "... 00:00:01"
     * and "... 23:59:59"; offline, they stay date-only.
     */
    public void getEvents(int days, boolean isOffline){
        JSONObject args = new JSONObject();
        try {
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            String dateFrom = dateFormat.format(cal.getTime());

            if(days>0)
                cal.add(Calendar.DATE, days);

            String dateTo = dateFormat.format(cal.getTime());

            // Only Wi-Fi counts as connectivity here, so a device on mobile data falls back to the
            // cache.
            if(IsUserLogged() && isWiFiEnabled() && !isOffline) {
                dateFrom = String.format("%s 00:00:01", dateFrom);
                dateTo = String.format("%s 23:59:59", dateTo);

                JSONObject period = new JSONObject();
                period.put("od", dateFrom);
                period.put("do", dateTo);
                // The student request also sends the interface language; the teacher request does
                // not.
                period.put("lang", Preferences.getLanguage());
                args.put("get_plan_zajec", period);

                Log.d("wu", "tryto invoke json:");
                // Nothing is returned here; the response arrives later in
                // timetableCallbackStudent.
                mTimetableRequestId = Globals.getBackend().invokerRequest(args, timetableCallbackStudent);
            }
            else{
                // Offline results go only to mListener, not mListenerStatic, and are not written
                // back to the database.
                List<StudentTimetable> courseList = new ArrayList<StudentTimetable>();
                // Rows are limited to the current login, so cached entries from another account
                // are not shown; they are sorted by date, then start hour.
                List<Object> timetableList = Globals.getSQLiteHandler(this, StudentTimetable.class).load(
                        "TimetableDate >= ? AND TimetableDate <= ?  AND Login = ? ",
                        new String[]{dateFrom, dateTo, Preferences.getLogin()},
                        null,
                        null,
                        "TimetableDate ASC, HourFrom ASC");

                for(int i=0;i<timetableList.size();i++)
                    courseList.add((StudentTimetable) timetableList.get(i));

                if(mListener != null) {
                    ListRemoteViewsFactory activity = mListener.get();
                    if(activity != null)
                        activity.OnStudentTimeTableReaded(courseList);
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean IsUserStudent(){
        // Compared against the literal "stud"; any other stored type counts as non-student.
        return Preferences.getUserType().equals("stud");
    }

    public boolean IsUserLogged(){
        // Counts as logged in only when remember-me is on and a non-empty password is stored,
        // since the online fetch and re-login rely on these saved credentials.
        return (Preferences.getRememberMeStatus() && Preferences.getPassword().length()>0);
    }

    public void getTeacherEvents(int days, boolean isOffline){
        getTimetable(days, isOffline);
    }

    /**
     * Teacher counterpart of getEvents with the same date range and path choice. It uses the
     * request key get_plan_zajec_dydaktyk, the TeacherCourse table and its Data and Od columns,
     * and sends no language.
     */
    private void getTimetable(int days, boolean isOffline){

        Log.d("widget", "getTimetableDyda");
        JSONObject args = new JSONObject();
        try {
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            String dateFrom = dateFormat.format(cal.getTime());

            if(days>0)
                cal.add(Calendar.DATE, days);

            String dateTo = dateFormat.format(cal.getTime());

            if(IsUserLogged() && isWiFiEnabled() && !isOffline) {
                dateFrom = String.format("%s 00:00:01", dateFrom);
                dateTo = String.format("%s 23:59:59", dateTo);

                JSONObject period = new JSONObject();
                period.put("od", dateFrom);
                period.put("do", dateTo);
                args.put("get_plan_zajec_dydaktyk", period);

                Log.d("wu", "tryto invoke json:");
                mTimetableRequestId = Globals.getBackend().invokerRequest(args, timetableCallback);
            }
            else{
                List<TeacherCourse> courseList = new ArrayList<TeacherCourse>();
                List<Object> timetableList = Globals.getSQLiteHandler(this, TeacherCourse.class).load(
                        "Data >= ? AND Data <= ?  AND Login = ? ",
                        new String[]{dateFrom, dateTo, Preferences.getLogin()},
                        null,
                        null,
                        "Data ASC, Od ASC");

                for(int i=0;i<timetableList.size();i++)
                    courseList.add((TeacherCourse) timetableList.get(i));

                if(mListener != null) {
                    ListRemoteViewsFactory activity = mListener.get();
                    if(activity != null)
                        activity.OnTeacherTimeTableReaded(courseList);
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only with saved credentials and Wi-Fi up; otherwise nothing is sent and no listener is
     * called.
     */
    public void checkIfWeShouldReLogin(){
        Log.d("wu", "is cache");
        if(IsUserLogged() && isWiFiEnabled() && (!Preferences.getWiFiREstrictions() || isWiFiEnabled()) && Preferences.getRememberMeStatus()){

            JSONObject args = new JSONObject();
            try {
                args.put("login", Preferences.getLogin());
                args.put("password", Preferences.getPassword());
                args.put("type", Preferences.getUserType());
                args.put("app_id", ClientSpecificConstants.APP_ID);


                Log.d("wu", "login wolamy");

                mTryToLoginRequestId = Globals.getBackend().login(args, new Backend.Callback() {
                    @Override
                    public void run(int rid, JSONObject result) {
                        // Ignores a response whose id no longer matches the latest login-related
                        // request.
                        if (rid == mTryToLoginRequestId) {
                            Log.d("wu", "login result");

                            // A present OK key turns cache mode off. Its absence leaves cache mode
                            // unchanged and is reported to the listeners as a failed login.
                            if(!result.isNull("OK"))
                                Preferences.setCacheMode(false);

                            // When the response contains choose_przyn, the stored field-of-study
                            // id is sent in a second request, and an OK in that reply also turns
                            // cache mode off.
                            if(!result.isNull("choose_przyn")){
                                JSONObject args = new JSONObject();
                                try {
                                    args.put("choose_przyn", Preferences.getFieldOfStudyId());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Overwrites the login request id, so the follow-up's callback
                                // acts only while no newer login request has replaced it.
                                mTryToLoginRequestId = Globals.getBackend().invokerRequest(args, new Backend.Callback(){
                                    @Override
                                    public void run(int rid, JSONObject result) {
                                        Log.d("dbg2", result.toString());
                                        if (mTryToLoginRequestId == rid) {
                                            if(!result.isNull("OK")) {
                                                Preferences.setCacheMode(false);
                                            }
                                        }
                                    }
                                });
                            }

                            // Listeners are notified from the login response at once, without
                            // waiting for the field-of-study request to finish.
                            if(mListener != null) {
                                ListRemoteViewsFactory activity = mListener.get();
                                if(activity != null)
                                    activity.OnReLoginChecked(result.isNull("OK"));
                            }

                            if(mListenerStatic != null) {
                                WidgetServiceStatic activity = mListenerStatic.get();
                                if(activity != null)
                                    activity.OnReLoginChecked(result.isNull("OK"));
                            }
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when an active network exists and reports both connected and available. Any
     * network type counts here, unlike isWiFiEnabled.
     */
    public boolean isOnline() {
        Log.d("wu", "isOnline");
        boolean result = true;
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(
                            CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
                Log.d("wu", "po is onlin:");
            }
            else {
                result = false;
            }

            return result;
    }

    public boolean isWiFiEnabled(){
        Log.d("wu", "is wifi");
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // isConnectedOrConnecting is also true while Wi-Fi is still connecting, so a request can
        // be sent before the link is fully up.
        boolean isWifi = wifi != null && wifi.isConnectedOrConnecting();
        Log.d("wu", "po is wifi");
        return isWifi;
    }

    /**
     * Handles student timetable responses. A response without plan_zajec produces no notification
     * at all; otherwise each entry is built with the stored field-of-study id and login, saved to
     * the database, and the full list goes to both listeners.
     */
    private Backend.Callback timetableCallbackStudent = new Backend.Callback() {
       @Override
        public void run(int rid, JSONObject result) {
            if (mTimetableRequestId == rid) {
                List<StudentTimetable> courseList = new ArrayList<StudentTimetable>();

                if (!result.isNull("plan_zajec")) {
                    try {
                        JSONArray courses = result.getJSONArray("plan_zajec");
                        int fieldOfStudyId = Preferences.getFieldOfStudyId();

                        String login = Preferences.getLogin();

                        // A JSONException on any element ends the loop. Entries saved before it
                        // stay in the database, but no listener is notified.
                        for (int i = 0; i < courses.length(); i++) {
                            JSONObject course = courses.getJSONObject(i);
                            StudentTimetable stt = new StudentTimetable(course, fieldOfStudyId, login);
                            stt.registerInDatabase(WUApplication.this.getApplicationContext());
                            courseList.add(stt);

                        }

                        if(mListener != null) {
                            ListRemoteViewsFactory activity = mListener.get();
                            if(activity != null)
                                activity.OnStudentTimeTableReaded(courseList);
                        }

                        if(mListenerStatic != null) {
                            WidgetServiceStatic activity = mListenerStatic.get();
                            if(activity != null)
                                activity.OnStudentTimeTableReaded(courseList);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };


    /**
     * Teacher counterpart of the student callback. Here the login is read inside the loop, and
     * entries carry no field-of-study id.
     */
    private Backend.Callback timetableCallback = new Backend.Callback() {
        @Override
        public void run(int rid, JSONObject result) {
            List<TeacherCourse> courseList = new ArrayList<TeacherCourse>();
            if (mTimetableRequestId == rid) {
                Log.d("widget", "timetableCallbackDyd");
                courseList.clear();

                if (!result.isNull("plan_zajec_dydaktyk")) {
                    try {
                        JSONArray courses = result.getJSONArray("plan_zajec_dydaktyk");

                        for (int i = 0; i < courses.length(); i++) {
                            JSONObject course = courses.getJSONObject(i);

                            String login = Preferences.getLogin();
                            TeacherCourse c = new TeacherCourse(course, login);
                            courseList.add(c);
                            c.registerInDatabase(WUApplication.this.getApplicationContext());
                        }

                        if(mListener != null) {
                            ListRemoteViewsFactory activity = mListener.get();
                            if(activity != null)
                                activity.OnTeacherTimeTableReaded(courseList);
                        }

                        if(mListenerStatic != null) {
                            WidgetServiceStatic activity = mListenerStatic.get();
                            if(activity != null)
                                activity.OnTeacherTimeTableReaded(courseList);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };

    /**
     * Replaces any previous listener, so only one of each kind is held at a time.
     */
    public void setListener(ListRemoteViewsFactory listener){
        mListener = new WeakReference<ListRemoteViewsFactory>(listener);
    }

    public void setListenerStatic(WidgetServiceStatic listenerStatic){
        mListenerStatic = new WeakReference<WidgetServiceStatic>(listenerStatic);
    }
}

/*
 * Shared base for the screen tests. It starts one portal server per test class on the port from
 * Constants.BACKEND_URL, resets the app's static singletons before each test, and waits for
 * backend request threads after each test. Screens are reached only by clicking views and then
 * calling next(), which waits on the main looper for the launched intent and builds that activity
 * through Robolectric. All waiting goes through waitFor, which polls for at most 20 seconds.
 */
package pl.meldabex.wsiiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.meldabex.wsiiz.backend.RestServerBackend;
import pl.meldabex.wsiiz.portal.PortalStandIn;
import pl.meldabex.wsiiz.singletons.CalendarUtils;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.RegistrationHelper;

/**
 * Runs the app against the portal stand-in (stubs/portal), started on the address the setting
 * wsiiz.backend.url gives, and drives its screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
    /**
     * Static so that startPortal and stopPortal share it. A test may replace it after stopping it,
     * as PushNotificationTest does.
     */
    protected static PortalStandIn portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        // Only the port is taken from the URL, so the app's requests to Constants.BACKEND_URL
        // reach this server.
        portal = PortalStandIn.start(URI.create(Constants.BACKEND_URL).getPort());
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    /** A new process of the app: the singletons start empty, as after Android starts it. */
    @Before
    public void newProcess() throws Exception {
        // The fields are nulled by name through reflection. If any of them is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails here.
        for (String name : new String[]{"mBackend", "mJSONDatabase", "mStudentPersonalData", "mTeacherPersonalData", "mSQLDatabase"})
            setStatic(Globals.class, name, null);
        // This map is replaced with an empty HashMap rather than null.
        setStatic(Globals.class, "mSQLiteHandlers", new HashMap<Class<?>, Object>());
        setStatic(RegistrationHelper.class, "mHelper", null);
        setStatic(CalendarUtils.class, "sInstance", null);
    }

    /** Requests still on their way end before the next test, as they would with their process. */
    @After
    public void endRequests() throws InterruptedException {
        // Request threads are recognised by a class name starting with RestServerBackend's, which
        // also matches its nested classes. Each join waits at most 10 seconds and then moves on.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith(RestServerBackend.class.getName()))
                thread.join(10000);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper, where the backend posts its replies, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the looper's simulated clock does not move
        // while idle() only drains tasks.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // idle() runs the replies already posted to the main looper. The 10 ms sleep gives the
            // backend's worker threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity starts another one, and starts that one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // peek does not consume the intent. getNextStartedActivity then consumes it, so a later
        // next() sees the activity started after this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // setup() takes the activity through create, start and resume. The cast to T is
            // unchecked, so a mismatch shows up as a ClassCastException at the caller.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the screen's button and returns the screen it opens. */
    public static <T extends Activity> T open(Activity from, int button) {
        from.findViewById(button).performClick();
        return next(from);
    }

    /** The login screen, with the user type chosen and login and password typed. */
    public static LoginActivity typeLogin(boolean student, String login, String password) {
        // Each call builds a new LoginActivity, so no state carries over between logins.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((RadioGroup) screen.findViewById(R.id.radioGroupUserType)).check(student ? R.id.radioStudent : R.id.radioTeacher);
        ((EditText) screen.findViewById(R.id.textViewLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.textViewPassword)).setText(password);
        return screen;
    }

    /** Logs in with "remember me" ticked (what push redirects and the widget need). */
    public static <T extends Activity> T rememberedLogin(boolean student, String login, String password) {
        LoginActivity screen = typeLogin(student, login, password);
        ((CheckBox) screen.findViewById(R.id.checkboxRememberMe)).setChecked(true);
        screen.findViewById(R.id.buttonLogin).performClick();
        // T is inferred where the method is called. In these tests a student login yields
        // MainActivity and a teacher login yields TeacherMainActivity.
        return next(screen);
    }

    /** Logs in from the login screen and returns the screen that opens. */
    public static <T extends Activity> T login(boolean student, String login, String password) {
        LoginActivity screen = typeLogin(student, login, password);
        screen.findViewById(R.id.buttonLogin).performClick();
        return next(screen);
    }
}

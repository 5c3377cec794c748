/*
 * Checks push handling: the device registers on a remembered login and unregisters on logout, and
 * each message category opens the right screen when its notification is tapped. message() builds
 * the push intent with its extras, deliver() hands it to GCMIntentService, and tapNotification()
 * waits for the posted notification, fires its content intent and builds the activity it starts.
 * The categories used are "1" with a news id, "3" with an id and "2" with a start date. The last
 * test stops the portal to check that the error reaches the waiting screen.
 */
package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.net.URI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.meldabex.wsiiz.portal.PortalStandIn;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Preferences;

public class PushNotificationTest extends PortalTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Android's part: the push service hands the intent to the app's GCMIntentService. */
    private static void deliver(Intent intent) {
        // create() runs the service's onCreate before startCommand delivers the intent with flags
        // 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    private static Intent message(String category, String idElement, String startDate) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("contentTitle", "WSIiZ");
        intent.putExtra("message", "Nowa wiadomość");
        intent.putExtra("categoryNotification", category);
        // Absent values are left out instead of being stored as null extras, so the service finds
        // no extra at all.
        if (idElement != null)
            intent.putExtra("idElement", idElement);
        if (startDate != null)
            intent.putExtra("startDate", startDate);
        return intent;
    }

    /** Delivers the message, waits for its notification and taps it; returns the screen it opens. */
    private static <T extends Activity> T tapNotification(Intent message) throws Exception {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications means the size check below becomes true only for this
        // message.
        nm.cancelAll();
        deliver(message);
        waitFor(() -> shadowOf(nm).size() > 0);
        // Cleared so that the activity read after send() is the one the notification started.
        shadowOf(app()).clearNextStartedActivities();
        // The notification is looked up by id 1. send() fires its PendingIntent, which Robolectric
        // records as an activity started from the application.
        shadowOf(nm).getNotification(1).contentIntent.send();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> c = (Class<T>) Class.forName(opened.getComponent().getClassName());
        return Robolectric.buildActivity(c, opened).setup().get();
    }

    @Test
    public void loginRegistersDeviceAndLogoutUnregisters() {
        MainActivity main = rememberedLogin(true, "12345", "anna123");
        // A remembered login starts the registration service. Delivering that same intent to
        // GCMIntentService completes the registration.
        Intent registration = shadowOf(app()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        deliver(registration);
        waitFor(Preferences::isGCMRegistered);
        assertEquals(GCMRegistrar.getRegistrationId(app()), Preferences.getGCMRegistrationId());

        shadowOf(main).clickMenuItem(R.id.menu_item_logout);
        waitFor(() -> !Preferences.isGCMRegistered());
        // After logout, the registrar's id reads as an empty string.
        assertEquals("", GCMRegistrar.getRegistrationId(app()));
    }

    @Test
    public void newsMessageOpensTheNewsFetchedFromPortal() throws Exception {
        rememberedLogin(true, "12345", "anna123");
        MainActivity main = tapNotification(message("1", "43", null));
        // The notification opens MainActivity, which then starts the news details screen.
        NewsDetailsActivity news = next(main);
        // The title is filled in only when the news arrives from the portal, so the test waits for
        // it.
        waitFor(() -> ((TextView) news.findViewById(R.id.newsTitle)).getText().length() > 0);
        assertEquals("Zajęcia odwołane", ((TextView) news.findViewById(R.id.newsTitle)).getText().toString());
    }

    @Test
    public void gradeMessageOpensTheGradeFetchedTermByTerm() throws Exception {
        rememberedLogin(true, "12345", "anna123");
        MainActivity main = tapNotification(message("3", "9001", null));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The controller is kept so the screen can be recreated below.
        ActivityController<AssessmentDetailsActivity> grade = Robolectric.buildActivity(AssessmentDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> StudentScreensTest.text(grade.get(), R.id.textViewSubjectTitle).length() > 0);
        assertEquals("Matematyka dyskretna", StudentScreensTest.text(grade.get(), R.id.textViewSubjectTitle));
        // Turned, the screen shows the grade, now stored; an update done elsewhere changes nothing.
        grade.recreate();
        assertEquals("Matematyka dyskretna", StudentScreensTest.text(grade.get(), R.id.textViewSubjectTitle));
        // Sends an assessments update broadcast. After the looper runs, the term grade list still
        // holds two rows.
        new UpdateActivity(app()).SendBroadcast(UpdateActivity.UpdateElements.ASSESSMENTS, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewGroup) grade.get().findViewById(R.id.listOfStudentsTermGrade)).getChildCount());
    }

    @Test
    public void timetableMessageOpensTheTimetableAtStartDateForStudentAndTeacher() throws Exception {
        rememberedLogin(true, "12345", "anna123");
        // For a student, the notification opens MainActivity, which goes on to start
        // StudentTimetableActivity at the message's start date.
        Activity timetable = next(tapNotification(message("2", null, "2026-11-16")));
        assertTrue(timetable instanceof StudentTimetableActivity);
        assertEquals("2026-11-16", ((TextView) timetable.findViewById(R.id.currentPeriod)).getText().toString());

        rememberedLogin(false, "jkowalski", "jan2024");
        // A teacher's tap opens TeacherMainActivity first, and TeacherTimetableActivity follows
        // from it.
        Activity teacherMain = tapNotification(message("2", null, "2026-11-17"));
        assertTrue(teacherMain instanceof TeacherMainActivity);
        timetable = next(teacherMain);
        assertTrue(timetable instanceof TeacherTimetableActivity);
        assertEquals("2026-11-17", ((TextView) timetable.findViewById(R.id.currentPeriod)).getText().toString());
    }

    @Test
    public void tapWithoutRememberedLoginLeadsToLoginScreen() throws Exception {
        login(true, "12345", "anna123");
        MainActivity main = tapNotification(message("1", "43", null));
        // Without "remember me", MainActivity sends the user to LoginActivity and finishes itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void portalDownGivesTheWaitingDetailsScreenTheError() throws Exception {
        rememberedLogin(true, "12345", "anna123");
        MainActivity main = tapNotification(message("1", "41", null));
        // The portal is stopped after the tap but before the details screen is built, so that
        // screen's fetch finds no server.
        portal.stop();
        try {
            NewsDetailsActivity news = next(main);
            waitFor(() -> ShadowToast.showedToast(news.getString(R.string.SERVER_NOT_RESPONDING)));
            // The toast carries the error, and the title stays empty.
            assertEquals("", ((TextView) news.findViewById(R.id.newsTitle)).getText().toString());
        } finally {
            // Restarted in finally so the later tests in the class have a portal, and so
            // stopPortal has a running server to stop.
            portal = PortalStandIn.start(URI.create(Constants.BACKEND_URL).getPort());
        }
    }
}

/*
 * Each test signs in through the login screens as a student, a two-field student, a teacher or in
 * demo mode. It then checks what the screens show, what Preferences keep and which requests the
 * portal server received, in order. Network state is switched through the shadow
 * ConnectivityManager. A portal server restarted on the same port forgets sessions, so the
 * session-renewal tests see a request fail and be repeated after open_session.
 */
package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.URI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import pl.meldabex.wsiiz.portal.PortalStandIn;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;

/** Signing in: student, field of study, teacher, demo, remember me, offline, menus, lost session. */
public class LoginTest extends PortalTestBase {

    private static String barTitle(BaseActivity screen) {
        // The name line sits in the action bar's custom view and stays empty until the personal
        // data is shown.
        return ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.barTitle)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means an active, connected Wi-Fi network, and offline means no active network at
        // all (null).
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void studentLoginShowsNameAndAlbum() {
        MainActivity main = login(true, "12345", "anna123");
        // Polled because the title is empty until the asynchronous personal-data answer is shown.
        waitFor(() -> barTitle(main).length() > 0);
        assertEquals("Anna Nowak, 12345", barTitle(main));
    }

    @Test
    public void wrongPasswordShowsPortalMessageAndEmptyFieldSendsNothing() {
        LoginActivity screen = typeLogin(true, "12345", "zle-haslo");
        screen.findViewById(R.id.buttonLogin).performClick();
        // The progress dialog is replaced by the answer's alert dialog; waiting for that avoids
        // reading the progress dialog's message.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("Nieprawidłowy login lub hasło.", dialogMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // This is the number of open_session requests so far, and an empty password must leave it
        // unchanged.
        int sent = java.util.Collections.frequency(portal.received(), "open_session");
        LoginActivity empty = typeLogin(true, "12345", "");
        empty.findViewById(R.id.buttonLogin).performClick();
        // The empty-field check shows its dialog without a request, so idling the main looper is
        // enough.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(empty.getString(R.string.LOGIN_NO_DATA), dialogMessage());
        assertEquals(sent, java.util.Collections.frequency(portal.received(), "open_session"));
    }

    @Test
    public void studentWithTwoFieldsChoosesOne() {
        ChooseFieldOfStudyActivity choose = login(true, "23456", "lukasz456");
        RadioGroup fields = (RadioGroup) choose.findViewById(R.id.radioGroupFieldOfStudy);
        // This account has two fields of study, with one radio button each.
        assertEquals(2, fields.getChildCount());
        RadioButton second = (RadioButton) fields.getChildAt(1);
        assertTrue(second.getText().toString().startsWith("Zarządzanie"));
        // The second field is picked; its id 5003 must reach both Preferences and the personal
        // data loaded afterwards.
        second.setChecked(true);
        choose.findViewById(R.id.buttonChoose).performClick();

        MainActivity main = next(choose);
        // choose_przyn is the portal request that switches the session to the chosen field.
        assertTrue(portal.received().contains("choose_przyn"));
        assertEquals(5003, Preferences.getFieldOfStudyId());
        waitFor(() -> barTitle(main).length() > 0);
        assertEquals(5003, Globals.getStudentPersonalData().getFieldOfStudyId());
    }

    @Test
    public void teacherLoginShowsTitleLine() {
        TeacherMainActivity main = login(false, "jkowalski", "jan2024");
        waitFor(() -> barTitle(main).length() > 0);
        assertEquals("dr inż. Jan Kowalski", barTitle(main));
    }

    @Test
    public void demoAllowsOnlyInformation() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity main = open(screen, R.id.buttonDemo);
        assertEquals(main.getString(R.string.university_name), barTitle(main));
        for (int button : new int[]{R.id.buttonTimetable, R.id.buttonProfile, R.id.buttonSearch, R.id.buttonAssessment, R.id.buttonPayments, R.id.buttonNews}) {
            // The toast is reset per button, so each check sees that button's own toast and not
            // the previous one.
            ShadowToast.reset();
            main.findViewById(button).performClick();
            assertEquals(main.getString(R.string.FOR_LOGED), ShadowToast.getTextOfLatestToast());
            // Restricted buttons start no screen in demo mode.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        main.findViewById(R.id.buttonInformations).performClick();
        assertTrue(next(main) instanceof InformationsListActivity);
    }

    @Test
    public void rememberedUserIsLoggedInAtNextStart() throws Exception {
        rememberedLogin(true, "12345", "anna123");
        // After newProcess, the login screen goes on to the main screen with no input, using the
        // remembered credentials.
        newProcess();
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity main = next(start);
        waitFor(() -> barTitle(main).length() > 0);
        assertEquals("Anna Nowak, 12345", barTitle(main));
    }

    @Test
    public void offlineLoginUsesCacheUntilConnectionIsBack() throws Exception {
        rememberedLogin(true, "12345", "anna123");
        newProcess();
        // The app goes offline before the login screen starts, so that screen offers the cached
        // data right away.
        setOnline(false);
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog useCache = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt appears on start, before any typing.
        assertEquals(start.getString(R.string.NO_INTERNET_CONNECTION_USE_CACHE), dialogMessage());
        useCache.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity main = next(start);
        // The cache-mode flag and the visible no-Wi-Fi icon mark the offline session.
        assertTrue(Preferences.isCacheMode());
        View noWiFi = main.getSupportActionBar().getCustomView().findViewById(R.id.imageButtonNOWiFi);
        assertEquals(View.VISIBLE, noWiFi.getVisibility());

        setOnline(true);
        BaseActivity info = open(main, R.id.buttonInformations);
        View infoNoWiFi = info.getSupportActionBar().getCustomView().findViewById(R.id.imageButtonNOWiFi);
        // Going back online is noticed by the next screen, which clears cache mode, hides the icon
        // and shows the online toast.
        waitFor(() -> !Preferences.isCacheMode());
        assertEquals(View.GONE, infoNoWiFi.getVisibility());
        assertEquals(info.getString(R.string.ONLINE_STATUS), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineTypedLoginNeedsTheStoredPassword() {
        login(true, "12345", "anna123");
        setOnline(false);
        LoginActivity screen = typeLogin(true, "12345", "zle-haslo");
        ((android.widget.CheckBox) screen.findViewById(R.id.checkboxRememberMe)).setChecked(true);
        screen.findViewById(R.id.buttonLogin).performClick();
        // The offline prompt is accepted, and the typed password is then compared with the stored
        // one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.WRONG_CACHE_USER), dialogMessage());
        // No screen is started after the mismatch.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The wrong attempt leaves the stored password as it was.
        assertEquals("anna123", Preferences.getPassword());

        ((android.widget.EditText) screen.findViewById(R.id.textViewPassword)).setText("anna123");
        screen.findViewById(R.id.buttonLogin).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(next(screen) instanceof MainActivity);
        // With the stored password, the offline login opens the main screen in cache mode.
        assertTrue(Preferences.isCacheMode());
    }

    @Test
    public void logoutClosesSessionAndReturnsToLoginWhereAnotherUserSignsIn() {
        BaseActivity main = rememberedLogin(true, "12345", "anna123");
        int before = portal.received().size();
        shadowOf(main).clickMenuItem(R.id.menu_item_logout);
        // Logout clears the stored password before the close_session request goes out.
        assertEquals("", Preferences.getPassword());
        // close_session is sent in the background, so the test polls for it.
        waitFor(() -> portal.received().contains("close_session"));
        // Two screen starts lead back to the login screen.
        assertTrue(next(next(main)) instanceof LoginActivity);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // Over the next second fewer than five requests arrive, so nothing keeps asking the portal
        // after logout.
        assertTrue(portal.received().size() - before < 5);

        // A different user can then sign in and load news; the teacher sees three items.
        android.widget.ListView news = NewsTest.openNews(login(false, "jkowalski", "jan2024"));
        assertEquals(3, news.getAdapter().getCount());
    }

    @Test
    public void closeAndDemoLoginMenuItems() {
        MainActivity main = login(true, "12345", "anna123");
        shadowOf(main).clickMenuItem(R.id.menu_item_close);
        Activity closing = next(main);
        // The close menu item ends at a finishing activity.
        assertTrue(closing.isFinishing());

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity demo = open(screen, R.id.buttonDemo);
        shadowOf(demo).clickMenuItem(R.id.menu_item_login);
        // In demo mode the login menu item leads back to the login screen in two starts.
        assertTrue(next(next(demo)) instanceof LoginActivity);
    }

    @Test
    public void settingsOpenFromTheMenuAndAutomaticUpdateOffStopsLoading() {
        MainActivity main = login(true, "12345", "anna123");
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        SettingsActivity settings = next(main);
        for (int row : new int[]{R.id.autoupdateButton, R.id.gamesSaveButton, R.id.wifiRestrictionsButton})
            assertTrue(settings.findViewById(row).isShown());
        // Clicking this row switches automatic update off.
        settings.findViewById(R.id.autoupdateButton).performClick();
        PaymentActivity payments = open(main, R.id.buttonPayments);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(payments.getString(R.string.NO_DATA_MESSAGE), dialogMessage());
        // With updates off, the payments screen shows the no-data message and sends no
        // financial-data request.
        assertFalse(portal.received().contains("get_dane_finansowe"));

        TeacherMainActivity teacher = login(false, "jkowalski", "jan2024");
        shadowOf(teacher).clickMenuItem(R.id.menu_item_settings);
        SettingsActivity teacherSettings = next(teacher);
        assertTrue(teacherSettings.findViewById(R.id.wifiRestrictionsButton).isShown());
        // Teachers have no games row in the settings.
        assertFalse(teacherSettings.findViewById(R.id.gamesSaveButton).isShown());
    }

    @Test
    public void forgottenSessionIsRenewedAndScreenGetsItsData() throws Exception {
        MainActivity main = login(true, "12345", "anna123");
        portal.stop();
        // A new portal server on the same port has no sessions, so the app's session is now
        // unknown there.
        portal = PortalStandIn.start(URI.create(Constants.BACKEND_URL).getPort());
        NewsListActivity news = open(main, R.id.buttonNews);
        View list = news.findViewById(R.id.newsListView);
        // Polled until the three entries from the repeated request are shown.
        waitFor(() -> ((android.widget.ListView) list).getCount() == 3);
        // The first news request fails, a new session is opened and the request is repeated, in
        // that order.
        assertEquals(java.util.Arrays.asList("get_ogloszenia", "open_session", "get_ogloszenia"), portal.received().subList(0, 3));
    }

    @Test
    public void forgottenSessionIsRenewedForTwoRequestsAtOnce() throws Exception {
        login(true, "12345", "anna123");
        portal.stop();
        portal = PortalStandIn.start(URI.create(Constants.BACKEND_URL).getPort());
        org.json.JSONObject[] replies = new org.json.JSONObject[2];
        for (int i = 0; i < 2; i++) {
            // A copy of i is made because the lambda needs an effectively final index.
            int n = i;
            Globals.getBackend().invokerRequest(new org.json.JSONObject().put("get_ogloszenia", true), (rid, result) -> replies[n] = result);
        }
        // No answer is run until both requests have asked for a new session.
        long end = System.currentTimeMillis() + 20000;
        // A plain sleep loop with a 20 s limit, which ends early once two open_session requests
        // are counted.
        while (java.util.Collections.frequency(portal.received(), "open_session") < 2 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        waitFor(() -> replies[0] != null && replies[1] != null);
        // Both callers get the full answer of three news entries.
        assertEquals(3, replies[0].getJSONArray("ogloszenia").length());
        assertEquals(3, replies[1].getJSONArray("ogloszenia").length());
    }

    @Test
    public void forgottenSessionOfSecondFieldIsRenewedWithThatFieldBeforeTheRequest() throws Exception {
        // A two-field student signs in and picks the second field, so a renewed session must be
        // switched to that field again.
        ChooseFieldOfStudyActivity choose = login(true, "23456", "lukasz456");
        ((RadioButton) ((RadioGroup) choose.findViewById(R.id.radioGroupFieldOfStudy)).getChildAt(1)).setChecked(true);
        MainActivity main = open(choose, R.id.buttonChoose);
        waitFor(() -> barTitle(main).length() > 0);
        portal.stop();
        portal = PortalStandIn.start(URI.create(Constants.BACKEND_URL).getPort());
        main.findViewById(R.id.buttonPayments).performClick();
        // Started without being shown, which would run the main looper; from there one main-looper
        // task at a time until choose_przyn went out. Its answer is then not run, so the request
        // must not be repeated yet.
        PaymentActivity payments = Robolectric.buildActivity(PaymentActivity.class, shadowOf(main).getNextStartedActivity()).create().start().resume().get();
        long end = System.currentTimeMillis() + 20000;
        while (!portal.received().contains("choose_przyn") && System.currentTimeMillis() < end)
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(2);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        // The portal gets 300 ms to receive anything else, after which the list must hold exactly
        // these three requests.
        Thread.sleep(300);
        assertEquals(java.util.Arrays.asList("get_dane_finansowe", "open_session", "choose_przyn"), portal.received());
        waitFor(() -> StudentScreensTest.text(payments, R.id.textViewBankName).length() > 0);
        // The financial-data request is repeated only after choose_przyn is answered, as the
        // fourth request.
        assertEquals("get_dane_finansowe", portal.received().get(3));
        assertEquals("12 1020 4391 0000 6802 0023 4570", StudentScreensTest.text(payments, R.id.textViewAccountNumber));
        // The answer to the repeated request fills the payments screen.
        assertEquals("350,00", StudentScreensTest.text(payments, R.id.textViewBalance));
    }
}

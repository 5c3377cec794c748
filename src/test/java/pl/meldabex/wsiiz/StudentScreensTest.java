/*
 * Robolectric tests of the student's screens, each opened from the main screen's buttons after a
 * student login. Shared helpers read a view's text, build list rows through the adapter and wait
 * for asynchronous replies. One kind of wait watches the action bar's activity indicator, and
 * another watches the list's row count. For the calendar export, a content provider is registered
 * under the calendar authority and seeded with one calendar. The inserted events are then counted
 * with SQL selections. Several tests switch Preferences to cache mode to show that stored data is
 * shown without a network reply.
 */
package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.meldabex.wsiiz.calendar.CalendarProviderStandIn;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Term;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;

/** The student's screens, opened from the main screen's buttons, against the portal stand-in. */
public class StudentScreensTest extends PortalTestBase {
    /**
     * This is the calendar provider's events table, which count queries after an export.
     */
    static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

    /**
     * The login is complete only once the bar title is filled, which shows that the student's own
     * data has arrived.
     */
    static MainActivity loginAnna() {
        MainActivity main = login(true, "12345", "anna123");
        waitFor(() -> text(main.getSupportActionBar().getCustomView(), R.id.barTitle).length() > 0);
        return main;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Searching from the decor view finds views anywhere in the window, not only in the
        // content layout.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The list's row at position, as its adapter draws it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static int color(Activity screen, int colorId) {
        // This resolves a colour resource to the ARGB int that TextView.getCurrentTextColor
        // reports, so the two can be compared directly.
        return screen.getResources().getColor(colorId);
    }

    /** Waits until the screen's pending portal requests have been answered (its indicator hides). */
    static void waitForReply(BaseActivity screen) {
        View indicator = screen.getSupportActionBar().getCustomView().findViewById(R.id.activityIndicator);
        waitFor(() -> indicator.getVisibility() == View.GONE);
    }

    /** Taps the button and waits until the list holds the given number of rows. */
    static void tapAndWait(Activity screen, int button, ListView list, int rows) {
        screen.findViewById(button).performClick();
        // This waits on the row count instead of the indicator, and the count includes date header
        // rows as well as lessons.
        waitFor(() -> list.getAdapter().getCount() == rows);
    }

    /** The device's calendar provider, with one calendar of the user's account. */
    static void deviceCalendar(Context context) {
        // The provider must be registered under the calendar authority before any insert, or the
        // content URIs below would have nowhere to resolve.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Studia");
        calendar.put("ownerAccount", "anna@example.pl");
        // Only one calendar is inserted. The export spinner shows it as name/owner, and its events
        // are later counted under calendar_id 1.
        context.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
    }

    /** Runs an export from the export screen and waits until it has ended. */
    static void export(ExportToCalendarActivity screen) {
        screen.findViewById(R.id.doExportButton).performClick();
        // The export button is disabled while an export runs, so its being enabled again marks the
        // end of the export.
        waitFor(() -> screen.findViewById(R.id.doExportButton).isEnabled());
    }

    static int count(Context context, Uri uri, String selection) {
        // The cursor is closed by try-with-resources; a null selection counts every row.
        try (Cursor c = context.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void timetableShowsDayWeekMonthAndALessonWithItsRoom() {
        MainActivity main = loginAnna();
        StudentTimetableActivity screen = open(main, R.id.buttonTimetable);
        ListView list = (ListView) screen.findViewById(R.id.timetableListView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        String today = text(screen, R.id.currentPeriod);
        // The first seven characters of the day label, yyyy-MM, are what the month view shows as
        // its period.
        String month = today.substring(0, 7);
        screen.findViewById(R.id.monthView).performClick();
        assertEquals(month, text(screen, R.id.currentPeriod));
        // A month with lessons every day holds more than 50 rows once the header and lesson rows
        // are counted together.
        waitFor(() -> list.getAdapter().getCount() > 50);
        screen.findViewById(R.id.nextButton).performClick();
        // yyyy-MM labels sort the same as strings and as dates, so the next month compares
        // greater.
        assertTrue(text(screen, R.id.currentPeriod).compareTo(month) > 0);
        screen.findViewById(R.id.prevButton).performClick();
        assertEquals(month, text(screen, R.id.currentPeriod));
        // Anna's group has one or two lessons every day of the week: 8 lessons on 7 dates.
        tapAndWait(screen, R.id.weekView, list, 15);
        screen.findViewById(R.id.todayButton).performClick();
        assertEquals(today, text(screen, R.id.currentPeriod));
        waitForReply(screen);
        // Row 0 is the day's date header, so row 1 is the first lesson.
        View lesson = row(list, 1);
        shadowOf(list).performItemClick(1);
        StudentTimetableDetailsActivity details = next(screen);
        assertEquals(text(lesson, R.id.courseNameTextView), text(details, R.id.textViewSubjectName));
        assertEquals(text(lesson, R.id.textViewRoom), text(details, R.id.textViewShotName));
        // The details screen's room name ends with the short room code that the list row shows.
        assertTrue(text(details, R.id.textViewRoomName).endsWith(text(lesson, R.id.textViewRoom)));

        // Offline (cache mode) the stored week is shown without asking the portal.
        Preferences.setCacheMode(true);
        StudentTimetableActivity offline = open(main, R.id.buttonTimetable);
        ListView offlineList = (ListView) offline.findViewById(R.id.timetableListView);
        offline.findViewById(R.id.weekView).performClick();
        // In cache mode the week comes from the store, so the count is checked at once without
        // waiting for a reply.
        assertEquals(15, offlineList.getAdapter().getCount());
    }

    @Test
    public void exportWritesTheStoredLessonsIntoTheChosenCalendar() {
        MainActivity main = loginAnna();
        StudentTimetableActivity timetable = open(main, R.id.buttonTimetable);
        tapAndWait(timetable, R.id.weekView, (ListView) timetable.findViewById(R.id.timetableListView), 15);
        // With no calendar on the device there is nothing to export into.
        assertFalse(open(timetable, R.id.exportButton).findViewById(R.id.doExportButton).isEnabled());
        deviceCalendar(main);
        // The export screen is opened again after the calendar exists, so that it lists the
        // calendar.
        ExportToCalendarActivity screen = open(timetable, R.id.exportButton);
        Spinner calendars = (Spinner) screen.findViewById(R.id.spinnerCalendars);
        assertEquals(1, calendars.getCount());
        assertEquals("Studia/anna@example.pl", text(calendars.getSelectedView(), R.id.spinnerText));
        // The 8 lessons counted here are those of the week just loaded, which the export then
        // writes.
        assertEquals("Liczba zajęć do eksportu: 8", text(screen, R.id.studentLessonsNumber));
        export(screen);
        assertEquals(8, count(main, EVENTS, "calendar_id = 1"));
        // The title has the form subject [form], and the location is the short room code. 5 400
        // 000 ms between end and start is a 90-minute lesson.
        assertEquals(1, count(main, EVENTS, "title = 'Bazy danych [Laboratorium]' AND eventLocation = 'B105' AND dtend - dtstart = 5400000"));
    }

    @Test
    public void gradesOfTheChosenTermAndTheDatesOfOne() {
        AssessmentsActivity screen = open(loginAnna(), R.id.buttonAssessment);
        Spinner terms = (Spinner) screen.findViewById(R.id.spinnerTerms);
        ListView list = (ListView) screen.findViewById(R.id.assessmentsListView);
        // The current term starts with two assessment rows.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The last term is the current one.
        assertEquals(1, terms.getSelectedItemPosition());
        assertEquals("Bazy danych", text(row(list, 1), R.id.courseNameTextView));
        terms.setSelection(0);
        // The earlier term has four rows, including one passed and one failed final result, each
        // with its own colour.
        waitFor(() -> list.getAdapter().getCount() == 4);
        TextView passed = (TextView) row(list, 2).findViewById(R.id.textViewFinalTermScore);
        TextView failed = (TextView) row(list, 3).findViewById(R.id.textViewFinalTermScore);
        assertEquals("zaliczone", passed.getText().toString());
        assertEquals(color(screen, R.color.green), passed.getCurrentTextColor());
        assertEquals("niezaliczone", failed.getText().toString());
        assertEquals(color(screen, R.color.red_text), failed.getCurrentTextColor());

        // Row 0 opens the details of that assessment, which list one line for each exam date.
        shadowOf(list).performItemClick(0);
        AssessmentDetailsActivity details = next(screen);
        assertEquals("Matematyka dyskretna", text(details, R.id.textViewSubjectTitle));
        LinearLayout dates = (LinearLayout) details.findViewById(R.id.listOfStudentsTermGrade);
        assertEquals(2, dates.getChildCount());
        assertEquals("Termin 1 2", text(dates.getChildAt(0), R.id.ProfileAttrName) + " " + text(dates.getChildAt(0), R.id.ProfAttrValue));
        // Grades keep the decimal comma, as in 3,5.
        assertEquals("Poprawa 3,5", text(dates.getChildAt(1), R.id.ProfileAttrName) + " " + text(dates.getChildAt(1), R.id.ProfAttrValue));
        // An update done elsewhere leaves the open grade as it is.
        new UpdateActivity(details).SendBroadcast(UpdateActivity.UpdateElements.ASSESSMENTS, "");
        // Idling the main looper delivers the broadcast before the count is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, dates.getChildCount());

        // The reply for the term picked before comes after another term was picked offline.
        AdapterView.OnItemSelectedListener pick = terms.getOnItemSelectedListener();
        // The item-selected listener is called directly, so the selection takes effect at once
        // instead of through the Spinner's deferred callback. The first call starts a portal
        // request for term 1.
        pick.onItemSelected(terms, null, 1, 1);
        Preferences.setCacheMode(true);
        // With cache mode on, term 0 is shown from the store while the term 1 reply is still
        // pending.
        pick.onItemSelected(terms, null, 0, 0);
        waitForReply(screen);
        assertEquals(4, list.getAdapter().getCount());
        // The four assessments of term 0 stay stored under term id 301.
        assertEquals(4, SQLUtils.getAllAssessments(screen, 301).size());
    }

    @Test
    public void gradesUnderTheFixedKeysAreStoredWithTheirAssessment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The JSON holds both a first-date grade and a retake under the keys termin_1 and poprawa.
        // The last term score comes out as the retake's value, 4.
        new Term(new JSONObject("{id: 399}"), 5001).registerAssessments(context, new JSONObject("{dane: [{ocena_id: 9099, przedmiot: 'Fizyka', termin_1: '2', poprawa: '4'}]}"));
        assertEquals("4", SQLUtils.getAssessmentByAssessmentId(context, 9099).getLastTermScore());
    }

    /** Answers yes to the copy question of the latest dialog and returns what the clipboard holds. */
    static String copied(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handling, so the clipboard holds the copied text before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void paymentsShowAccountsAndBalancesAndCopyNumbers() {
        MainActivity main = loginAnna();
        PaymentActivity screen = open(main, R.id.buttonPayments);
        waitFor(() -> text(screen, R.id.textViewBankName).length() > 0);
        assertEquals("Bank Polski S.A.", text(screen, R.id.textViewBankName));
        TextView balance = (TextView) screen.findViewById(R.id.textViewBalance);
        // A negative balance is written with a decimal comma and coloured red_text, while the
        // unsettled-payments line keeps the normal text colour.
        assertEquals("-120,00", balance.getText().toString());
        assertEquals(color(screen, R.color.red_text), balance.getCurrentTextColor());
        assertEquals(color(screen, R.color.normal_text_on_background_color), ((TextView) screen.findViewById(R.id.textViewUnsettledPayments)).getCurrentTextColor());
        // A long click asks whether to copy the number; copied answers yes and reads the
        // clipboard, where the number appears grouped by spaces.
        screen.findViewById(R.id.textViewAccountNumber).performLongClick();
        assertEquals("12 1020 4391 0000 6802 0012 3456", copied(screen));

        SubAccountList subAccounts = open(screen, R.id.subButtonPayments);
        ListView list = (ListView) subAccounts.findViewById(R.id.subAccountListView);
        assertEquals(2, list.getAdapter().getCount());
        // populateItems lays out the list's children, so getChildAt returns a real row that can
        // take a long click.
        shadowOf(list).populateItems();
        View second = list.getChildAt(1);
        assertEquals("Opłaty administracyjne", text(second, R.id.accountName));
        second.performLongClick();
        assertEquals("12 1020 4391 0000 6802 0012 3458", copied(subAccounts));

        // Without Wi-Fi, when it is required, cache mode shows the stored data.
        Preferences.setCacheMode(true);
        Preferences.setWiFiREstrictions(true);
        // With cache mode and the Wi-Fi restriction both on, the payments screen is filled from
        // stored data.
        assertEquals("Bank Polski S.A.", text(open(main, R.id.buttonPayments), R.id.textViewBankName));
    }

    @Test
    public void profileShowsPersonalDataAndAddress() throws Exception {
        MainActivity main = loginAnna();
        ProfileActivity screen = open(main, R.id.buttonProfile);
        ListView list = (ListView) screen.findViewById(R.id.listOfStudentsAttr);
        StringBuilder shown = new StringBuilder();
        // Each row becomes "name: value" on its own line. The e-mail value keeps a trailing space,
        // and an empty home phone shows as nothing after the colon.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.append(text(row(list, i), R.id.ProfileAttrName)).append(": ").append(text(row(list, i), R.id.ProfAttrValue)).append('\n');
        assertEquals("Imię i nazwisko: Anna Nowak\nNr albumu: 12345\nE-mail: anna.nowak@student.example.pl \n"
                + "Wydział: Wydział Informatyki Stosowanej\nKierunek: Informatyka\nTelefon domowy: \n"
                + "Telefon komórkowy: 600 100 200\nAdres: ul. Długa 5/3, 35-001 Rzeszów\n", shown.toString());

        // Not preformatted and without a flat number, the house number and the postal code stay apart.
        Globals.getStudentPersonalData().reFill(new JSONObject("{adres_do_korespondencji_format: '', adres_do_korespondencji: {nr_miesz: ''}}"));
        ListView again = (ListView) open(main, R.id.buttonProfile).findViewById(R.id.listOfStudentsAttr);
        // Row 7 is the address row, the eighth attribute, now shown as house number and postal
        // code with no flat number and no comma.
        assertEquals("ul. Długa 5 35-001 Rzeszów", text(row(again, 7), R.id.ProfAttrValue));
    }
}

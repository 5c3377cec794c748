/*
 * Robolectric tests of the teacher's screens after a teacher login, which waits until the bar
 * title shows the teacher's data. Rows are read by building them through the adapter, and taps
 * pass those built views to performItemClick. Tests cover the timetable and its periods, and
 * opening a class first as a room fetch and then from the store. They also cover term groups and
 * their grades, the profile, and the logout and close menu items. waitForDays checks a loaded
 * range by its date headers, and WeekFields of the default locale decides where each week starts.
 */
package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import pl.meldabex.wsiiz.data.entities.TeacherTerm;
import pl.meldabex.wsiiz.singletons.Preferences;

/** A teacher (jkowalski, Katedra Informatyki Stosowanej) on the screens of the teacher's home. */
public class TeacherScreensTest extends PortalTestBase {

    /** The teacher's home, once the teacher's own data has come (the bar shows the name). */
    static TeacherMainActivity teacherHome() {
        // Logging in with false is the teacher login, which returns the teacher's main screen.
        TeacherMainActivity home = login(false, "jkowalski", "jan2024");
        waitFor(() -> text(home.getSupportActionBar().getCustomView(), R.id.barTitle).length() > 0);
        return home;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of a view in row i of a list, as the list draws it. */
    static String row(ListView list, int i, int id) {
        return text(list.getAdapter().getView(i, null, list), id);
    }

    static void tap(ListView list, int i) {
        // The list is not laid out, so a freshly built row stands in for the clicked view; the
        // position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void timetableShowsTodaysClassesAndOpensAClassWithItsRoom() {
        TeacherMainActivity home = teacherHome();
        TeacherTimetableActivity screen = open(home, R.id.buttonTimetable);
        ListView list = (ListView) screen.findViewById(R.id.timetableListView);
        waitFor(() -> list.getAdapter().getCount() > 0);

        // LocalDate.now uses the default zone, and its ISO form matches the timetable's day label.
        String today = LocalDate.now().toString();
        assertEquals(today, text(screen, R.id.currentPeriod));
        assertEquals(today, row(list, 0, R.id.headerTextView));
        String subject = row(list, 1, R.id.courseNameTextView);
        String room = row(list, 1, R.id.textViewRoom);
        // Lesson times are shown as HH:mm - HH:mm.
        assertTrue(row(list, 1, R.id.textViewTime).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));

        // The room is not yet in the local store: it is fetched and its details are shown.
        tap(list, 1);
        RoomDetailsActivity roomScreen = next(screen);
        assertEquals(room, text(roomScreen, R.id.textViewShotName));
        assertTrue(text(roomScreen, R.id.textViewRoomName).endsWith(room));

        // Now it is stored, and the class opens with it.
        tap(list, 1);
        TeacherTimetableDetailsActivity details = next(screen);
        assertEquals(subject, text(details, R.id.textViewSubjectName));
        // The group is the text of the row's teacherTextView, which the details screen shows as
        // its group.
        assertEquals(row(list, 1, R.id.teacherTextView), text(details, R.id.textViewGroup));
        assertTrue(text(details, R.id.textViewDate).startsWith(today + " "));
        assertEquals(room, text(details, R.id.textViewShotName));
        assertEquals(text(roomScreen, R.id.textViewBuildingName), text(details, R.id.textViewBuildingName));
    }

    @Test
    public void groupsOfTheChosenTermOpenTheGroupsGrades() {
        TeacherMainActivity home = teacherHome();
        TeacherAssessmentsActivity screen = open(home, R.id.buttonAssessements);
        Spinner terms = (Spinner) screen.findViewById(R.id.spinnerTerms);
        ListView list = (ListView) screen.findViewById(R.id.assessmentsListView);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // The terms in the server's order, the last (current) one chosen.
        assertEquals(2, terms.getAdapter().getCount());
        assertEquals("2025 - letni", text(terms.getAdapter().getView(0, null, terms), R.id.spinnerText));
        assertEquals(1, terms.getSelectedItemPosition());
        assertEquals("Programowanie obiektowe", row(list, 0, R.id.TextViewSubject));
        assertEquals("Bazy danych", row(list, 1, R.id.TextViewSubject));

        // The summer term of 2025 has its own group.
        terms.setSelection(0);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Podstawy programowania", row(list, 0, R.id.TextViewSubject));
        // The form of classes is shown inside square brackets.
        assertEquals("[Ćwiczenia]", row(list, 0, R.id.TextViewForm));
        assertEquals("INF-1A", row(list, 0, R.id.TextViewGroup));

        tap(list, 0);
        TeacherGroupAssessmentsActivity group = next(screen);
        ListView students = (ListView) group.findViewById(R.id.assessmentsListView);
        waitFor(() -> students.getAdapter().getCount() > 0);
        assertEquals("Anna Nowak", row(students, 0, R.id.TextViewSubject));
    }

    @Test
    public void offlineATermWithNoStoredGroupsShowsNone() {
        TeacherAssessmentsActivity screen = open(teacherHome(), R.id.buttonAssessements);
        ListView list = (ListView) screen.findViewById(R.id.assessmentsListView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        Preferences.setCacheMode(true);
        ((Spinner) screen.findViewById(R.id.spinnerTerms)).setSelection(0);
        // Idling delivers the Spinner's deferred selection. The chosen term's groups were never
        // stored, so in cache mode the list ends up empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void groupGradesShowEachStudentsPointsAndEveryExamDate() {
        TeacherMainActivity home = teacherHome();
        TeacherAssessmentsActivity screen = open(home, R.id.buttonAssessements);
        ListView list = (ListView) screen.findViewById(R.id.assessmentsListView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        tap(list, 1);
        TeacherGroupAssessmentsActivity group = next(screen);
        ListView students = (ListView) group.findViewById(R.id.assessmentsListView);
        waitFor(() -> students.getAdapter().getCount() == 2);

        View second = students.getAdapter().getView(1, null, students);
        // The first column is the student's number within the group, starting at 1.
        assertEquals("2", text(second, R.id.TextViewTeacherAssessementLp));
        assertEquals("Łukasz Wiśniewski", text(second, R.id.TextViewSubject));
        // The album number is shown in brackets, and the points are shown as a whole number.
        assertEquals("[23456]", text(second, R.id.TextViewForm));
        assertEquals("62", text(second, R.id.TextViewPoints));
        ViewGroup grades = (ViewGroup) second.findViewById(R.id.listOfStudentsTermGradeTeacherGroup);
        // There is one line for each exam date, in the form "label: grade", with the decimal comma
        // kept.
        assertEquals(2, grades.getChildCount());
        assertEquals("Termin 1: 2", ((TextView) grades.getChildAt(0)).getText().toString());
        assertEquals("Poprawa: 3,5", ((TextView) grades.getChildAt(1)).getText().toString());
    }

    @Test
    public void profileShowsTheTeachersData() {
        TeacherMainActivity home = teacherHome();
        TeacherProfileActivity screen = open(home, R.id.buttonProfile);
        ListView list = (ListView) screen.findViewById(R.id.listOfTeachersAttr);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(row(list, i, R.id.ProfileAttrName) + ": " + row(list, i, R.id.ProfAttrValue));
        // The profile shows exactly these six attributes, in this order.
        assertEquals(Arrays.asList(
                "Imię i nazwisko: dr inż. Jan Kowalski",
                "Katedra / instytut: Katedra Informatyki Stosowanej",
                "E-mail: jan.kowalski@uczelnia.example.pl",
                "Telefon służbowy: 17 866 11 01",
                "Telefon komórkowy: 603 123 456",
                "Adres: ul. Sucharskiego 2, 35-225 Rzeszów"), rows);
    }

    @Test
    public void logoutFromTheMenuReturnsToTheLoginScreen() {
        // A remembered login keeps the password in Preferences until logout.
        TeacherMainActivity home = rememberedLogin(false, "jkowalski", "jan2024");
        assertEquals("jan2024", Preferences.getPassword());

        Menu menu = new RoboMenu(home);
        // onCreatePanelMenu fills the menu the same way the options menu is built, so the items
        // can be read and selected.
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Wyloguj", menu.getItem(0).getTitle().toString());
        assertEquals("Zamknij", menu.getItem(1).getTitle().toString());
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
        assertTrue(home.isFinishing());
        // Logout clears the stored password and finishes the home screen.
        assertEquals("", Preferences.getPassword());
        // Logout first starts the teacher's home again, which then starts the login screen and
        // finishes itself.
        Activity back = next(home);
        assertEquals(TeacherMainActivity.class, back.getClass());
        LoginActivity login = next(back);
        assertTrue(back.isFinishing());
        // The login screen stays: nothing remembered to log in with again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals("", text(login, R.id.textViewPassword));
        assertFalse(((CheckBox) login.findViewById(R.id.checkboxRememberMe)).isChecked());
    }

    @Test
    public void closeFromAScreenAboveTheTeachersHomeClosesTheHome() {
        TeacherMainActivity home = teacherHome();
        TeacherProfileActivity profile = open(home, R.id.buttonProfile);
        Menu menu = new RoboMenu(profile);
        profile.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // The close item finishes this screen and starts the home with FLAG_ACTIVITY_CLEAR_TOP, so
        // the home already below it is reached.
        profile.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_close));
        assertTrue(profile.isFinishing());
        Intent intent = shadowOf(profile).peekNextStartedActivity();
        // The home below is the one the cleared stack reaches; it closes itself.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Activity reached = next(profile);
        assertEquals(TeacherMainActivity.class, reached.getClass());
        // The home that is reached finishes itself, which closes the app's stack.
        assertTrue(reached.isFinishing());
    }

    @Test
    public void termIdsKeepSummerAndWinterOfAYearApart() throws Exception {
        TeacherTerm summer = new TeacherTerm(new JSONObject("{letni:'1', rok_akademicki:'2025', nazwa_pory_roku:'letni'}"));
        TeacherTerm winter = new TeacherTerm(new JSONObject("{letni:'0', rok_akademicki:'2025', nazwa_pory_roku:'zimowy'}"));
        // A summer term's id is the year plus 0x8000, here 2025 + 32768 = 34793, while a winter
        // term's id is the year alone. The two terms of one year therefore never share an id.
        assertEquals(2025 + 0x8000, summer.getTermId());
        assertEquals(2025, winter.getTermId());
        // A flag that is not a number leaves the id as it was.
        summer.reFill(new JSONObject("{letni:'tak'}"));
        // A letni value that is not a number leaves the id unchanged.
        assertEquals(2025 + 0x8000, summer.getTermId());
    }

    /** Waits until the list holds the given period: a day header for each day from the first to the last. */
    static void waitForDays(ListView list, LocalDate first, LocalDate last) {
        // Header rows are the rows whose courseGroup is not visible. The range holds only if there
        // is one header for each day, inclusive, for example 6 + 1 = 7 headers for a week. The
        // first and last headers must also equal the ISO dates of the range's ends.
        waitFor(() -> {
            List<String> days = new ArrayList<String>();
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getView(i, null, list).findViewById(R.id.courseGroup).getVisibility() != View.VISIBLE)
                    days.add(row(list, i, R.id.headerTextView));
            return days.size() == last.toEpochDay() - first.toEpochDay() + 1
                    && days.get(0).equals(first.toString()) && days.get(days.size() - 1).equals(last.toString());
        });
    }

    @Test
    public void timetablePeriodsStepByDayWeekAndMonth() {
        TeacherMainActivity home = teacherHome();
        TeacherTimetableActivity screen = open(home, R.id.buttonTimetable);
        ListView list = (ListView) screen.findViewById(R.id.timetableListView);
        LocalDate today = LocalDate.now();
        waitForDays(list, today, today);

        // Previous in the day view steps back one day.
        screen.findViewById(R.id.prevButton).performClick();
        assertEquals(today.minusDays(1).toString(), text(screen, R.id.currentPeriod));
        waitForDays(list, today.minusDays(1), today.minusDays(1));

        screen.findViewById(R.id.weekView).performClick();
        // Weeks start on the default locale's first day, so the expected ranges follow the same
        // rule as the screen.
        WeekFields weeks = WeekFields.of(Locale.getDefault());
        // Setting dayOfWeek to 1 moves yesterday back to the first day of its week.
        LocalDate weekStart = today.minusDays(1).with(weeks.dayOfWeek(), 1);
        // The week label is the start and end dates joined by two spaces, a dash and two spaces.
        assertEquals(weekStart + "  -  " + weekStart.plusDays(6), text(screen, R.id.currentPeriod));
        waitForDays(list, weekStart, weekStart.plusDays(6));
        screen.findViewById(R.id.nextButton).performClick();
        assertEquals(weekStart.plusDays(7) + "  -  " + weekStart.plusDays(13), text(screen, R.id.currentPeriod));
        waitForDays(list, weekStart.plusDays(7), weekStart.plusDays(13));

        screen.findViewById(R.id.monthView).performClick();
        // The month view shows the month that holds the start of the week now shown.
        LocalDate month = weekStart.plusDays(7).withDayOfMonth(1);
        assertEquals(month.toString().substring(0, 7), text(screen, R.id.currentPeriod));
        waitForDays(list, month, month.plusMonths(1).minusDays(1));
        screen.findViewById(R.id.prevButton).performClick();
        assertEquals(month.minusMonths(1).toString().substring(0, 7), text(screen, R.id.currentPeriod));
        // The previous month's last day is the day before the shown month's first day.
        waitForDays(list, month.minusMonths(1), month.minusDays(1));

        // From a month, the week view shows the month's first week.
        screen.findViewById(R.id.weekView).performClick();
        // Week 1 of a month is the week that holds its first day, so this start can fall in the
        // month before. For example, in a Sunday-first locale, a month that begins on a Wednesday
        // has a first week starting on the Sunday before.
        LocalDate firstWeek = month.minusMonths(1).with(weeks.weekOfMonth(), 1).with(weeks.dayOfWeek(), 1);
        waitForDays(list, firstWeek, firstWeek.plusDays(6));

        // Today returns to the day view with today's date alone.
        screen.findViewById(R.id.todayButton).performClick();
        assertEquals(today.toString(), text(screen, R.id.currentPeriod));
        waitForDays(list, today, today);
    }
}

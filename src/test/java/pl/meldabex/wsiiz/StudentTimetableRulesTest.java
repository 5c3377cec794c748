/*
 * Tests of the rules behind the student timetable and its calendar export. timetableOn logs in and
 * builds the timetable directly with a START_DATE extra, as a notification would. tap clicks a
 * period button, waits for the reply and summarises the period label and the date headers of the
 * loaded rows, so one string checks both the range and how the view steps. tapLesson tells whether
 * the details screen opened at once or only after a room fetch. Cache mode is toggled to show
 * which rooms and lessons come from the store.
 */
package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.meldabex.wsiiz.StudentScreensTest.EVENTS;
import static pl.meldabex.wsiiz.StudentScreensTest.count;
import static pl.meldabex.wsiiz.StudentScreensTest.open;
import static pl.meldabex.wsiiz.StudentScreensTest.text;
import static pl.meldabex.wsiiz.StudentScreensTest.waitForReply;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.singletons.Preferences;

/** The rules under the timetable and the export: ranges of the views, rooms, repeated exports. */
public class StudentTimetableRulesTest extends PortalTestBase {

    /** Anna's timetable opened on the given day, as a timetable notification opens it. */
    static StudentTimetableActivity timetableOn(String day) {
        // The login comes first so that the session and store exist before the timetable is built
        // without going through the main screen.
        StudentScreensTest.loginAnna();
        // The start day is passed as a yyyy-MM-dd string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentTimetableActivity.class).putExtra("START_DATE", day);
        StudentTimetableActivity screen = Robolectric.buildActivity(StudentTimetableActivity.class, intent).setup().get();
        waitForReply(screen);
        return screen;
    }

    /** Taps the button; returns the period shown and the dates of the rows the portal sent. */
    static String tap(StudentTimetableActivity screen, int button) {
        screen.findViewById(button).performClick();
        waitForReply(screen);
        ListView list = (ListView) screen.findViewById(R.id.timetableListView);
        List<String> dates = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StudentTimetableActivity.StudentTimetablItem item = (StudentTimetableActivity.StudentTimetablItem) list.getAdapter().getItem(i);
            if (item.isHeader)
                dates.add(item.mHeader);
        }
        // The result reads "period | N dates first..last", counting only header items, since each
        // date with lessons gets one header.
        return text(screen, R.id.currentPeriod) + " | " + dates.size() + " dates " + dates.get(0) + ".." + dates.get(dates.size() - 1);
    }

    @Test
    public void viewsShowTheirWholeRangeAndStepByIt() {
        // Anna has lessons every day, so each shown date has a header row. Weeks start on Sunday
        // in the tests' locale (en-US).
        StudentTimetableActivity screen = timetableOn("2025-01-31");
        assertEquals("2025-01 | 31 dates 2025-01-01..2025-01-31", tap(screen, R.id.monthView));
        // Next in the month view steps a whole month, and a 28-day February lists exactly 28
        // dates.
        assertEquals("2025-02 | 28 dates 2025-02-01..2025-02-28", tap(screen, R.id.nextButton));
        // From a month, the week view shows the month's first week.
        assertEquals("2025-01-26  -  2025-02-01 | 7 dates 2025-01-26..2025-02-01", tap(screen, R.id.weekView));
        // Previous in the week view steps back seven days.
        assertEquals("2025-01-19  -  2025-01-25 | 7 dates 2025-01-19..2025-01-25", tap(screen, R.id.prevButton));
        // The day view, reached from a week, shows that week's first day.
        assertEquals("2025-01-19 | 1 dates 2025-01-19..2025-01-19", tap(screen, R.id.dayView));
        assertEquals("2025-01-18 | 1 dates 2025-01-18..2025-01-18", tap(screen, R.id.prevButton));
        assertEquals("2025-01 | 31 dates 2025-01-01..2025-01-31", tap(screen, R.id.monthView));
        assertEquals("2024-12 | 31 dates 2024-12-01..2024-12-31", tap(screen, R.id.prevButton));
        tap(screen, R.id.weekView);
        // Today from another view is the day view: today's date alone, without its date header.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertEquals(today + " | 1 dates " + today + ".." + today, tap(screen, R.id.todayButton));
        assertTrue(screen.findViewById(R.id.dayView).isSelected());
        ListView list = (ListView) screen.findViewById(R.id.timetableListView);
        // A single-day list hides the header of its first row.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.headerGroup).getVisibility());
    }

    /** Taps the lesson row; returns the details screen it opens at once, or null. */
    static StudentTimetableDetailsActivity tapLesson(StudentTimetableActivity screen, int position) {
        shadowOf((ListView) screen.findViewById(R.id.timetableListView)).performItemClick(position);
        // A peek returns null when nothing has started yet, so the caller can tell an immediate
        // open from one still waiting on a room fetch.
        return shadowOf(screen).peekNextStartedActivity() == null ? null : next(screen);
    }

    @Test
    public void aLessonsRoomIsTakenFromTheStoreOrFetchedOnce() {
        // Monday 2025-01-27: Programowanie obiektowe in A1 (room 1), then in B105 (room 3).
        StudentTimetableActivity screen = timetableOn("2025-01-27");
        // Room 1 is not yet in the store.
        assertNull(SQLUtils.getRoom(screen, 1));
        // Offline a room not stored cannot be shown.
        Preferences.setCacheMode(true);
        assertNull(tapLesson(screen, 1));

        Preferences.setCacheMode(false);
        // Online, the first tap starts nothing at once because the room is fetched first. next
        // then yields the details screen that is started once the fetch has been answered.
        assertNull(tapLesson(screen, 1));
        StudentTimetableDetailsActivity fetched = next(screen);
        assertEquals("Aula wykładowa A1", text(fetched, R.id.textViewRoomName));
        assertEquals("Budynek A", text(fetched, R.id.textViewBuildingName));
        // The fetch has stored the room, so later taps need no request.
        assertNotNull(SQLUtils.getRoom(screen, 1));

        // Now stored, it is shown at once, offline too; the other room still is not.
        Preferences.setCacheMode(true);
        StudentTimetableDetailsActivity stored = tapLesson(screen, 1);
        assertEquals("Aula wykładowa A1", text(stored, R.id.textViewRoomName));
        assertEquals("Programowanie obiektowe", text(stored, R.id.textViewSubjectName));
        assertEquals("27.01.2025 08:00 - 09:30", text(stored, R.id.textViewDate));
        // The second lesson's room was never fetched, so offline it still opens nothing.
        assertNull(tapLesson(screen, 2));
    }

    @Test
    public void aSecondExportUpdatesTheEventsOfTheFirst() {
        StudentTimetableActivity timetable = timetableOn("2025-01-27");
        StudentScreensTest.deviceCalendar(timetable);
        tap(timetable, R.id.weekView);
        ExportToCalendarActivity export = open(timetable, R.id.exportButton);
        StudentScreensTest.export(export);
        // The first export writes one event for each of the week's 8 lessons.
        assertEquals(8, count(timetable, EVENTS, null));
        // The user renames an event in the calendar; later the timetable is loaded again.
        ContentValues renamed = new ContentValues();
        renamed.put("title", "renamed");
        // Events whose title begins with the subject are renamed, as a user editing the calendar
        // would do.
        timetable.getContentResolver().update(EVENTS, renamed, "title LIKE 'Ekonomia%'", null);
        tap(timetable, R.id.weekView);

        ExportToCalendarActivity again = open(timetable, R.id.exportButton);
        // This click toggles the alert checkbox, so the second export writes its events with an
        // alarm.
        again.findViewById(R.id.checkboxAddAlert).performClick();
        StudentScreensTest.export(again);
        // All 8 events now have an alarm, and still only 8 exist. The second export updates the
        // first export's events instead of adding new ones, and restores the renamed titles.
        assertEquals(8, count(timetable, EVENTS, "hasAlarm = 1"));
        assertEquals(8, count(timetable, EVENTS, null));
        assertEquals(0, count(timetable, EVENTS, "title = 'renamed'"));
    }
}

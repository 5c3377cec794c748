/*
 * Robolectric UI tests of the search screen. Each test logs in, opens search from the main screen,
 * runs a query and reads the rows that the result list's adapter builds. The helpers chain
 * together: openSearch, then choose to pick the teacher or student kind, then search, then
 * timetableWeekOf, which opens a result's timetable and collects its week of subjects. Every step
 * that asks the backend ends in waitForBackend, which waits until the action bar's activity
 * indicator is GONE. Without that wait, adapters filled asynchronously could still show an earlier
 * state.
 */
package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics mode gives real bitmaps, so the photo check below can read an actual pixel
 * colour from the loaded drawable.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends PortalTestBase {

    /**
     * Clicking the main screen's search button starts the search screen, and next(main) hands back
     * that started screen as a SearchActivity.
     */
    static SearchActivity openSearch(Activity main) {
        main.findViewById(R.id.buttonSearch).performClick();
        return next(main);
    }

    static void waitForBackend(Activity screen) {
        // The indicator sits in the action bar's custom view, so the screen must be a BaseActivity
        // whose support action bar has been set up; any other Activity fails this cast.
        View indicator = ((BaseActivity) screen).getSupportActionBar().getCustomView().findViewById(R.id.activityIndicator);
        waitFor(() -> indicator.getVisibility() == View.GONE);
    }

    /** Types the text and searches with the search button, or with the keyboard's search action. */
    static ListView search(SearchActivity screen, String text, boolean keyboard) {
        EditText field = (EditText) screen.findViewById(R.id.searchText);
        field.setText(text);
        // The keyboard path fires the field's editor action with IME_ACTION_SEARCH, as the
        // keyboard's search key would; both paths are expected to run the same query.
        if (keyboard)
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        else
            screen.findViewById(R.id.searchButton).performClick();
        // Waiting before returning the list keeps the caller from reading the adapter while it
        // still holds the previous query's rows.
        waitForBackend(screen);
        return (ListView) screen.findViewById(R.id.searchListView);
    }

    /**
     * Child 0 of the radio group is the teacher kind, which a later test shows is checked at
     * start, and child 1 is the student kind. Clicking a radio button checks it and notifies the
     * group's listener.
     */
    static void choose(SearchActivity screen, boolean student) {
        ((RadioGroup) screen.findViewById(R.id.searchType)).getChildAt(student ? 1 : 0).performClick();
    }

    /** Taps a result and returns the subjects of the timetable that opens, over a whole week. */
    static List<String> timetableWeekOf(ListView results, int position) {
        // The list is not laid out, so the adapter builds a fresh row view for the click; the
        // position is passed as both position and id.
        results.performItemClick(results.getAdapter().getView(position, null, results), position, position);
        // The result list's context is the search screen, and that screen is the one that started
        // the timetable.
        Activity timetable = next((Activity) results.getContext());
        waitForBackend(timetable);
        // The first wait covers the timetable's initial load. Switching to the week view asks
        // again, so a second wait follows.
        timetable.findViewById(R.id.weekView).performClick();
        waitForBackend(timetable);
        ListView list = (ListView) timetable.findViewById(R.id.timetableListView);
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only lesson rows show courseGroup, while date header rows hide it, so only subjects
            // are collected. A subject held twice in the week is added twice.
            if (row.findViewById(R.id.courseGroup).getVisibility() == View.VISIBLE)
                subjects.add(NewsTest.row(list, i, R.id.courseNameTextView));
        }
        // Sorting makes the result independent of which day each lesson falls on, so the
        // assertions can use alphabetical lists.
        Collections.sort(subjects);
        return subjects;
    }

    @Test
    public void searchListsPeopleAndOpensTheirTimetables() {
        // Logging in with false is the teacher login, which lands on the teacher's main screen;
        // the search kind starts at teachers.
        SearchActivity screen = openSearch(login(false, "jkowalski", "jan2024"));
        // The query is only the start of a surname, with a Polish letter, and exactly one teacher
        // matches it.
        ListView results = search(screen, "zieliń", false);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("prof. dr hab. Małgorzata Zielińska", NewsTest.row(results, 0, R.id.searchFirstLine));
        assertEquals(Arrays.asList("Ekonomia", "Mikroekonomia", "Podstawy zarządzania"), timetableWeekOf(results, 0));

        // Switching to the student kind before searching again makes the next query look among
        // students.
        choose(screen, true);
        results = search(screen, "wiśniew", false);
        assertEquals(2, results.getAdapter().getCount());
        // The second row is built once and kept, because its photo is filled in after the row is
        // created.
        View row = results.getAdapter().getView(1, null, results);
        assertEquals("Łukasz Wiśniewski (23456)", NewsTest.row(results, 1, R.id.searchFirstLine));
        // The row's ImageView is polled below until its drawable turns from the placeholder into
        // the loaded photo.
        ImageView photo = (ImageView) row.findViewById(R.id.imageViewIcon);
        // the stand-in's photo is plain grey; the placeholder is transparent
        waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0) == 0xff9e9e9e);
        // The two identical entries show that a subject with two lessons in the week is listed
        // twice.
        assertEquals(Arrays.asList("Mikroekonomia", "Podstawy zarządzania", "Technologie informacyjne", "Technologie informacyjne"),
                timetableWeekOf(results, 1));
    }

    @Test
    public void voiceSearchSearchesTheSpokenWords() {
        // Logging in with true is the student login.
        MainActivity main = login(true, "12345", "anna123");
        // The registered ResolveInfo makes the package manager report an activity for
        // ACTION_RECOGNIZE_SPEECH. It is added before the search screen opens, and without it the
        // mic button is disabled, as the next test shows.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "com.example.speech.Recognizer";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        SearchActivity screen = openSearch(main);

        screen.findViewById(R.id.voiceButton).performClick();
        // Robolectric only records the started-for-result intent; no recognizer actually runs.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The reply holds two candidates, and the screen is expected to take the first one.
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("Kowalski", "kowal")));
        // receiveResult delivers RESULT_OK and the spoken words to the screen's onActivityResult
        // for the recorded request.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, spoken);

        assertEquals("Kowalski", ((EditText) screen.findViewById(R.id.searchText)).getText().toString());
        screen.findViewById(R.id.searchButton).performClick();
        waitForBackend(screen);
        ListView results = (ListView) screen.findViewById(R.id.searchListView);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("dr inż. Jan Kowalski", NewsTest.row(results, 0, R.id.searchFirstLine));
    }

    @Test
    public void withoutSpeechRecognizerTheMicIsDisabled() {
        // No recognizer is registered here, so the search screen finds none and disables its voice
        // button.
        assertFalse(openSearch(login(true, "12345", "anna123")).findViewById(R.id.voiceButton).isEnabled());
    }

    @Test
    public void theChosenKindDecidesWhoIsSearched() {
        SearchActivity screen = openSearch(login(true, "12345", "anna123"));
        // The teacher kind, child 0, is checked when the screen opens.
        assertTrue(((RadioButton) ((RadioGroup) screen.findViewById(R.id.searchType)).getChildAt(0)).isChecked());
        // Searching for a student's surname among teachers finds nothing, and the no-data text
        // appears instead of rows.
        ListView results = search(screen, "nowak", true);
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewNoData).getVisibility());

        choose(screen, true);
        assertFalse(((RadioButton) ((RadioGroup) screen.findViewById(R.id.searchType)).getChildAt(0)).isChecked());
        results = search(screen, "nowak", true);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Anna Nowak (12345)", NewsTest.row(results, 0, R.id.searchFirstLine));
        assertEquals(View.GONE, screen.findViewById(R.id.textViewNoData).getVisibility());

        // Switching the kind empties the list at once, without a new search.
        choose(screen, false);
        assertEquals(0, results.getAdapter().getCount());

        // a teacher search answered after students were chosen shows nothing
        ((EditText) screen.findViewById(R.id.searchText)).setText("kowal");
        screen.findViewById(R.id.searchButton).performClick();
        // The kind switches to students while the teacher request is still pending, so its reply
        // arrives for a kind that is no longer chosen.
        choose(screen, true);
        waitForBackend(screen);
        assertEquals(0, results.getAdapter().getCount());
    }
}

/*
 * Checks the news list and details screens: the list's rows, a details screen's title, author,
 * date and HTML body, and hiding an item so that only the user who hid it stops seeing it, even
 * after a new process. openNews and hide are static and package visible so other tests can reuse
 * them. hide leaves it to the caller to pass the details screen's result back to the list.
 */
package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class NewsTest extends PortalTestBase {

    /** The text of a view in a list row, as the list draws it. */
    static String row(ListView list, int position, int viewId) {
        // Passing a null convertView makes the adapter build a fresh row, so the text comes from
        // the adapter's data rather than from a row on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** Opens the news list from a main screen and waits for the backend's news. */
    static ListView openNews(Activity main) {
        NewsListActivity news = open(main, R.id.buttonNews);
        View indicator = news.getSupportActionBar().getCustomView().findViewById(R.id.activityIndicator);
        // The action bar's activity indicator goes GONE when the news request ends. Waiting on it
        // instead of a row count lets the wait end for a list of any length.
        waitFor(() -> indicator.getVisibility() == View.GONE);
        return (ListView) news.findViewById(R.id.newsListView);
    }

    /** Opens the news at the position and hides it; returns once the details screen closed. */
    static NewsDetailsActivity hide(ListView list, int position) {
        // A freshly built row view is passed as the clicked view, and the position is also used as
        // the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The list's context is the NewsListActivity, which is the activity that starts the
        // details screen.
        NewsDetailsActivity details = next((Activity) list.getContext());
        details.findViewById(R.id.buttonHide).performClick();
        // Hiding finishes the details screen. The list changes only once its result is delivered,
        // which this helper does not do.
        waitFor(details::isFinishing);
        return details;
    }

    @Test
    public void newsOpensDetailsAndHideTakesItOffTheList() {
        MainActivity main = login(true, "12345", "anna123");
        ListView list = openNews(main);
        NewsListActivity news = (NewsListActivity) list.getContext();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Zajęcia odwołane", row(list, 0, R.id.informationsTitle));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        NewsDetailsActivity details = next(news);
        assertEquals("Zajęcia odwołane", ((TextView) details.findViewById(R.id.newsTitle)).getText().toString());
        assertEquals("prof. dr hab. Małgorzata Zielińska", ((TextView) details.findViewById(R.id.authorName)).getText().toString());
        assertEquals("2026-12-01", ((TextView) details.findViewById(R.id.newsDate)).getText().toString());
        assertTrue(shadowOf((android.webkit.WebView) details.findViewById(R.id.detailsWebView))
                .getLastLoadDataWithBaseURL().data.contains("<b>nie odbędzie się</b>"));

        details.findViewById(R.id.buttonHide).performClick();
        waitFor(details::isFinishing);
        // Robolectric does not deliver activity results by itself, so the test hands the details
        // screen's result code and intent to the list. The list then drops the hidden item, going
        // from three rows to two.
        shadowOf(news).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Zmiana godzin pracy dziekanatu", row(list, 0, R.id.informationsTitle));
    }

    @Test
    public void hiddenNewsStaysHiddenForThatUserOnly() throws Exception {
        TeacherMainActivity main = login(false, "jkowalski", "jan2024");
        ListView list = openNews(main);
        assertEquals("Zmiana godzin pracy dziekanatu", row(list, 1, R.id.informationsTitle));
        // The list is not refreshed here. The check comes after the restart, which reads the
        // hidden state from storage.
        hide(list, 1);

        // Clearing the singletons means the second login cannot find the hidden item in memory.
        newProcess();
        list = openNews(login(false, "jkowalski", "jan2024"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Zajęcia odwołane", row(list, 0, R.id.informationsTitle));
        assertEquals("Stypendia rektora – nabór wniosków", row(list, 1, R.id.informationsTitle));

        newProcess();
        // A different user, a student, still sees all three items.
        list = openNews(login(true, "34567", "zofia789"));
        assertEquals(3, list.getAdapter().getCount());
    }
}

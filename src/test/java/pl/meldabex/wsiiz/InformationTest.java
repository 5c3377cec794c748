package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class InformationTest extends PortalTestBase {

    /** Opens the information list from a main screen and waits for the backend's entries. */
    static ListView openInformation(Activity main) {
        InformationsListActivity screen = open(main, R.id.buttonInformations);
        ListView list = (ListView) screen.findViewById(R.id.informationsListView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void informationListOpensDetailsWithTitleAndText() {
        ListView list = openInformation(login(false, "mzielinska", "malgosia99"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Akademiki", NewsTest.row(list, 0, R.id.searchFirstLine));
        assertEquals("Biblioteka uczelniana", NewsTest.row(list, 1, R.id.searchFirstLine));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        InformationDetailsActivity details = next((Activity) list.getContext());
        assertEquals("Biblioteka uczelniana", ((TextView) details.findViewById(R.id.informationsTitle)).getText().toString());
        assertTrue(shadowOf((WebView) details.findViewById(R.id.detailsWebView)).getLastLoadDataWithBaseURL().data
                .contains("<p>Czynna od poniedziałku do piątku, 8:00–20:00, w budynku A.</p>"));
    }

    @Test
    public void demoModeReachesInformationWithoutSigningIn() {
        LoginActivity login = typeLogin(true, "", "");
        MainActivity main = open(login, R.id.buttonDemo);
        ListView list = openInformation(main);
        assertEquals("Akademiki", NewsTest.row(list, 0, R.id.searchFirstLine));
    }
}

/*
 * Checks the information screens: the list loaded for a teacher login and its details screen, the
 * list reloading from the local store on resume, the decoding of an entry's image from a JSON
 * array of byte values, and access from demo mode without credentials.
 */
package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.meldabex.wsiiz.data.entities.Information;
import pl.meldabex.wsiiz.singletons.Globals;

public class InformationTest extends PortalTestBase {

    /** Opens the information list from a main screen and waits for the backend's entries. */
    static ListView openInformation(Activity main) {
        InformationsListActivity screen = open(main, R.id.buttonInformations);
        ListView list = (ListView) screen.findViewById(R.id.informationsListView);
        // Entries arrive asynchronously, so the list is polled until it has at least one row.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void informationListOpensDetailsWithTitleAndText() {
        ListView list = openInformation(login(false, "mzielinska", "malgosia99"));
        // The teacher account sees two information entries, in this order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Akademiki", NewsTest.row(list, 0, R.id.searchFirstLine));
        assertEquals("Biblioteka uczelniana", NewsTest.row(list, 1, R.id.searchFirstLine));

        // Position 1 with id 1 opens the second entry's details.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        InformationDetailsActivity details = next((Activity) list.getContext());
        assertEquals("Biblioteka uczelniana", ((TextView) details.findViewById(R.id.informationsTitle)).getText().toString());
        // The details text is loaded into the WebView as HTML and checked only for containment.
        assertTrue(shadowOf((WebView) details.findViewById(R.id.detailsWebView)).getLastLoadDataWithBaseURL().data
                .contains("<p>Czynna od poniedziałku do piątku, 8:00–20:00, w budynku A.</p>"));
    }

    @Test
    public void theListFollowsTheStoredEntriesWhenItReturns() {
        login(false, "mzielinska", "malgosia99");
        ActivityController<InformationsListActivity> screen = Robolectric.buildActivity(InformationsListActivity.class).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.informationsListView);
        waitFor(() -> list.getCount() == 2);
        // an update that found no information emptied the store while the list was away
        Globals.getSQLiteHandler(screen.get(), Information.class).delete(null, null);
        // Pause then resume makes the list read the store again, now empty, so it shows 0 rows.
        screen.pause().resume();
        assertEquals(0, list.getCount());
    }

    @Test
    public void informationImageBytesDecodeToItsPhoto() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONArray bytes = new JSONArray();
        for (byte b : png.toByteArray())
            bytes.put(b & 0xff);
        // The decoded bitmap keeps the 3-pixel width of the encoded PNG.
        assertEquals(3, new Information(new JSONObject().put("Obrazek", bytes)).getPhoto().getWidth());
    }

    @Test
    public void demoModeReachesInformationWithoutSigningIn() {
        // The login fields are left empty, since the demo button needs none.
        LoginActivity login = typeLogin(true, "", "");
        MainActivity main = open(login, R.id.buttonDemo);
        ListView list = openInformation(main);
        assertEquals("Akademiki", NewsTest.row(list, 0, R.id.searchFirstLine));
    }
}

/*
 * Drives the buildings list, room search, floor map and settings screens through a signed-in
 * student session, and checks what they show by reading views and by sampling pixels of the drawn
 * window. Each test starts with buildings(), which logs in and waits until the list holds two
 * rows. From there a test reaches further screens through search() or item clicks, and next()
 * starts whichever activity the previous one launched. The pixel checks rely on native graphics
 * and the fixed screen qualifiers on the class, because screen() draws the real decor view into a
 * bitmap.
 */
package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.views.MapView;

/**
 * Native mode makes View.draw produce real pixels, which floorColour and marker read. The fixed dp
 * size and density keep pixel amounts such as the 100 and 200 pixel drag the same on every run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MapsTest extends PortalTestBase {

    /** A phone with a multi-touch screen: the map zooms by pinching, without zoom buttons. */
    @Before
    public void multiTouch() {
        // JUnit runs PortalTestBase.newProcess before this method, because superclass @Before
        // methods run first. The feature is in place before any test opens a screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
    }

    /** Signs a student in and opens the buildings list as MainActivity's map button does. */
    private static BuildingsListActivity buildings() {
        // The map button is on MainActivity, which login returns for a student.
        MainActivity main = login(true, "12345", "anna123");
        BuildingsListActivity list = open(main, R.id.buttonMap);
        ListView rows = (ListView) list.findViewById(R.id.buildingsListView);
        // Buildings arrive from the backend on the main looper. Waiting for exactly two rows ties
        // every test here to the two buildings the portal serves.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        return list;
    }

    /** Types the text in the buildings list and presses search, as the room search is started. */
    private static SearchRoomActivity search(BuildingsListActivity list, String text) {
        ((AutoCompleteTextView) list.findViewById(R.id.searchText)).setText(text);
        // next() waits for the started intent and builds the activity with setup(), so the
        // returned search screen is already created and resumed.
        list.findViewById(R.id.searchButton).performClick();
        return next(list);
    }

    /**
     * A ClassCastException here means the id names a view that is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Draws the screen as it shows after the map's move animation. */
    private static Bitmap screen(MapActivity map) {
        View root = map.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so offsets from getLocationInWindow index it
        // directly.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing once, then advancing the main looper by one second, then drawing again leaves
        // the bitmap holding the frame after one simulated second, which is taken as the end of
        // the move animation.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour in the middle of the map view. */
    private static int floorColour(MapActivity map) {
        MapView view = (MapView) map.findViewById(R.id.mapView);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Masking with 0xffffff drops the alpha byte, so an opaque pixel compares equal to the
        // six-digit constants the tests assert.
        return screen(map).getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2) & 0xffffff;
    }

    /** The middle of the room marker, the red spot on the floor plan, within the map view. */
    private static float[] marker(MapActivity map) {
        MapView view = (MapView) map.findViewById(R.id.mapView);
        Bitmap shot = screen(map);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The sums are longs so a large view cannot overflow them. Coordinates are relative to the
        // map view because x and y start at 0 and only the lookup adds the window offset.
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < view.getHeight(); y++)
            for (int x = 0; x < view.getWidth(); x++)
                if ((shot.getPixel(at[0] + x, at[1] + y) & 0xffffff) == 0xD32F2F) {
                    sx += x;
                    sy += y;
                    n++;
                }
        // Without this check, n of 0 would turn both divisions into NaN.
        assertTrue("marker drawn", n > 0);
        // For example, three marker pixels at x 10, 11 and 12 give sx 33 and n 3, so the centre x
        // is 11.
        return new float[]{(float) sx / n, (float) sy / n};
    }

    @Test
    public void buildingsListShowsCampusesOpensWebAndMap() throws Exception {
        BuildingsListActivity list = buildings();
        ListView rows = (ListView) list.findViewById(R.id.buildingsListView);
        // A reply without the buildings array leaves the stored buildings listed.
        Field callback = BuildingsListActivity.class.getDeclaredField("buildingsCallback");
        Field id = BuildingsListActivity.class.getDeclaredField("mBuildingsRequestId");
        callback.setAccessible(true);
        id.setAccessible(true);
        ((Backend.Callback) callback.get(list)).run(id.getInt(list), new JSONObject());
        // Still two rows, because the reply has no buildings array.
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Budynek A", text(first, R.id.buildingName));
        assertEquals("Kampus Główny", text(first, R.id.campusName));
        assertEquals("Kampus Północny", text(rows.getAdapter().getView(1, null, rows), R.id.campusName));

        // The row's map_btn opens the building's web page through an ACTION_VIEW intent, not
        // MapActivity.
        first.findViewById(R.id.map_btn).performClick();
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://campus.example/budynki/a", web.getDataString());

        // Clicking the row itself opens MapActivity, whose floor spinner lists the first
        // building's two floors.
        shadowOf(rows).performItemClick(0);
        MapActivity map = next(list);
        Spinner floors = (Spinner) map.findViewById(R.id.spinnerFloor);
        assertEquals(2, floors.getAdapter().getCount());
        assertEquals(View.VISIBLE, map.findViewById(R.id.buttonBuildingURL).getVisibility());
    }

    @Test
    public void roomSearchListsSeveralAndOpensOneOnTheMap() {
        BuildingsListActivity list = buildings();
        SearchRoomActivity search = search(list, "b1");
        ListView rows = (ListView) search.findViewById(R.id.searchListView);
        // The query "b1" matches two rooms, B105 and B110, in that order.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("B105", text(row, R.id.searchFirstLine));
        assertEquals("Budynek B – Centrum Dydaktyczne", text(row, R.id.searchSecondLine));
        // Opening the second row shows B110 on floor 0 in the header.
        shadowOf(rows).performItemClick(1);
        MapActivity map = next(search);
        assertEquals("Budynek: B, Piętro: 0, Sala: B110", text(map.findViewById(R.id.header), R.id.pageTitle));

        // A205 is stored by its own search; found again by its full name from the portal, the map
        // still opens on the stored room.
        next(search(list, "A205"));
        map = next(search(list, "ćwiczeniowa"));
        assertEquals("Budynek: A, Piętro: 1, Sala: A205", text(map.findViewById(R.id.header), R.id.pageTitle));
    }

    @Test
    public void mapDrawsTheFloorAndItsMarkerOpensTheRoom() {
        BuildingsListActivity list = buildings();
        shadowOf((ListView) list.findViewById(R.id.buildingsListView)).performItemClick(0);
        MapActivity building = next(list);
        // Floor 0 of the first building fills the centre of the map with one colour, and floor 1
        // with another.
        assertEquals(0xBBDEFB, floorColour(building));
        ((Spinner) building.findViewById(R.id.spinnerFloor)).setSelection(1);
        // A Spinner hands its selection to its listener through a posted message, so the looper
        // must run before the colour can change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xC8E6C9, floorColour(building));

        MapActivity map = next(search(list, "B105"));
        MapView view = (MapView) map.findViewById(R.id.mapView);
        // The marker centre is in map-view coordinates, the same space as the MotionEvents sent to
        // the view.
        float[] at = marker(map);
        // A slow drag pans the map, and the marker with it.
        long time = SystemClock.uptimeMillis();
        // Ten moves 200 ms apart, each going 10 pixels left and 20 down, add up to 100 left and
        // 200 down over about two seconds. The slow pace makes this a pan rather than a fling, so
        // the marker should land exactly where the finger lifts.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200 * i, MotionEvent.ACTION_MOVE, at[0] - 10 * i, at[1] + 20 * i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 2100, MotionEvent.ACTION_UP, at[0] - 100, at[1] + 200, 0));
        float[] moved = marker(map);
        // The 2 pixel tolerance covers rounding in the centroid.
        assertEquals(at[0] - 100, moved[0], 2);
        assertEquals(at[1] + 200, moved[1], 2);

        time = SystemClock.uptimeMillis();
        // A 50 ms tap on the marker's new position opens the room. This shows that the hit test
        // follows the pan.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, moved[0], moved[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, moved[0], moved[1], 0));
        RoomDetailsActivity room = next(map);
        assertEquals("Laboratorium komputerowe B105", ((TextView) room.findViewById(R.id.textViewRoomName)).getText().toString());
    }

    @Test
    public void settingsFromRoomSearchChangeThePreferences() {
        BuildingsListActivity list = buildings();
        // Autoupdate is off before the search, so the settings screen starts with its button
        // unselected.
        Preferences.setAutoupdateStatus(false);
        SearchRoomActivity search = search(list, "A1");
        // The "A1" search shows a dialog, and its positive button opens SettingsActivity from the
        // search screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsActivity settings = next(search);
        assertFalse(settings.findViewById(R.id.autoupdateButton).isSelected());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.gameSettings).getVisibility());
        // Each click toggles one preference. Afterwards autoupdate and Wi-Fi restrictions read
        // true and game saving reads false.
        settings.findViewById(R.id.autoupdateButton).performClick();
        settings.findViewById(R.id.wifiRestrictionsButton).performClick();
        settings.findViewById(R.id.gamesSaveButton).performClick();
        assertTrue(Preferences.isAutoupdateOn());
        assertTrue(Preferences.getWiFiREstrictions());
        assertFalse(Preferences.getSavingGameStatus());
    }
}

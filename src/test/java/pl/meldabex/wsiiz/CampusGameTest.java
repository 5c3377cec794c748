/*
 * Drives the campus game through its screens after a student login: the game list, the start
 * stage, a NORMAL stage passed by scan and one passed by PIN, the end, and resuming or restarting
 * from the main screen's game button. Progress is checked through the stored unfinished game,
 * which GameQRCodeCaptureActivity saves on each pass. The last two tests write GameStage and Game
 * rows straight into the local store to check stage ordering and which games count as running.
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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.meldabex.wsiiz.data.entities.Game;
import pl.meldabex.wsiiz.data.entities.GameStage;
import pl.meldabex.wsiiz.data.entities.StudentGame;
import pl.meldabex.wsiiz.singletons.Globals;

public class CampusGameTest extends PortalTestBase {

    /**
     * This is the same pattern passStage writes into the record, so a stored time can be compared
     * as text.
     */
    private static final SimpleDateFormat MINUTES = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The list of games, opened by MainActivity's game button with no game to resume. */
    private static GameListActivity gameList(MainActivity main) {
        GameListActivity list = open(main, R.id.buttonGame);
        ListView rows = (ListView) list.findViewById(R.id.gameListView);
        // The games arrive asynchronously; without this wait, a click on row 0 would find an empty
        // list.
        waitFor(() -> rows.getAdapter().getCount() > 0);
        return list;
    }

    /** Starts the campus game from the list and passes its start stage. */
    private static GameQRCodeCaptureActivity pastStart(MainActivity main) {
        GameListActivity list = gameList(main);
        shadowOf((ListView) list.findViewById(R.id.gameListView)).performItemClick(0);
        GameStartActivity start = next(list);
        start.findViewById(R.id.buttonNext).performClick();
        // The stage after the start is a NORMAL one, so the screen started from the start stage is
        // a GameQRCodeCaptureActivity.
        return next(start);
    }

    /** The barcode-scanner app answers the stage screen's scan request. */
    private static void scan(GameQRCodeCaptureActivity stage, int resultCode, String code) {
        stage.findViewById(R.id.buttonScan).performClick();
        // The request is checked for the scan action before an answer carrying the given code is
        // delivered.
        Intent request = shadowOf(stage).getNextStartedActivityForResult().intent;
        assertEquals(GameQRCodeCaptureActivity.ACTION_SCAN, request.getAction());
        // receiveResult matches the request intent to its request code, so the answer reaches the
        // REQUEST_SCAN branch of onActivityResult.
        shadowOf(stage).receiveResult(request, resultCode, new Intent().putExtra("SCAN_RESULT", code));
    }

    private static StudentGame stored() {
        // This is null once no unfinished game is stored, as after the end screen or a restart.
        return StudentGame.getUnfinishedGame(app());
    }

    @Test
    public void gameListShowsCurrentGamesAndStartsAtTheFirstStage() {
        MainActivity main = login(true, "12345", "anna123");
        GameListActivity list = gameList(main);
        ListView rows = (ListView) list.findViewById(R.id.gameListView);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Podchody po kampusie", ((TextView) row.findViewById(R.id.gameTitle)).getText().toString());
        assertEquals("2020-01-01 - 2099-12-31", ((TextView) row.findViewById(R.id.gameDate)).getText().toString());

        shadowOf(rows).performItemClick(0);
        GameStartActivity start = next(list);
        assertEquals("Podchody po kampusie", text(start, R.id.pageTitle));
        assertEquals("Start przy wejściu do budynku A.", text(start, R.id.stageDesc));
    }

    @Test
    public void stagesPassByQrCodeAndPinUntilTheEnd() {
        GameQRCodeCaptureActivity stage = pastStart(login(true, "12345", "anna123"));
        // The start stage has id 11 and was recorded before the stage screen opened.
        assertEquals(11, stored().getLastGameStageId());
        assertEquals("Podchody po kampusie", text(stage, R.id.pageTitle));
        assertEquals("Idź do auli A1.", text(stage, R.id.stageDesc));

        // Taken before the scan; the check below accepts this minute or the next one, in case the
        // scan crosses a minute boundary.
        String before = MINUTES.format(new Date());
        scan(stage, Activity.RESULT_OK, "WSIIZ-GRA1-ETAP2");
        assertEquals(12, stored().getLastGameStageId());
        String at = stored().getDateOfLastActivity();
        assertTrue(at, at.equals(before) || at.equals(MINUTES.format(new Date())));
        GameQRCodeCaptureActivity third = next(stage);
        assertEquals("Znajdź laboratorium B105.", text(third, R.id.stageDesc));

        third.findViewById(R.id.buttonPIN).performClick();
        Intent askPin = shadowOf(third).getNextStartedActivityForResult().intent;
        // The third stage's PIN goes to the PIN screen as an extra, and typing that same value
        // makes the screen finish.
        assertEquals("3333", askPin.getStringExtra("PIN"));
        PINActivity pin = Robolectric.buildActivity(PINActivity.class, askPin).setup().get();
        ((EditText) pin.findViewById(R.id.pinInput)).setText("3333");
        pin.findViewById(R.id.buttonOK).performClick();
        assertTrue(pin.isFinishing());
        // No data is delivered, because the REQUEST_PIN branch looks only at the result code.
        shadowOf(third).receiveResult(askPin, shadowOf(pin).getResultCode(), null);
        // The stage after the third is neither START nor NORMAL, so passStage opened the end
        // screen.
        GameEndActivity end = next(third);
        assertEquals("Podchody po kampusie", text(end, R.id.pageTitle));

        end.findViewById(R.id.buttonNext).performClick();
        assertTrue(end.isFinishing());
        // The end screen's button clears the unfinished game, so nothing is left to resume.
        assertNull(stored());
    }

    @Test
    public void gameButtonResumesAtTheNextStageOrStartsANewGame() {
        MainActivity main = login(true, "12345", "anna123");
        pastStart(main);

        main.findViewById(R.id.buttonGame).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A stored unfinished game makes the game button ask whether to continue it.
        assertEquals(main.getString(R.string.LAST_GAME_EXIST), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameQRCodeCaptureActivity stage = next(main);
        // The positive answer resumes at the stage after the recorded start, not at the start
        // stage itself.
        assertEquals("Idź do auli A1.", text(stage, R.id.stageDesc));

        main.findViewById(R.id.buttonGame).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // This lets the work posted by the negative button finish before its result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GameListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The negative answer drops the stored game and opens the list for a new one.
        assertNull(stored());
    }

    @Test
    public void wrongOrNoCodeKeepsTheStage() {
        GameQRCodeCaptureActivity stage = pastStart(login(true, "12345", "anna123"));

        // A code other than the current stage's gives the wrong-code toast and keeps the screen
        // open.
        scan(stage, Activity.RESULT_OK, "WSIIZ-GRA1-ETAP3");
        assertEquals(stage.getString(R.string.GAME_WRONG_CODE), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        scan(stage, Activity.RESULT_CANCELED, null);
        // A cancelled result returns before any toast is shown.
        assertNull(ShadowToast.getLatestToast());

        stage.findViewById(R.id.buttonPIN).performClick();
        Intent askPin = shadowOf(stage).getNextStartedActivityForResult().intent;
        PINActivity pin = Robolectric.buildActivity(PINActivity.class, askPin).setup().get();
        ((EditText) pin.findViewById(R.id.pinInput)).setText("3333");
        pin.findViewById(R.id.buttonOK).performClick();
        // 3333 is the third stage's PIN, so on this stage the PIN screen stays open and shows
        // PIN_ERROR.
        assertFalse(pin.isFinishing());
        assertEquals(pin.getString(R.string.PIN_ERROR), ((EditText) pin.findViewById(R.id.pinInput)).getError().toString());

        List<String> opened = new ArrayList<String>();
        // Drains every started intent, newest first: the PIN screen, then the two scan requests,
        // and no screen for a next stage.
        for (Intent i; (i = shadowOf(stage).getNextStartedActivity()) != null; )
            opened.add(i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName());
        assertEquals(List.of(".PINActivity", GameQRCodeCaptureActivity.ACTION_SCAN, GameQRCodeCaptureActivity.ACTION_SCAN), opened);
        assertFalse(stage.isFinishing());
        assertEquals(11, stored().getLastGameStageId());

        // Without a barcode-scanner app the stage points to the PIN.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        stage.findViewById(R.id.buttonScan).performClick();
        assertEquals(stage.getString(R.string.GAME_NO_SCANNER), ShadowToast.getTextOfLatestToast());
    }

    private static GameStage stage(int id, int order, int type) {
        GameStage s = new GameStage();
        s.setStageId(id);
        s.setStageOrder(order);
        s.setGameId(9);
        try {
            // The stage type is written into its field by reflection, as an int.
            java.lang.reflect.Field f = GameStage.class.getDeclaredField("mStageType");
            f.setAccessible(true);
            f.setInt(s, type);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return s;
    }

    @Test
    public void stagesFollowTheirOrderNotTheirIds() {
        // Ids and orders are mismatched on purpose: id 92 has order 3, 93 has order 1 and 91 has
        // order 2.
        for (GameStage s : new GameStage[]{stage(92, 3, 1), stage(93, 1, 3), stage(91, 2, 2)})
            Globals.getSQLiteHandler(app(), GameStage.class).save(s);
        GameStage other = stage(95, 2, 2);
        // This stage has the same order as stage 91 but belongs to another game, so it must not
        // appear in game 9's sequence.
        other.setGameId(8);
        Globals.getSQLiteHandler(app(), GameStage.class).save(other);

        StudentGame game = new StudentGame();
        game.setGameId(9);
        List<Integer> seen = new ArrayList<Integer>();
        for (GameStage next = game.getNextGameStage(app()); next != null; next = game.getNextGameStage(app())) {
            seen.add(next.getStageId());
            // Advancing the in-memory record is enough, since nothing is saved. Trace: with no
            // stage recorded the loop gets 93 (order 1), then 91, then 92, then null.
            game.setLastGameStageId(next.getStageId());
        }
        assertEquals(List.of(93, 91, 92), seen);
    }

    @Test
    public void onlyGamesRunningNowAreListed() {
        long now = System.currentTimeMillis(), hour = 3600000L;
        // One-hour windows around now, written in the same minute pattern.
        String[][] games = {
                {"running", MINUTES.format(new Date(now - hour)), MINUTES.format(new Date(now + hour))},
                {"starts in an hour", MINUTES.format(new Date(now + hour)), MINUTES.format(new Date(now + 2 * hour))},
                {"ended an hour ago", MINUTES.format(new Date(now - 2 * hour)), MINUTES.format(new Date(now - hour))}};
        for (int i = 0; i < games.length; i++) {
            Game g = new Game();
            g.setGameId(i + 1);
            g.setName(games[i][0]);
            g.setDateFrom(games[i][1]);
            g.setDateTo(games[i][2]);
            Globals.getSQLiteHandler(app(), Game.class).save(g);
        }
        List<String> names = new ArrayList<String>();
        for (Game g : Game.getAllGames(app()))
            names.add(g.getName());
        // Games that start later or have already ended are left out.
        assertEquals(List.of("running"), names);
    }
}

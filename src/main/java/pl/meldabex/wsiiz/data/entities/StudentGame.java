/*
 * Maps one row of a student's game progress to a table whose columns come from the @Data-annotated
 * fields, and runs the queries built on that row. getGame loads the linked Game by GameId.
 * getNextGameStage finds the stage with the lowest StageOrder above that of the last stage
 * reached. The two static methods work on all rows: one marks every row finished, the other loads
 * the first row still unfinished. The Globals helpers supply all database access, and each query
 * names its table after the class's simple name.
 */
package pl.meldabex.wsiiz.data.entities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import pl.meldabex.wsiiz.data.Data;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.singletons.Globals;

/**
 * Class describing one game for student.
 */
public class StudentGame {
    @Data(name = "_id", autoIncrement = true, primaryKey = true)
    private int mId;

    @Data(name = "GameId")
    private int mGameId;

    @Data(name = "LastGameStageId")
    private int mLastGameStageId = 0;

    @Data(name ="StartDate")
        private  String mStartDate;

    @Data(name="DateOfLastActivity")
    private String mDateOfLastActivity;

    /**
     * Stored as the text "0" or "1" through setFinished rather than as a boolean.
     */
    @Data(name="Finished")
    private String mFinished;

    public int getId() {return mId;}
    public void setId(int id) {mId = id;}

    public int getGameId() {return mGameId;}
    public void setGameId (int id) {mGameId = id;}

    public int getLastGameStageId() {return mLastGameStageId;}
    public void setLastGameStageId (int id) {mLastGameStageId = id;}

    public String getStartDate() {return mStartDate;}
    public void setStartDate(String sd) {mStartDate = sd;}

    public String getDateOfLastActivity() {return  mDateOfLastActivity;}
    public void setDateOfLastActivity(String d) {mDateOfLastActivity = d;}

    /**
     * Any value other than "0" counts as finished; mFinished must be non-null before this is
     * called.
     */
    public boolean getFinished() {return !mFinished.equals("0");}
    public void setFinished(boolean f) {
        if (f) mFinished = "1";
        else mFinished = "0";
    }

    /**
     * Returns Game object for this StudentGame.
     * @param context
     * @return Game object for this StudentGame.
     */
    public Game getGame(Context context) {
        Game game = null;
        // The handler returns a list of rows matching the selection, and only the first one is
        // used.
        List<Object> games= Globals.getSQLiteHandler(context, Game.class).load("GameId = ?  ", new String[]{String.valueOf(mGameId)}, null, null, null);
        // The loop breaks after its first pass, so this keeps the first match, and game stays null
        // when the list is empty.
        for (int a = 0; a < games.size(); a++) {
            game = (Game) games.get(a);
            break;
        }
        return game;
    }
    /**
     * Returns GameStage that is first after GameStage with id=mLastGameStageId
     * @param context
     * @return Returns GameStage that is first after GameStage with id=mLastGameStageId
     */
    public GameStage getNextGameStage(Context context) {
        GameStage nextStage = null;

        SQLiteDatabase db = Globals.getSQLDatabase(context);
        // The current stage's StageOrder becomes the lower bound; when no stage is found, the
        // bound stays 0.
        GameStage currentGameStage = SQLUtils.getGameStage(null, mLastGameStageId);
        String query = "SELECT _id FROM " + GameStage.class.getSimpleName() + " WHERE GameId = ? AND StageOrder > ? ORDER BY StageOrder ASC ";
        int currentStageOrder = 0;
        if (currentGameStage != null) currentStageOrder = currentGameStage.getStageOrder();
        // Ascending order with only the first row read gives the nearest following stage: with
        // orders 1, 2, 3 and the last stage at order 2, the stage at order 3 is returned, and at
        // order 3 no row comes back.
        Cursor cur = db.rawQuery(query, new String[]{String.valueOf(mGameId), String.valueOf(currentStageOrder)});
        Integer pk = 0;
        if(cur.moveToNext()) {
            pk = cur.getInt(0);
        }
        cur.close();

        // pk stays 0 when the cursor was empty, so 0 means "no next stage" and the method returns
        // null.
        if (pk > 0) {
            nextStage = (GameStage) Globals.getSQLiteHandler(context, GameStage.class).load(pk);
        }

        return nextStage;
    }

    /**
     * Sets flag on each StudentGame object to be finished.
     * @param context
     */
    public static void finishedAllGames(Context context) {
        SQLiteDatabase db = Globals.getSQLDatabase(context);

        // The update has no WHERE clause, so it changes every StudentGame row.
        String query = "UPDATE  " + StudentGame.class.getSimpleName() + " SET Finished = 1 ";

        db.execSQL(query);
    }

    /**
     * Returns first unfinished game or null if there is not unfinished games.
     * @param context
     * @return  first unfinished game or null if there is not unfinished games.
     */
    public static StudentGame getUnfinishedGame(Context context) {
        StudentGame unfinishedGame = null;

        SQLiteDatabase db = Globals.getSQLDatabase(context);
        String query = "SELECT _id FROM " + StudentGame.class.getSimpleName() + " WHERE Finished = ? ";
        Cursor cur = db.rawQuery(query, new String[]{"0"});
        Integer pk = 0;
        // The query has no ORDER BY, so "first" is whichever unfinished row SQLite returns first.
        if(cur.moveToNext()) {
            pk = cur.getInt(0);
        }
        cur.close();

        // As in getNextGameStage, 0 marks that no row was found, and null is returned.
        if (pk > 0) {
            unfinishedGame = (StudentGame) Globals.getSQLiteHandler(context, StudentGame.class).load(pk);
        }

        return unfinishedGame;

    }
}

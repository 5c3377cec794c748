/*
 * Holds a game record parsed from a server JSON object, with fields tied to database columns
 * through @Data annotations. The start and end dates are stored as strings. getAllGames loads from
 * the database only the games whose date range includes the current time.
 */
package pl.meldabex.wsiiz.data.entities;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;
import pl.meldabex.wsiiz.singletons.Globals;

public class Game {
    @Data(name = "_id", primaryKey = true, autoIncrement = true)
    private int mId;


    @Data(name = "GameId")
    private int mGameId;

    @Data(name = "Name")
    private String mName;

    @Data(name = "DateFrom")
    private String mDateFrom;

    @Data(name = "DateTo")
    private String mDateTo;

    @Data(name = "Description")
    private String mDescription;



    public Game()
    {

    }

    public Game(JSONObject jObject)
    {
        reFill(jObject);
    }

    /**
     * A missing or null key leaves its field unchanged. If getInt or getString throws, the keys
     * after it are skipped and the values already set are kept.
     */
    public void reFill(JSONObject jObject)
    {

        try {
            if (!jObject.isNull("GraID"))
            {
                mGameId = jObject.getInt("GraID");
            }

            if (!jObject.isNull("Nazwa"))
            {
                mName = jObject.getString("Nazwa");
            }

            if (!jObject.isNull("DataOd"))
            {
                mDateFrom = jObject.getString("DataOd");
            }

            if (!jObject.isNull("DataDo"))
            {
                mDateTo = jObject.getString("DataDo");
            }

            if (!jObject.isNull("Opis"))
            {
                mDescription = jObject.getString("Opis");
            }

        } catch (JSONException e) {
            Log.e("wu", "parsing Game error");
            e.printStackTrace();
        }
    }
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getGameId() {
        return mGameId;
    }

    public void setGameId(int id) {
        mGameId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDateFrom() {
        return mDateFrom;
    }

    public void setDateFrom(String date) {
        mDateFrom = date;
    }

    public String getDateTo() {
        return mDateTo;
    }

    public void setDateTo(String date) {
        mDateTo = date;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Compares the stored DateFrom and DateTo strings as text against the current time formatted
     * "yyyy-MM-dd HH:mm". Text order matches time order only because this pattern is zero-padded
     * and puts the largest unit first, so the stored dates must use the same pattern. Both bounds
     * are inclusive, and both arguments format the same instant.
     */
    public static List<Game> getAllGames(Context context)
    {

        List<Game> games = new ArrayList<Game>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar cal = Calendar.getInstance();
        List<Object> entities = Globals.getSQLiteHandler(context, Game.class).load("DateFrom <= ?  AND DateTo >= ?", new String[] {dateFormat.format(cal.getTime()), dateFormat.format(cal.getTime())} , null, null, null);
        for(int i = 0; i<entities.size(); i++) {
            games.add((Game)entities.get(i));

        }
        return games;
    }

    /**
     * Copies the name, dates and description only. mGameId and mId keep this object's values.
     */
    public void copyFrom(Game game) {
        mName = game.getName();
        mDateFrom = game.getDateFrom();
        mDateTo = game.getDateTo();
        mDescription = game.getDescription();
    }
}

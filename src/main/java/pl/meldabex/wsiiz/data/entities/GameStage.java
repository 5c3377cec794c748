/*
 * Holds one stage of a game, parsed from a server JSON object, with fields tied to database
 * columns through @Data annotations. The owning game's id is passed in by the caller rather than
 * read from the JSON. The stage type is stored as a raw integer, and getStageType maps it to the
 * StageType enum when read.
 */
package pl.meldabex.wsiiz.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;

public class GameStage {
    @Data(name = "_id", primaryKey = true, autoIncrement = true)
    private int mId;

    @Data(name = "StageId")
    private int mStageId;

    @Data(name = "PIN")
    private String mPIN;

    @Data(name = "Description")
    private String mDescription;

    /**
     * Raw type code from "Typ"; it stays 0 when the key is missing.
     */
    @Data(name = "StageType")
    private int mStageType;

    @Data(name = "StageOrder")
    private int mStageOrder;

    @Data(name = "QRCode")
    private String mQRCode;

    @Data(name = "GameId")
    private int mGameId;


    public GameStage()
    {

    }

    public GameStage(JSONObject jObject, int gameId)
    {
        reFill(jObject, gameId);
    }

    /**
     * mGameId is assigned before any parsing, so it is set even if a later key fails. A missing or
     * null key leaves its field unchanged, and a throwing getter stops the keys after it.
     */
    public void reFill(JSONObject jObject, int gameId)
    {

        try {

            mGameId =gameId;

            if (!jObject.isNull("ID"))
            {
                mStageId = jObject.getInt("ID");
            }

            if (!jObject.isNull("PIN"))
            {
                mPIN = jObject.getString("PIN");
            }

            if (!jObject.isNull("Opis"))
            {
                mDescription = jObject.getString("Opis");
            }

            if (!jObject.isNull("Typ"))
            {
                mStageType = jObject.getInt("Typ");
            }

            if (!jObject.isNull("Lp"))
            {
                mStageOrder = jObject.getInt("Lp");
            }

            if (!jObject.isNull("QR"))
            {
                mQRCode = jObject.getString("QR");
            }


        } catch (JSONException e) {
            Log.e("wu", "parsing GameStage error");
            e.printStackTrace();
        }
    }
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getStageId() {
        return mStageId;
    }

    public void setStageId(int id) {
        mStageId = id;
    }

    public String getPIN() {
        return mPIN;
    }

    public void setPIN(String pin) {
        mPIN = pin;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Maps code 3 to START, 2 to NORMAL and 1 to END. Any other code returns UNKNOW, including 0
     * when "Typ" was never read.
     */
    public StageType getStageType() {

        if(mStageType == 3)
            return StageType.START;
        else
        if(mStageType == 2)
            return StageType.NORMAL;
        else
        if(mStageType == 1)
            return StageType.END;

        return StageType.UNKNOW;
    }

    public int getStageTypeAsInt() {
        return mStageType;
    }

    public int getStageOrder() {
        return mStageOrder;
    }

    public void setStageOrder(int order) {
        mStageOrder = order;
    }

    public String getQRCode() {
        return mQRCode;
    }

    public void setQRCode(String code) {
        mQRCode = code;
    }

    public int getGameId() {
        return mGameId;
    }

    public void setGameId(int id) {
        mGameId = id;
    }

    /**
     * Copies the raw type code, so an unmapped code such as 5 survives the copy unchanged rather
     * than becoming UNKNOW. mStageId, mGameId and mId keep this object's values.
     */
    public void copyFrom(GameStage stage) {
        mPIN = stage.getPIN();
        mDescription = stage.getDescription();
        mStageType = stage.getStageTypeAsInt();
        mStageOrder = stage.getStageOrder();
        mQRCode = stage.getQRCode();
    }

    public enum StageType {
        START,NORMAL,END,UNKNOW
    }
}

/*
 * Holds one building record parsed from a server JSON object, with fields tied to database columns
 * through @Data annotations. reFill copies each present, non-null key into its field. getFloors
 * loads this building's floors from the database through the SQLite handler in Globals. copyFrom
 * moves every field except the row id from another instance.
 */
package pl.meldabex.wsiiz.data.entities;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;
import pl.meldabex.wsiiz.singletons.Globals;

public class Building {
    @Data(name = "_id", primaryKey = true, autoIncrement = true)
    private int mId;


    @Data(name = "BuildingId")
    private int mBuildingId;

    @Data(name = "CampusId")
    private int mCampusId;

    @Data(name = "Name")
    private String mName;

    @Data(name = "CampusName")
    private String mCampusName;

    @Data(name = "ShortName")
    private String mShortName;

    @Data(name = "URLAddress")
    private String mURLAddress;


    public Building()
    {

    }

    public Building(JSONObject jObject)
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
            if (!jObject.isNull("id"))
            {
                mBuildingId = jObject.getInt("id");
            }

            if (!jObject.isNull("id_kampusu"))
            {
                mCampusId = jObject.getInt("id_kampusu");
            }

            if (!jObject.isNull("nazwa"))
            {
                mName = jObject.getString("nazwa");
            }

            if (!jObject.isNull("skrot"))
            {
                mShortName = jObject.getString("skrot");
            }

            if (!jObject.isNull("nazwa_kampusu"))
            {
                mCampusName = jObject.getString("nazwa_kampusu");
            }

            if (!jObject.isNull("adresURL"))
            {
                mURLAddress = jObject.getString("adresURL");
            }

        } catch (JSONException e) {
            Log.e("wu", "parsing Assessment error");
            e.printStackTrace();
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getBuildingId() {
        return mBuildingId;
    }

    public void setBuildingId(int id) {
        mBuildingId = id;
    }

    public int getCampusId() {
        return mCampusId;
    }

    public void setCampusId(int id) {
        mCampusId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getCampusName() {
        return mCampusName;
    }

    public void setCampusName(String name) {
        mCampusName = name;
    }

    public String getShortName() {
        return mShortName;
    }

    public void setShortName(String name) {
        mShortName = name;
    }

    /**
     * Copies every parsed field but not mId, so the target keeps its own database row id.
     */
    public void copyFrom(Building building) {
        mBuildingId = building.getBuildingId();;
        mCampusId = building.getCampusId();
        mName = building.getName();
        mCampusName = building.getCampusName();
        mShortName = building.getShortName();
        mURLAddress = building.getURLAddress();
    }

    /**
     * Filters on the floor's BuildingId column using this building's server id (mBuildingId), not
     * the row id mId. "Name" is passed as the last argument to load. Each loaded object is cast to
     * BuildingFloor in the order load returns them.
     */
    public List<BuildingFloor> getFloors(Context context) {
        List<BuildingFloor> floors = new ArrayList<BuildingFloor>();
        List<Object> entities = Globals.getSQLiteHandler(context, BuildingFloor.class).load("BuildingId = ?  ", new String[] {String.valueOf(mBuildingId)}, null, null, "Name");
        for(int i = 0; i<entities.size(); i++) {
            floors.add((BuildingFloor)entities.get(i));

        }
        return floors;
    }
    public String getURLAddress() {
        return mURLAddress;
    }

    public void setURLAddress(String url) {
        mURLAddress = url;
    }
}

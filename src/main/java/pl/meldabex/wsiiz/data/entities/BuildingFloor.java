/*
 * Holds one building floor parsed from a server JSON object, with fields tied to database columns
 * through @Data annotations. reFill copies each present, non-null key into its field. The map
 * dimensions are not stored here; they are looked up in Globals by floor id. copyFrom moves every
 * field except the row id from another instance.
 */
package pl.meldabex.wsiiz.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;
import pl.meldabex.wsiiz.singletons.Globals;

public class BuildingFloor {
    @Data(name = "_id", primaryKey = true, autoIncrement = true)
    private int mId;

    @Data(name = "FloorId")
    private int mFloorId;

    /**
     * Server id of the owning building; Building.getFloors queries this column.
     */
    @Data(name = "BuildingId")
    private int mBuildingId;

    @Data(name = "Name")
    private String mName;

    @Data(name = "FloorNumber")
    private int mFloorNumber;

    /**
     * Kept exactly as the string received under "Zdjecie".
     */
    @Data(name = "PhotoBytes")
    private String mPhotoBytes;

    @Data(name = "PhotoPath")
    private String mPhotoPath;


    public BuildingFloor()
    {

    }

    public BuildingFloor(JSONObject jObject)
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
            if (!jObject.isNull("IdPietro"))
            {
                mFloorId = jObject.getInt("IdPietro");
            }

            if (!jObject.isNull("IdBudynek"))
            {
                mBuildingId = jObject.getInt("IdBudynek");
            }

            if (!jObject.isNull("Nazwa"))
            {
                mName = jObject.getString("Nazwa");
            }

            if (!jObject.isNull("Numer"))
            {
                mFloorNumber = jObject.getInt("Numer");
            }

            if (!jObject.isNull("Zdjecie"))
            {
                mPhotoBytes = jObject.getString("Zdjecie");
            }

            if (!jObject.isNull("NazwaZdjecia"))
            {
                mPhotoPath = jObject.getString("NazwaZdjecia");
            }

        } catch (JSONException e) {
            Log.e("wu", "parsing BuildingFloor error");
            e.printStackTrace();
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getFloorId() {
        return mFloorId;
    }

    public void setFloorId(int id) {
        mFloorId = id;
    }

    public int getBuildingId() {
        return mBuildingId;
    }

    public void setBuildingId(int id) {
        mBuildingId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
    public int getFloorNumber() {
        return mFloorNumber;
    }

    public void setFloorNumber(int number) {
        mFloorNumber = number;
    }

    public String getPhotoBytes() {
        return mPhotoBytes;
    }

    public void setPhotoBytes(String bytes) {
        mPhotoBytes = bytes;
    }

    public String getPhotoPath() {
        return mPhotoPath;
    }

    public void setPhotoPath(String path) {
        mPhotoPath = path;
    }

    /**
     * Looks up the size by mFloorId, the server floor id, rather than by the row id. Each call
     * repeats the Globals lookup.
     */
    public int getMapWidth()
    {
        return  Globals.getMapSize(mFloorId).getWidth();
    }

    public int getMapHeight()
    {
        return Globals.getMapSize(mFloorId).getHeight();
    }

    /**
     * Copies every parsed field but not mId, so the target keeps its own database row id.
     */
    public void copyFrom(BuildingFloor buildingFloor) {
        mFloorId = buildingFloor.getFloorId();
        mBuildingId = buildingFloor.getBuildingId();;
        mName = buildingFloor.getName();
        mFloorNumber = buildingFloor.getFloorNumber();
        mPhotoBytes = buildingFloor.getPhotoBytes();
        mPhotoPath = buildingFloor.getPhotoPath();
    }

}

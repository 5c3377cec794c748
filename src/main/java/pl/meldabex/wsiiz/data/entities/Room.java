/*
 * Describes a room with its campus, building and floor ids and names, a photo name and a position
 * on the floor map. The values are read from a JSON object into @Data-marked fields, with mId as
 * the auto-incremented primary key. reFill sets only fields whose keys are present and non-null,
 * and copyFrom moves all of them but mId from another room. Positions are kept as percentages in
 * mLocationX and mLocationY and become map pixels only when read, using the map size
 * Globals.getMapSize gives for mFloorId.
 */
package pl.meldabex.wsiiz.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;
import pl.meldabex.wsiiz.singletons.Globals;

public class Room
{
	@Data(primaryKey = true, name = "_id", autoIncrement = true)
	private int mId;

	@Data(name = "RoomId")
	private int mRoomId;

	@Data(name = "CampusId")
	private int mCampusId;

	@Data(name = "BuildingId")
	private int mBuildingId;

	@Data(name = "FloorId")
	private int mFloorId;

	@Data(name = "FloorNumber")
	private int mFloorNumber;

	@Data(name = "RoomName")
	private String mRoomName;

	@Data(name = "RoomShortName")
	private String mRoomShortName;

	@Data(name = "BuildingName")
	private String mBuildingName;

	@Data(name = "BuildingShortName")
	private String mBuildingShortName;

	@Data(name = "CampusName")
	private String mCampusName;

	@Data(name = "PhotoPath")
	private String mPhotoPath;

	/**
	 * Public so copyFrom can copy the raw percentage; getLocationX returns the scaled pixel value
	 * instead.
	 */
	@Data(name = "LocationX")
	public int mLocationX;

	@Data(name = "LocationY")
	public int mLocationY;

	private String mIco = "room";

	public Room()
	{

	}

	public Room(JSONObject jObject)
	{
		reFill(jObject);
	}

	public void reFill(JSONObject jObject)
	{
		// A value getInt cannot read as a number throws JSONException and ends filling at that
		// key. Fields read before it keep their new values, and the rest keep their old ones.
		try
		{
			if (!jObject.isNull("SalaID"))
			{
				mRoomId = jObject.getInt("SalaID");
			}
			if (!jObject.isNull("IdKampusu"))
			{
				mCampusId = jObject.getInt("IdKampusu");
			}
			if (!jObject.isNull("BudynekID"))
			{
				mBuildingId = jObject.getInt("BudynekID");
			}
			if (!jObject.isNull("PietroID"))
			{
				mFloorId = jObject.getInt("PietroID");
			}
			if (!jObject.isNull("NumerPietra"))
			{
				mFloorNumber = jObject.getInt("NumerPietra");
			}
			if (!jObject.isNull("NazwaSali"))
			{
				mRoomName = jObject.getString("NazwaSali");
			}
			if (!jObject.isNull("SkrotSali"))
			{
				mRoomShortName = jObject.getString("SkrotSali");
			}
			if (!jObject.isNull("NazwaBudynku"))
			{
				mBuildingName = jObject.getString("NazwaBudynku");
			}
			if (!jObject.isNull("SkrotBudynku"))
			{
				mBuildingShortName = jObject.getString("SkrotBudynku");
			}
			if (!jObject.isNull("NazwaKampusu"))
			{
				mCampusName = jObject.getString("NazwaKampusu");
			}
			if (!jObject.isNull("NazwaZdjecia"))
			{
				mPhotoPath = jObject.getString("NazwaZdjecia");
			}
			if (!jObject.isNull("PolozenieX"))
			{
				mLocationX = jObject.getInt("PolozenieX");
			}
			if (!jObject.isNull("PolozenieY"))
			{
				mLocationY = jObject.getInt("PolozenieY");
			}
		}
		catch (JSONException e)
		{
			Log.e("wu", "parsing Room error");
			e.printStackTrace();
		}
	}

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public int getRoomId()
	{
		return mRoomId;
	}

	public void setRoomId(int roomId)
	{
		mRoomId = roomId;
	}

	public int getCampusId()
	{
		return mCampusId;
	}

	public void setCampusId(int campusId)
	{
		mCampusId = campusId;
	}

	public int getBuildingId()
	{
		return mBuildingId;
	}

	public void setBuildingId(int buildingId)
	{
		mBuildingId = buildingId;
	}

	public int getFloorId()
	{
		return mFloorId;
	}

	public void setFloorId(int floorId)
	{
		mFloorId = floorId;
	}

	public int getFloorNumber()
	{
		return mFloorNumber;
	}

	public void setFloorNumber(int floorNumber)
	{
		mFloorNumber = floorNumber;
	}

	public String getRoomName()
	{
		return mRoomName;
	}

	public void setRoomName(String roomName)
	{
		mRoomName = roomName;
	}

	public String getBuildingName()
	{
		return mBuildingName;
	}

	public void setBuildingName(String buildingName)
	{
		mBuildingName = buildingName;
	}

	public String getRoomShortName()
	{
		return mRoomShortName;
	}

	public void setRoomShortName(String roomShortName)
	{
		mRoomShortName = roomShortName;
	}

	public String getBuildingShortName()
	{
		return mBuildingShortName;
	}

	public void setBuildingShortName(String buildingShortName)
	{
		mBuildingShortName = buildingShortName;
	}

	public String getCampusName()
	{
		return mCampusName;
	}

	public void setCampusName(String campusName)
	{
		mCampusName = campusName;
	}

	public String getPhotoPath()
	{
		return mPhotoPath;
	}

	public void setPhotoPath(String photoPath)
	{
		mPhotoPath = photoPath;
	}

	// Stored location is a percentage of the floor map size
	public int getLocationX()
	{
		// Example: mLocationX 25 on a floor map 800 wide gives 800 * 0.25 = 200. The cast
		// truncates, so 25 on a map 801 wide gives 200 from 200.25. mFloorId must already be set,
		// since it picks the map.
		return (int) (Globals.getMapSize(mFloorId).getWidth() * (mLocationX / 100.0f));
	}

	/**
	 * Takes the raw percentage, not pixels, so passing back a getLocationX result does not
	 * round-trip.
	 */
	public void setLocationX(int locationX)
	{
		mLocationX = locationX;
	}

	public int getLocationY()
	{
		// Same scaling as getLocationX, against the height of the map for mFloorId.
		return (int) (Globals.getMapSize(mFloorId).getHeight() * (mLocationY / 100.0f));
	}

	public void setLocationY(int locationY)
	{
		mLocationY = locationY;
	}

	public String getIco()
	{
		return mIco;
	}

	public void copyFrom(Room that)
	{
		mRoomId = that.getRoomId();
		mCampusId = that.getCampusId();
		mBuildingId = that.getBuildingId();
		mFloorId = that.getFloorId();
		mFloorNumber = that.getFloorNumber();
		mRoomName = that.getRoomName();
		mRoomShortName = that.getRoomShortName();
		mBuildingName = that.getBuildingName();
		mBuildingShortName = that.getBuildingShortName();
		mCampusName = that.getCampusName();
		mPhotoPath = that.getPhotoPath();
		// Read directly because the getters return scaled pixels, which would otherwise be stored
		// in place of the percentage.
		mLocationX = that.mLocationX;
		mLocationY = that.mLocationY;
	}

}

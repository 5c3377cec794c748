/*
 * Represents one class entry from a student's timetable, filled from a JSON object plus the field
 * of study and login given by the caller. reFill copies the JSON values into the column fields,
 * keeps the raw date, and rewrites a dotted date into year-month-day order. registerInDatabase
 * stores the entry so that each TimetableId keeps a single row, and it carries over the calendar
 * event id of any row it replaces.
 */
package pl.meldabex.wsiiz.data.entities;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;
import pl.meldabex.wsiiz.singletons.Globals;

public class StudentTimetable {
    @Data(name = "_id", autoIncrement = true, primaryKey = true)
    private int mId;
    public int getId() {
        return mId;
    }


    /**
     * Key used by registerInDatabase to find and replace earlier rows for the same entry.
     */
    @Data(name = "TimetableId")
    private int mTimetableId;
    public int getTimetableId() {
        return mTimetableId;
    }
    public void setTimetableId(int val) {
        mTimetableId = val;
    }

    /**
     * Copied from the stored row on re-registration, so a freshly parsed object does not lose the
     * value it had.
     */
    @Data(name = "CalendarEventId")
    private int mCalendarEventId;
    public int getCalendarEventId() {
        return mCalendarEventId;
    }
    public void setCalendarEventId(int val) {
        mCalendarEventId = val;
    }


    @Data(name = "FieldOfStudyId")
    private int mFieldOfStudyId;
    public void setFieldOfStudyId(int val) {mFieldOfStudyId = val;}
    public int getFieldOfStudyId() {return mFieldOfStudyId;}

    @Data(name = "Login")
    private String mLogin;
    public void setLogin(String val) {mLogin = val;}
    public String getLogin() {return mLogin;}


    @Data(name = "RoomId")
    private int mRoomId;
    public int getRoomId() {
        return mRoomId;
    }
    public void setRoomId(int val) {
        mRoomId = val;
    }


    @Data(name = "FloorId")
    private int mFloorId;
    public int getFloorId() {
        return mFloorId;
    }
    public void setFloorId(int val) {
        mFloorId = val;
    }


    @Data(name = "Subject")
    private String mSubject;
    public void setSubject(String val) {mSubject = val;}
    public String getSubject() {return mSubject;}


    @Data(name = "Teacher")
    private String mTeacher;
    public void setTeacher(String val) {mTeacher = val;}
    public String getTeacher() {return mTeacher;}


    @Data(name = "Form")
    private String mForm;
    public void setForm(String val) {mForm = val;}
    public String getForm() {return mForm;}


    @Data(name = "HourFrom")
    private String mHourFrom;
    public void setHourFrom(String val) {mHourFrom = val;}
    public String getHourFrom() { return mHourFrom;}


    @Data(name = "HourTo")
    private String mHourTo;
    public void setHourTo(String val) {mHourTo = val;}
    public String getHourTo() {return mHourTo;}


    /**
     * After reFill this holds the year-month-day form whenever the source date contained a dot.
     */
    @Data(name = "TimetableDate")
    private String mTimetableDate;
    public void setTimetableDate(String val) {mTimetableDate = val;}
    public String getTimetableDate() {return mTimetableDate;}

    /**
     * Keeps the date exactly as it came in the JSON, before any reordering.
     */
    @Data(name = "OriginalTimetableDate")
    private String mOriginalTimetableDate;
    public void setOriginalTimetableDate(String val) {mOriginalTimetableDate = val;}
    public String getOriginalTimetableDate() {return mOriginalTimetableDate;}


    @Data(name = "RoomName")
    private String mRoomName;
    public void setRoomName(String val) {mRoomName = val;}
    public String getRoomName() {return mRoomName;}


    @Data(name = "BuildingName")
    private String mBuildingName;
    public void setBuildingName(String val) {mBuildingName = val;}
    public String getBuildingName() {return mBuildingName;}


    public StudentTimetable() {

    }
    /**
     * Delegates to reFill, so the same parsing rules apply to new and reused objects.
     */
    public StudentTimetable(JSONObject jObject, int fieldOfStudyId, String login) {
        reFill(jObject, fieldOfStudyId, login);
    }

    /**
     * Each key is read with getInt or getString, so each one must be present. A missing or
     * mistyped key throws at that read, and the fields after it keep their old values. This
     * includes fieldOfStudyId and login, which are assigned only after every JSON read.
     */
    public void reFill(JSONObject jObject, int fieldOfStudyId, String login) {
        try {
            mTimetableId = jObject.getInt("idZajElem");
            mRoomId = jObject.getInt("idSali");
            mFloorId = jObject.getInt("idPietro");
            mSubject = jObject.getString("przedmiot");
            mTeacher = jObject.getString("prowadzacy");
            mForm = jObject.getString("forma");
            mHourFrom = jObject.getString("od");
            mHourTo = jObject.getString("do");
            mTimetableDate = jObject.getString("data");
            mRoomName = jObject.getString("sala");
            mBuildingName = jObject.getString("budynek");
            mFieldOfStudyId = fieldOfStudyId;
            mLogin = login;

            // Read before the conversion below, so this keeps the unconverted text.
            mOriginalTimetableDate = jObject.getString("data");

            // Expects a day.month.year layout with two-digit day and month and a four-digit year
            // at positions 0-2, 3-5 and 6-10. The parts are joined as year-month-day. A shorter
            // string throws StringIndexOutOfBoundsException, which this JSONException handler does
            // not catch.
            if (mTimetableDate.contains(".")) {
                String dayS = mTimetableDate.substring(0, 2);
                String monthS = mTimetableDate.substring(3, 5);
                String yearS = mTimetableDate.substring(6, 10);
                mTimetableDate = yearS + "-" + monthS + "-" + dayS;
            }

        } catch (JSONException e) {
            Log.e("wu", "parsing StudentTimetable error");
            e.printStackTrace();
        }
    }
    /**
     * Deleting by TimetableId before saving keeps at most one row per timetable entry. A repeated
     * registration replaces the old row instead of adding a second one, keeping the id of the
     * calendar event exported from it. These are separate handler calls.
     */
    public void registerInDatabase(Context context) {
        // When no row matches, mCalendarEventId keeps its current value. When several rows match,
        // the last one read supplies it.
        for (Object old : Globals.getSQLiteHandler(context, StudentTimetable.class).load("TimetableId = ?", new String[] {String.valueOf(mTimetableId)}, null, null, null))
            mCalendarEventId = ((StudentTimetable) old).getCalendarEventId();
        Globals.getSQLiteHandler(context, StudentTimetable.class).delete("TimetableId = ?", new String[] {String.valueOf(mTimetableId)});
        Globals.getSQLiteHandler(context, StudentTimetable.class).save(this);
    }
}

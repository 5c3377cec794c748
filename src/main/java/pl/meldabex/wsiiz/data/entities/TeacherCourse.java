/*
 * Represents one class from a teacher's timetable, stored as a row and built from a JSON object
 * plus the teacher's login. The same type can also serve as a header item: the String constructor
 * sets only the header text and flags it with isHeader. The JSON constructor reads the required
 * keys, then the optional ones, then reorders a dotted date. registerInDatabase replaces any
 * stored rows with the same TimetableId.
 */
package pl.meldabex.wsiiz.data.entities;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;
import pl.meldabex.wsiiz.singletons.Globals;

/**
 * Class describing one course of teacher.
 */
public class TeacherCourse {
    @Data(name = "_id", autoIncrement = true, primaryKey = true)
    private int mId;

    @Data(name = "TimetableId")
    private int mTimetableId;

    /**
     * The timetable id and row id accessors are private, so outside code can reach mTimetableId
     * only through the JSON constructor.
     */
    private int getmTimetableId() {
        return mTimetableId;
    }

    private void setmTimetableId(int mTimetableId) {
        this.mTimetableId = mTimetableId;
    }

    @Data(name = "Przedmiot")
    private String mPrzedmiot;

    public String getmPrzedmiot() {
        return mPrzedmiot;
    }

    public void setmPrzedmiot(String mPrzedmiot) {
        this.mPrzedmiot = mPrzedmiot;
    }

    @Data(name = "Grupa")
    private String mGrupa;

    public String getmGrupa() {
        return mGrupa;
    }

    public void setmGrupa(String mGrupa) {
        this.mGrupa = mGrupa;
    }

    @Data(name = "Forma")
    private String mForma;

    public String getmForma() {
        return mForma;
    }

    public void setmForma(String mForma) {
        this.mForma = mForma;
    }

    @Data(name = "Rodzaj")
    private String mRodzaj;

    public String getmRodzaj() {
        return mRodzaj;
    }

    public void setmRodzaj(String mRodzaj) {
        this.mRodzaj = mRodzaj;
    }

    @Data(name = "Od")
    private String mOd;

    public String getmOd() {
        return mOd;
    }

    public void setmOd(String mOd) {
        this.mOd = mOd;
    }

    @Data(name = "Do")
    private String mDo;

    public String getmDo() {
        return mDo;
    }

    public void setmDo(String mDo) {
        this.mDo = mDo;
    }

    @Data(name = "Data")
    private String mData;

    public String getmData() {
        return mData;
    }

    public void setmData(String mData) {
        this.mData = mData;
    }

    @Data(name = "Sala")
    private String mSala;

    public String getmSala() {
        return mSala;
    }

    public void setmSala(String mRoom) {
        this.mSala = mRoom;
    }

    @Data(name = "Budynek")
    private String mBudynek;

    public String getmBudynek() {
        return mBudynek;
    }

    public void setmBudynek(String mBudynek) {
        this.mBudynek = mBudynek;
    }

    @Data(name = "IdSala")
    private int mIdSala;

    public int getmIdSala() {
        return  mIdSala;
    }

    public void setmIdSala(int val) {
        mIdSala = val;
    }

    @Data(name = "IdPietro")
    private int mIdPietro;

    public int getmIdPietro() {
        return  mIdPietro;
    }

    public void setmIdPietro(int val) {
        mIdPietro = val;
    }

    /**
     * Annotated like the other columns, so header text is stored alongside course data.
     */
    @Data(name = "Header")
    private String mHeader;

    public String getmHeader() {
        return mHeader;
    }

    public void setmHeader(String mHeader) {
        this.mHeader = mHeader;
    }

    public boolean isHeader = false;

    private int getmId() {
        return mId;
    }

    private void setmId(int mId) {
        this.mId = mId;
    }

    @Data(name = "Login")
    private String mLogin;
    public void setLogin(String val) {mLogin = val;}
    public String getLogin() {return mLogin;}

    @Data(name = "OriginalTimetableDate")
    private String mOriginalTimetableDate;
    public void setOriginalTimetableDate(String val) {mOriginalTimetableDate = val;}
    public String getOriginalTimetableDate() {return mOriginalTimetableDate;}

    public TeacherCourse() {}

    /**
     * Leaves every course field at its default value; only the header text and flag are set.
     */
    public TeacherCourse(String val) {
        setmHeader(val);
        isHeader = true;
    }

    /**
     * The first nine keys are required, and a missing one throws at that read. The fields after
     * it, including login and the optional values, then stay unset. idPietro, idSala and rodzaj
     * are read only when present and non-null.
     */
    public TeacherCourse(JSONObject json, String login) {
        try {
            setmTimetableId(json.getInt("idZajElem"));
            setmPrzedmiot(json.getString("przedmiot"));
            setmGrupa(json.getString("grupa"));
            setmForma(json.getString("forma"));
            setmOd(json.getString("od"));
            setmDo(json.getString("do"));
            setmData(json.getString("data"));
            setmSala(json.getString("sala"));
            setmBudynek(json.getString("budynek"));
            mLogin = login;
            if (!json.isNull("idPietro")) {
                setmIdPietro(json.getInt("idPietro"));
            }
            if (!json.isNull("idSala")) {
                setmIdSala(json.getInt("idSala"));
            }
            if (!json.isNull("rodzaj")) {
                setmRodzaj(json.getString("rodzaj"));
            }

            // Keeps the raw date text before the reorder below.
            mOriginalTimetableDate = json.getString("data");

            // Same layout rule as the student timetable: a day.month.year value at positions 0-2,
            // 3-5 and 6-10 becomes year-month-day. A string shorter than ten characters throws
            // StringIndexOutOfBoundsException, which the JSONException handler does not catch.
            if (mData.contains(".")) {
                String dayS = mData.substring(0, 2);
                String monthS = mData.substring(3, 5);
                String yearS = mData.substring(6, 10);
                mData = yearS + "-" + monthS + "-" + dayS;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes every row with this TimetableId, whatever its login, then saves this object. Nothing
     * from the deleted rows is carried over.
     */
    public void registerInDatabase(Context context) {
        Globals.getSQLiteHandler(context, TeacherCourse.class).delete("TimetableId = ?", new String[]{String.valueOf(mTimetableId)});
        Globals.getSQLiteHandler(context, TeacherCourse.class).save(this);
    }

}

/*
 * Holds one teaching group of a term as a storable row: reFill copies values from a JSON object,
 * copyFrom copies them from another instance, and the getters and setters expose each field.
 * TeacherTerm.registerGroups builds one instance for each element of its "grupy_prac" array,
 * passing its own term id, and saves it. That method deletes rows by "TermId = ?", which matches
 * the name given to mTermId, so the @Data names work as column names. The assessment-id accessors
 * share the group id and have no field of their own.
 */
package pl.meldabex.wsiiz.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;

public class TeacherGroup {

    /**
     * Marked as the auto-increment primary key. reFill never sets it, so a freshly parsed instance
     * holds 0, while copyFrom does carry it over.
     */
    @Data(autoIncrement = true, primaryKey = true, name = "_id")
    private int         mId;
    /**
     * Ties the group to its term; the value comes from the caller's argument, never from the JSON.
     */
    @Data(name = "TermId")
    private int         mTermId;
    @Data(name = "Subject")
    private String      mSubject;
    @Data(name = "SprzedmiotId")
    private int         mSPrzedmiotId;
    @Data(name = "GroupId")
    private int         mGroupId;
    @Data(name = "ZajeciaId")
    private int         mZajeciaId;
    @Data(name = "Direction")
    private String      mDirection;
    @Data(name = "Type")
    private String      mType;
    @Data(name = "SemestrerNumber")
    private int         mSemestrerNumber;
    @Data(name = "GroupName")
    private String      mGroupName;
    @Data(name = "Form")
    private String      mForm;

    public TeacherGroup() {
    }

    public TeacherGroup(JSONObject jObject, int termId) {
        reFill(jObject, termId);
    }

    /**
     * Sets termId unconditionally, then sets each field whose key is present and not JSON null.
     * Absent or null keys keep the previous value, so refilling a reused instance can mix old and
     * new data: an object holding only "grupa":"A1" changes just mGroupName and mTermId.
     */
    public void reFill(JSONObject jObject, int termId) {
        try {
            mTermId = termId;
            if (!jObject.isNull("przedmiot"))
                mSubject = jObject.getString("przedmiot");
            if (!jObject.isNull("forma_zajęć"))
                setForm(jObject.getString("forma_zajęć"));
            if (!jObject.isNull("kierunek"))
                setDirection(jObject.getString("kierunek"));
            if (!jObject.isNull("rodzaj"))
                setType(jObject.getString("rodzaj"));
            if (!jObject.isNull("numer_semestru"))
                setSemesterNumber(jObject.getInt("numer_semestru"));
            if (!jObject.isNull("grupa"))
                setGroupName(jObject.getString("grupa"));
            if (!jObject.isNull("id_grupy"))
                setGroupId(jObject.getInt("id_grupy"));
            if (!jObject.isNull("id_sprzedmiot"))
                setSPrzedmiotId(jObject.getInt("id_sprzedmiot"));
            if (!jObject.isNull("id_zajęcia"))
                setZajeciaId(jObject.getInt("id_zajęcia"));
        } catch (JSONException e) {
            // A JSONException, such as a non-numeric value read with getInt, stops the fill at
            // that key. Fields assigned earlier keep their new values, later ones keep their old
            // values, and the error is only logged.
            Log.e("wu", "parsing Assessment error");
            e.printStackTrace();
        }
    }

    /**
     * Copies every field including mId, so the target takes on the source's row identity as well
     * as its data.
     */
    public void copyFrom(TeacherGroup source) {
        mTermId = source.getTermId();
        mSubject = source.getSubject();
        mDirection = source.getDirection();
        mForm = source.getForm();
        mGroupId = source.getGroupId();
        mGroupName = source.getGroupName();
        mId = source.getId();
        mSemestrerNumber = source.getSemesterNumber();
        mSPrzedmiotId = source.getSPrzedmiotId();
        mType = source.getType();
        mZajeciaId = source.getZajeciaId();
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public int getTermId() {
        return mTermId;
    }

    public void setTermId(int mTermId) {
        this.mTermId = mTermId;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String mSubject) {
        this.mSubject = mSubject;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public void setGroupId(int mGroupId) {
        this.mGroupId = mGroupId;
    }

    public int getSPrzedmiotId() {
        return mSPrzedmiotId;
    }

    public void setSPrzedmiotId(int mSPrzedmiotId) {
        this.mSPrzedmiotId = mSPrzedmiotId;
    }

    public int getZajeciaId() {
        return mZajeciaId;
    }

    public void setZajeciaId(int mZajeciaId) {
        this.mZajeciaId = mZajeciaId;
    }

    public String getDirection() {
        return mDirection;
    }

    public void setDirection(String mDirection) {
        this.mDirection = mDirection;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public int getSemesterNumber() {
        return mSemestrerNumber;
    }

    public void setSemesterNumber(int mSemestrerNumber) {
        this.mSemestrerNumber = mSemestrerNumber;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String mGroupName) {
        this.mGroupName = mGroupName;
    }

    public String getForm() {
        return mForm;
    }

    public void setForm(String mForm) {
        this.mForm = mForm;
    }

    /**
     * Alias for the group id: setAssessmentId also changes what getGroupId returns.
     */
    public int getAssessmentId() {
        return getGroupId();
    }

    public void setAssessmentId(int mAssessmentId) {
        setGroupId(mAssessmentId);
    }
}

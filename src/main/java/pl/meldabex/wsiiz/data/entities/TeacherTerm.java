/*
 * Represents one teaching term read from JSON and controls the refresh of that term's groups.
 * reFill reads the semester flag, academic year and season name, then derives mTermId from the
 * first two. registerGroups uses that id to delete the term's stored TeacherGroup rows and save a
 * new one for each element of "grupy_prac". reFill must therefore run before registerGroups, or
 * the delete and the new rows use whatever id the object already held.
 */
package pl.meldabex.wsiiz.data.entities;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;
import pl.meldabex.wsiiz.singletons.Globals;

public class TeacherTerm {

    @Data(autoIncrement = true, primaryKey = true, name = "_id")
    private int         mId;
    @Data(name = "TermId")
    private int         mTermId;
    @Data(name = "SemesterType")
    private String      mSemesterType;
    @Data(name = "Year")
    private String      mYear;
    @Data(name = "NameOfSemesterType")
    private String      mNameOfSemesterType;

    public TeacherTerm() {
    }

    public TeacherTerm(JSONObject jObject) {
        reFill(jObject);
    }

    public void reFill(JSONObject jObject) {
        try {
            if (!jObject.isNull("letni"))
                mSemesterType = jObject.getString("letni");
            if (!jObject.isNull("rok_akademicki"))
                mYear = jObject.getString("rok_akademicki");
            if (!jObject.isNull("nazwa_pory_roku"))
                setNameOfSemesterType(jObject.getString("nazwa_pory_roku"));
            // Both strings must parse as integers. If either is null or non-numeric,
            // Integer.parseInt throws NumberFormatException and mTermId keeps its previous value.
            // Example: "1" and "2020" give 2020 + 32768 = 34788, and "0" gives 2020. Any value of
            // 0 or below counts as winter.
            try {
                int letni = Integer.parseInt(mSemesterType);
                int year = Integer.parseInt(mYear);
                // summer terms are offset by 32768 so they don't clash with winter terms of the same year
                mTermId = year + (letni > 0 ? 32768 : 0);
            } catch (NumberFormatException nbe) {
                Log.e("wu", "TeacherTerm.reFill error");
                nbe.printStackTrace();
            }
        } catch (JSONException e) {
            Log.e("wu", "parsing Term error");
            e.printStackTrace();
        }
    }

    public int getTermId() {
        return mTermId;
    }

    public void setTermId(int mTermId) {
        this.mTermId = mTermId;
    }

    public String getSemestrType() {
        return mSemesterType;
    }

    public void setSemestrType(String semesterType) {
        this.mSemesterType = semesterType;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String mYear) {
        this.mYear = mYear;
    }


    public String getNameOfSemesterType() {
        return mNameOfSemesterType;
    }

    public void setNameOfSemesterType(String mNameOfSemesterType) {
        this.mNameOfSemesterType = mNameOfSemesterType;
    }

    public void registerGroups(Context context, JSONObject jObject) {
        try {
            // Deleting first makes the call replace the term's groups rather than add to them, so
            // a rerun leaves only the groups from this JSON. If "grupy_prac" is absent or null,
            // the term ends up with no groups.
            Globals.getSQLiteHandler(context, TeacherGroup.class).delete("TermId = ?", new String[]{String.valueOf(mTermId)});
            if (!jObject.isNull("grupy_prac")) {
                JSONArray subjects = jObject.getJSONArray("grupy_prac");
                TeacherGroup newGroup;
                for (int i = 0; i < subjects.length(); i++) {
                    newGroup = new TeacherGroup(subjects.getJSONObject(i), mTermId);
                    Globals.getSQLiteHandler(context, TeacherGroup.class).save(newGroup);
                }
            }
        } catch (Exception e) {
            // Catches every exception, so a failure partway through leaves the old rows deleted
            // and only the groups saved before the failure in place.
            Log.e("wu", "TeacherTerm.registerAssessments error");
            e.printStackTrace();
        }
    }

    /**
     * Copies everything except mId, so the target keeps its own row key.
     */
    public void copyFrom(TeacherTerm source) {
        mTermId = source.getTermId();
        mSemesterType = source.getSemestrType();
        mYear = source.getYear();
        mNameOfSemesterType = source.getNameOfSemesterType();
    }
}

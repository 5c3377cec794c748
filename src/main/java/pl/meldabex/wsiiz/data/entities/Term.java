/*
 * Stores one semester of a field of study and, through registerAssessments, refreshes the
 * assessments and grades stored under it. reFill takes the semester values from one JSON object
 * and the field-of-study id from the caller. registerAssessments then reads the averages from a
 * second object and saves this term. It clears the old Assessment rows for mTermId together with
 * their StudentTermGrade rows, then saves a new Assessment for each element of "dane", and each of
 * those registers its own grades. mTermId must be set before registerAssessments, because every
 * lookup and delete there uses it.
 */
package pl.meldabex.wsiiz.data.entities;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;
import pl.meldabex.wsiiz.singletons.Globals;

public class Term {

    /**
     * Row key. reFill does not set it and copyFrom does not copy it.
     */
    @Data(autoIncrement = true, primaryKey = true, name = "_id")
    private int         mId;
    @Data(name = "TermId")
    private int         mTermId;
    @Data(name = "AcademicYearNorm")
    private String      mAcademicYearNorm;
    @Data(name = "Year")
    private String      mYear;
    @Data(name = "Number")
    private int         mNumber;
    @Data(name = "SemesterName")
    private String      mSemesterName;
    @Data(name = "FieldOfStudyId")
    private int         mFieldOfStudyId;
    /**
     * reFill does not read either average; only registerAssessments fills them from JSON.
     */
    @Data(name = "AvgAssessment")
    private String      mAvgAssessment;
    @Data(name = "YearAvgAssessment")
    private String      mYearAvgAssessment;

    public Term() {
    }

    public Term(JSONObject jObject, int studyFieldId) {
        reFill(jObject, studyFieldId);
    }

    /**
     * Assigns the field-of-study id unconditionally. Each JSON key that is absent or null keeps
     * its previous value, and a JSONException stops the fill at the failing key after being
     * logged.
     */
    public void reFill(JSONObject jObject, int studyFieldId) {
        try {
            mFieldOfStudyId = studyFieldId;
            if (!jObject.isNull("id"))
                mTermId = jObject.getInt("id");
            if (!jObject.isNull("rok_akademicki_norm"))
                mAcademicYearNorm = jObject.getString("rok_akademicki_norm");
            if (!jObject.isNull("rok"))
                mYear = jObject.getString("rok");
            if (!jObject.isNull("numer"))
                mNumber = jObject.getInt("numer");
            if (!jObject.isNull("semester"))
                mSemesterName = jObject.getString("semester");
        } catch (JSONException e) {
            Log.e("wu", "parsing Term error");
            e.printStackTrace();
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public int getFieldOfStudyId() {
        return mFieldOfStudyId;
    }

    public void setFieldOfStudyId(int mFieldOfStudyId) {
        this.mFieldOfStudyId = mFieldOfStudyId;
    }

    public int getTermId() {
        return mTermId;
    }

    public void setTermId(int mTermId) {
        this.mTermId = mTermId;
    }

    public String getAcademicYearNorm() {
        return mAcademicYearNorm;
    }

    public void setAcademicYearNorm(String mAcademicYearNorm) {
        this.mAcademicYearNorm = mAcademicYearNorm;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String mYear) {
        this.mYear = mYear;
    }

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int mNumber) {
        this.mNumber = mNumber;
    }

    public String getSemesterName() {
        return mSemesterName;
    }

    public void setSemesterName(String mSemesterName) {
        this.mSemesterName = mSemesterName;
    }

    public String getAvgAssessment() {
        return mAvgAssessment;
    }

    public void setAvgAssessment(String mAvgAssessment) {
        this.mAvgAssessment = mAvgAssessment;
    }

    public String getYearAvgAssessment() {
        return mYearAvgAssessment;
    }

    public void setYearAvgAssessment(String mYearAvgAssessment) {
        this.mYearAvgAssessment = mYearAvgAssessment;
    }

    /**
     * Copies every field except mId, including both averages, so the target keeps its own row key.
     */
    public void copyFrom(Term source) {
        mTermId = source.getTermId();
        mAcademicYearNorm = source.getAcademicYearNorm();
        mYear = source.getYear();
        mNumber = source.getNumber();
        mSemesterName = source.getSemesterName();
        mAvgAssessment = source.getAvgAssessment();
        mYearAvgAssessment = source.getYearAvgAssessment();
        mFieldOfStudyId = source.getFieldOfStudyId();
    }

    public void registerAssessments(Context context, JSONObject jObject) {
        try {
            if (!jObject.isNull("srednia"))
                mAvgAssessment = jObject.getString("srednia");
            if (!jObject.isNull("srednia_rok"))
                mYearAvgAssessment = jObject.getString("srednia_rok");
            // The save comes after both averages are read, so the row written carries them.
            Globals.getSQLiteHandler(context, Term.class).save(this);

            // Loads the primary keys of this term's Assessment rows before those rows are deleted.
            // Grade rows refer to assessments by this key, so these keys are the only way to find
            // the grades.
            List<Integer> assesToDelete = Globals.getSQLiteHandler(context, Assessment.class).loadPks("TermId = ?", new String[]{String.valueOf(mTermId)}, null, null, null);
            // Joins the keys with commas for the IN clause below. For example, keys 4, 7 and 9
            // become "4,7,9". The flag keeps a comma from being placed before the first key.
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Integer item : assesToDelete) {
                if (first) first = false;
                else sb.append(",");
                sb.append(item);
            }
            // The keys are numbers taken from the store and concatenated directly into the clause,
            // so no selection arguments are passed.
            Globals.getSQLiteHandler(context, StudentTermGrade.class).delete("AssessementId IN (" + sb.toString() + ")", null);

            // Removes the term's old assessments only after their grades are deleted, so the new
            // set built below fully replaces the old one.
            Globals.getSQLiteHandler(context, Assessment.class).delete("TermId = ?", new String[]{String.valueOf(mTermId)});
            if (!jObject.isNull("dane")) {
                JSONArray subjects = jObject.getJSONArray("dane");
                Assessment newAssessment;
                for (int i = 0; i < subjects.length(); i++) {
                    // Each assessment is saved before registerGrades is called with
                    // newAssessment.getId(), so its grades link to whatever id the object holds
                    // after the save.
                    newAssessment = new Assessment(subjects.getJSONObject(i), mTermId);
                    Globals.getSQLiteHandler(context, Assessment.class).save(newAssessment);
                    newAssessment.registerGrades(context, subjects.getJSONObject(i), (newAssessment.getId()));
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; exceptions of any other type thrown by the
            // handlers reach the caller.
            Log.e("wu", "Term.registerAssessments error");
            e.printStackTrace();
        }
    }
}

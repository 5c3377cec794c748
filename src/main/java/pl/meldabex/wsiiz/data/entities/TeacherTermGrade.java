/*
 * Filled from a JSON object whose "Key" becomes the grade's name and whose "Value" becomes the
 * grade text. The assessment link is supplied by the caller. isGradeSet reports whether a
 * non-empty grade arrived.
 */
package pl.meldabex.wsiiz.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;

/**
 * Row entity for one named grade belonging to an assessment.
 */
public class TeacherTermGrade {

    @Data(autoIncrement = true, primaryKey = true, name = "_id")
    private int         mId;
    @Data(name = "AssessementId")
    private int         mAssessementId;
    @Data(name = "TermGrade")
    private String      mTermGrade;
    @Data(name = "TermName")
    private String      mTermName;
    /**
     * reFill never sets this, so it stays 0 unless setTermOrder is called.
     */
    @Data(name = "TermOrder")
    private int         mTermOrder;

    public String getTermGrade() {
        return mTermGrade;
    }

    /**
     * Returns false for both null and the empty string, so a "Value" of "" counts as no grade.
     */
    public boolean isGradeSet() {
        return (mTermGrade != null && mTermGrade.length() > 0);
    }

    public void setTermGrade(String mTermGrade) {
        this.mTermGrade = mTermGrade;
    }

    public String getTermName() {
        return mTermName;
    }

    public void setTermName(String mTermName) {
        this.mTermName = mTermName;
    }

    public int getAssessmentId() {
        return mAssessementId;
    }

    public void setAssessmentId(int assessmentId) {
        this.mAssessementId = assessmentId;
    }

    public int getTermOrder() {
        return mTermOrder;
    }

    public void setTermOrder(int mTermOrder) {
        this.mTermOrder = mTermOrder;
    }

    public TeacherTermGrade() {
    }

    public TeacherTermGrade(JSONObject jObject, int assessmentId) {
        reFill(jObject, assessmentId);
    }

    /**
     * The assessment link is set before any key is read, so it changes even if a read later
     * throws. A missing or JSON-null "Key" or "Value" leaves the name or grade unchanged.
     */
    public void reFill(JSONObject jObject, int assessementId) {
        try {
            setAssessmentId(assessementId);
            if (!jObject.isNull("Key"))
                setTermName(jObject.getString("Key"));
            if (!jObject.isNull("Value"))
                setTermGrade(jObject.getString("Value"));
        } catch (JSONException e) {
            Log.e("wu", "parsing TeacherTermGrade error");
            e.printStackTrace();
        }
    }
}

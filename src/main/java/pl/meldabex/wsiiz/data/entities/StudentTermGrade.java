/*
 * Holds one term grade of a student assessment, stored as its own row and linked to its parent
 * through the assessment id column. Objects are built either empty or from a JSON object whose
 * "Key" and "Value" entries give the term name and the grade.
 */
package pl.meldabex.wsiiz.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;

public class StudentTermGrade {
    @Data(name = "_id", autoIncrement = true, primaryKey = true)
    private int mId;

    @Data(name = "TermOrder")
    private int mTermOrder;

    @Data(name = "TermGrade")
    private String mTermGrade;
    public String getTermGrade() {
        return mTermGrade;
    }
    /**
     * True only when the grade is non-null and not empty; "" counts as not set.
     */
    public boolean isGradeSet() {
        if (mTermGrade == null) {
            return false;
        } else {
            return mTermGrade.length() > 0;
        }
    }
    public void setTermGrade(String val) {
        mTermGrade = val;
    }

    @Data(name = "TermName")
    private String mTermName;
    public String getTermName() {
        return mTermName;
    }
    public void setTermName(String val) {
        mTermName = val;
    }


    /**
     * Stored under the AssessementId column.
     */
    @Data(name = "AssessementId")
    private int mAssessementId;
    /**
     * foreign key
     */
    public int getAssessmentId() {
        return mAssessementId;
    }
    public void setAssessmentId(int val) {
        mAssessementId = val;
    }

    public int getTermOrder() {
        return mTermOrder;
    }

    public void setTermOrder(int mTermOrder) {
        this.mTermOrder = mTermOrder;
    }

    public StudentTermGrade() {

    }
    public StudentTermGrade(JSONObject jObject, int assesementId) {
        reFill(jObject, assesementId);
    }
    /**
     * The assessment id is set before any JSON is read, so it holds even if parsing fails. A
     * missing or null Key or Value leaves that field unchanged. A JSONException is logged and
     * leaves the object partly filled.
     */
    public void reFill(JSONObject jObject, int assesementId) {
        try {
            setAssessmentId(assesementId);
            if (!jObject.isNull("Key")) {
                mTermName = jObject.getString("Key");
            }
            if (!jObject.isNull("Value")) {
                mTermGrade = jObject.getString("Value");
            }
        } catch (JSONException e) {
            Log.e("wu", "parsing StudentTermGrade error");
            e.printStackTrace();
        }
    }
}

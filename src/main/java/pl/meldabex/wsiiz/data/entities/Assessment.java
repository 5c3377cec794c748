/*
 * Holds one subject's grade record parsed from a server JSON object, with fields tied to database
 * columns through @Data annotations, plus an in-memory list of per-term grades. reFill copies each
 * present, non-null JSON key into its field and leaves the others as they were. registerGrades
 * builds StudentTermGrade objects from the same kind of JSON, keeps only those with a grade set,
 * adds them to the list and saves each through the SQLite handler from Globals. getLastTermScore
 * reads the last kept grade, so it returns a grade only after registerGrades has run on this same
 * instance.
 */
package pl.meldabex.wsiiz.data.entities;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.R;
import pl.meldabex.wsiiz.data.Data;
import pl.meldabex.wsiiz.singletons.Globals;

public class Assessment {

    /**
     * Row id column; reFill and copyFrom never touch it, so it changes only through setId.
     */
    @Data(name = "_id", primaryKey = true, autoIncrement = true)
    private int mId;

    /**
     * Filled by reFill from the "ocena_id" string, parsed as an integer.
     */
    @Data(name = "AssessmentId")
    private int mAssessmentId;

    @Data(name = "TermId")
    private int mTermId;

    @Data(name = "Subject")
    private String mSubject;

    @Data(name = "Form")
    private String mForm;

    @Data(name = "Teacher")
    private String mTeacher;

    @Data(name = "FinalAssessment")
    private String mFinalAssessment;

    @Data(name = "Assessment")
    private String mAssessment;

    @Data(name = "ECTS")
    private String mECTS;

    @Data(name = "Points")
    private String mPoints;

    private List<StudentTermGrade> listOfGrages;

    public Assessment() {
        setListOfGrages(new ArrayList<StudentTermGrade>());
    }

    public Assessment(JSONObject jObject, int termId)
    {
        setListOfGrages(new ArrayList<StudentTermGrade>());
        reFill(jObject, termId);
    }

    /**
     * Reads one of two JSON layouts: a "terminy_oceny" array when that key is present and
     * non-null, otherwise up to four fixed keys. A grade that fails isGradeSet is neither listed
     * nor saved. The list is never cleared, so a second call appends a second set of grades. A
     * JSONException ends the parse early, and grades already added stay listed and saved.
     */
    public void registerGrades(Context context, JSONObject jObject, int assesmentId)
    {
        JSONArray data;
        try { 
            if(!jObject.isNull("terminy_oceny")) {
                data = jObject.getJSONArray("terminy_oceny");

                for (int i = 0; i < data.length(); i++) {
                    // The assessment id is passed to the constructor; the fixed-key branch below
                    // sets it on each grade.
                    StudentTermGrade newTermGrade = new StudentTermGrade(data.getJSONObject(i), assesmentId);
                    // The order is the array index, not a count of kept grades. If element 1 has
                    // no grade, the kept grades get orders 0 and 2.
                    newTermGrade.setTermOrder(i);
                    if(newTermGrade.isGradeSet()) {
                        getListOfGrages().add(newTermGrade);
                        Globals.getSQLiteHandler(context, StudentTermGrade.class).save(newTermGrade);
                    }
                }
            }
            else{
                // Each fixed key gets a fixed order (0 to 3) and a term name from string
                // resources, and the keys are checked in that order, so the list stays sorted by
                // term. For example, with "termin_1" and "poprawa" both graded, getLastTermScore
                // returns the "poprawa" grade.
                if(!jObject.isNull("termin_1")) {
                    StudentTermGrade studentTermGrade = new StudentTermGrade();
                    studentTermGrade.setTermGrade(jObject.getString("termin_1"));
                    studentTermGrade.setAssessmentId(assesmentId);
                    studentTermGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_1));
                    studentTermGrade.setTermOrder(0);
                    if(studentTermGrade.isGradeSet()) {
                        getListOfGrages().add(studentTermGrade);
                        Globals.getSQLiteHandler(context, StudentTermGrade.class).save(studentTermGrade);
                    }
                }
                if(!jObject.isNull("poprawa")) {
                    StudentTermGrade studentTermGrade = new StudentTermGrade();
                    studentTermGrade.setTermGrade(jObject.getString("poprawa"));
                    studentTermGrade.setAssessmentId(assesmentId);
                    studentTermGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_2));
                    studentTermGrade.setTermOrder(1);
                    if(studentTermGrade.isGradeSet()) {
                        getListOfGrages().add(studentTermGrade);
                        Globals.getSQLiteHandler(context, StudentTermGrade.class).save(studentTermGrade);
                    }
                }
                if(!jObject.isNull("warunek")) {
                    StudentTermGrade studentTermGrade = new StudentTermGrade();
                    studentTermGrade.setTermGrade(jObject.getString("warunek"));
                    studentTermGrade.setAssessmentId(assesmentId);
                    studentTermGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_3));
                    studentTermGrade.setTermOrder(2);
                    if(studentTermGrade.isGradeSet()) {
                        getListOfGrages().add(studentTermGrade);
                        Globals.getSQLiteHandler(context, StudentTermGrade.class).save(studentTermGrade);
                    }
                }
                if(!jObject.isNull("komisyjny")) {
                    StudentTermGrade studentTermGrade = new StudentTermGrade();
                    studentTermGrade.setTermGrade(jObject.getString("komisyjny"));
                    studentTermGrade.setAssessmentId(assesmentId);
                    studentTermGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_4));
                    studentTermGrade.setTermOrder(3);
                    if(studentTermGrade.isGradeSet()) {
                        getListOfGrages().add(studentTermGrade);
                        Globals.getSQLiteHandler(context, StudentTermGrade.class).save(studentTermGrade);
                    }
                }
            }
        } catch (JSONException e) {
                e.printStackTrace();
        }

    }

    /**
     * mTermId is set before any parsing, so it holds even when parsing fails. A missing or null
     * key leaves its field unchanged, so calling this on an existing object merges the new values
     * into it. A failing getString stops the remaining keys from being read.
     */
    public void reFill(JSONObject jObject, int termId) {

        try {

            mTermId = termId;

            if (!jObject.isNull("ocena_id"))
            {
                String ocena_id = jObject.getString("ocena_id");
                // An empty "ocena_id" leaves mAssessmentId unchanged. A non-numeric value makes
                // Integer.valueOf throw NumberFormatException, which the JSONException handler
                // does not catch.
                if (null != ocena_id && !ocena_id.equals(""))
                {
                    mAssessmentId = Integer.valueOf(jObject.getString("ocena_id"));
                }
            }

            if (!jObject.isNull("przedmiot"))
            {
                mSubject = jObject.getString("przedmiot");
            }

            if (!jObject.isNull("typ"))
            {
                mForm = jObject.getString("typ");
            }

            if (!jObject.isNull("wystawil"))
            {
                // Turns HTML line breaks into newlines, so "A<br />B" becomes "A", a newline, then
                // "B".
                mTeacher = jObject.getString("wystawil").replace("<br />", "\n");
            }

            if (!jObject.isNull("ocena_koncowa"))
            {
                mFinalAssessment = jObject.getString("ocena_koncowa");
            }

            if (!jObject.isNull("ocena"))
            {
                mAssessment = jObject.getString("ocena");
            }

            if (!jObject.isNull("ECTS"))
            {
                mECTS = jObject.getString("ECTS");
            }

            if (!jObject.isNull("punkty"))
            {
                mPoints = jObject.getString("punkty");
            }

        } catch (JSONException e) {
            Log.e("wu", "parsing Assessment error");
            e.printStackTrace();
        }
    }

    /**
     * Copies the parsed values only. The row id, mAssessmentId and the grade list keep this
     * object's own values.
     */
    public void copyFrom(Assessment asm) {
        mTermId = asm.getTermId();
        mSubject = asm.getSubject();
        mForm = asm.getForm();
        mTeacher = asm.getTeacher();
        mFinalAssessment = asm.getFinalAssessment();
        mAssessment = asm.getAssessment();
        mECTS = asm.getECTS();
        mPoints = asm.getPoints();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
    public int getAssessmentId() {
        return mAssessmentId;
    }

    public void setAssessmentId(int asmId) {
        mAssessmentId = asmId;
    }

    public int getTermId() {
        return mTermId;
    }

    public void setTermId(int termId) {
        mTermId = termId;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getForm() {
        return mForm;
    }

    public void setForm(String form) {
        mForm = form;
    }

    public String getTeacher() {
        return mTeacher;
    }

    public void setTeacher(String teacher) {
        mTeacher = teacher;
    }

    public String getFinalAssessment() {
        return mFinalAssessment;
    }

    public void setFinalAssessment(String finalAssessment) {
        mFinalAssessment = finalAssessment;
    }

    public String getAssessment() {
        return mAssessment;
    }

    public void setAssessment(String assessment) {
        mAssessment = assessment;
    }

    public String getECTS() {
        return mECTS;
    }

    public void setECTS(String ects) {
        mECTS = ects;
    }

    public String getPoints() {
        return mPoints;
    }

    public void setPoints(String points) {
        mPoints = points;
    }

    /**
     * Returns the grade of the last inserted entry, which follows the order registerGrades added
     * them in. A null or empty list yields "".
     */
    public String getLastTermScore(){

        if(null != listOfGrages && listOfGrages.size()>0)
            return listOfGrages.get(listOfGrages.size()-1).getTermGrade();
        else
            return "";

    }

    public List<StudentTermGrade> getListOfGrages() {
        return listOfGrages;
    }

    public void setListOfGrages(List<StudentTermGrade> listOfGrages) {
        this.listOfGrages = listOfGrages;
    }

}

/*
 * Holds one student's assessment as a teacher sees it: a table row built from a JSON object, with
 * term, group, subject and class ids given by the caller. The term grades are kept in an in-memory
 * list with no @Data mapping, and registerGrades both adds them to that list and saves each one as
 * a TeacherTermGrade row. registerGrades accepts two JSON shapes: a "terminy_oceny" array, or up
 * to four fixed per-term keys. getLastTermScore reads the most recently added grade from that
 * list.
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

public class TeacherAssessment {
    @Data(name = "_id", autoIncrement = true, primaryKey = true)
    private int mId;

    @Data(name = "Lp")
    private int mLp;

    @Data(name = "Points")
    private String mPoints;
    public String getPoints() {
        return mPoints;
    }
    public void setPoints(String points) {
        this.mPoints = points;
    }

    /**
     * Returns the grade of the last list entry, which is the last term with a set grade. If terms
     * 1 and 3 are set and term 2 is empty, the list holds two entries and term 3's grade is
     * returned. Returns "" when the list is null or empty.
     */
    public String getLastTermScore() {
        if (listOfGrages == null || listOfGrages.size() <= 0) {
            return "";
        }
        return listOfGrages.get(listOfGrages.size()-1).getTermGrade();
    }

    @Data(name = "AlbumNumber")
    private String mAlbumNumber;
    public String getAlbumNumber() {
        return mAlbumNumber;
    }
    public void setAlbumNumber(String albumNumber) {
        this.mAlbumNumber = albumNumber;
    }


    @Data(name = "FName")
    private String mFName;
    public String getFName() {
        return mFName;
    }
    public void setFName(String fName) {
        this.mFName = fName;
    }

    @Data(name = "Name")
    private String mName;
    public String getName() {
        return mName;
    }
    public void setName(String name) {
        this.mName = name;
    }

    @Data(name = "TermId")
    private int mTermId;
    public int getTermId() {
        return mTermId;
    }
    public void setTermId(int val) {
        mTermId = val;
    }

    @Data(name = "GrupaId")
    private int mGrupaId;
    public int getGrupaId() {
        return mGrupaId;
    }
    public void setGrupaId(int val) {
        mGrupaId = val;
    }

    @Data(name = "SPrzedmiotId")
    private int mSPrzedmiotId;
    public int getSPrzedmiotId() {
        return mSPrzedmiotId;
    }
    public void setSPrzedmiotId(int val) {mSPrzedmiotId = val;}

    @Data(name = "ZajeciaId")
    private int mZajeciaId;
    public int getZajeciaId() {
        return mZajeciaId;
    }
    public void setZajeciaId(int val) {mZajeciaId = val;}



    private List<TeacherTermGrade> listOfGrages;
    public List<TeacherTermGrade> getListOfGrages() { return listOfGrages; }
    public void setListOfGrages(List<TeacherTermGrade> val) {
        listOfGrages = val;
    }

    public TeacherAssessment() {
        // registerGrades appends through getListOfGrages, so the list must exist before it is
        // called.
        setListOfGrages(new ArrayList<TeacherTermGrade>());
    }

    /**
     * The JSON supplies the student's details. The four ids come from the arguments and are set
     * after reFill.
     */
    public TeacherAssessment(JSONObject jObject, int termId, int grupaId, int spId, int zajeciaId) {
        setListOfGrages(new ArrayList<TeacherTermGrade>());
        reFill(jObject);
        mTermId = termId;
        mGrupaId = grupaId;
        mSPrzedmiotId = spId;
        mZajeciaId = zajeciaId;
    }

    /**
     * Appends to the existing list without clearing it, so calling this twice adds and saves each
     * grade again. Every saved grade is linked to assesementId.
     */
    public void registerGrades(Context context, JSONObject jObject, int assesementId) {
        try {
            // The array form is checked first. The fixed term keys are read only when the array is
            // absent or null.
            if (!jObject.isNull("terminy_oceny")) {
                JSONArray scores = jObject.getJSONArray("terminy_oceny");
                TeacherTermGrade newTermGrade;
                for (int a = 0; a < scores.length(); a++) {
                    newTermGrade = new TeacherTermGrade(scores.getJSONObject(a), assesementId);
                    // The array index becomes the term order, counting unset entries too. In a
                    // three-entry array with an empty middle grade, orders 0 and 2 are saved and
                    // order 1 is not.
                    newTermGrade.setTermOrder(a);
                    if (newTermGrade.isGradeSet()) {
                        getListOfGrages().add(newTermGrade);
                        Globals.getSQLiteHandler(context, TeacherTermGrade.class).save(newTermGrade);
                    }
                }
            } else {
                // Each of the four keys is optional. Term names come from string resources, and
                // orders run 0 to 3 by term number.
                TeacherTermGrade teacherTermGrade;
                if (!jObject.isNull("ocena_termin_1")) {
                    teacherTermGrade = new TeacherTermGrade();
                    teacherTermGrade.setTermGrade(jObject.getString("ocena_termin_1"));
                    teacherTermGrade.setAssessmentId(assesementId);
                    teacherTermGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_1));
                    teacherTermGrade.setTermOrder(0);
                    if (teacherTermGrade.isGradeSet()) {
                        getListOfGrages().add(teacherTermGrade);
                        Globals.getSQLiteHandler(context, TeacherTermGrade.class).save(teacherTermGrade);
                    }
                }
                if (!jObject.isNull("ocena_termin_2")) {
                    teacherTermGrade = new TeacherTermGrade();
                    teacherTermGrade.setTermGrade(jObject.getString("ocena_termin_2"));
                    teacherTermGrade.setAssessmentId(assesementId);
                    teacherTermGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_2));
                    teacherTermGrade.setTermOrder(1);
                    if (teacherTermGrade.isGradeSet()) {
                        getListOfGrages().add(teacherTermGrade);
                        Globals.getSQLiteHandler(context, TeacherTermGrade.class).save(teacherTermGrade);
                    }
                }
                if (!jObject.isNull("ocena_termin_3")) {
                    teacherTermGrade = new TeacherTermGrade();
                    teacherTermGrade.setTermGrade(jObject.getString("ocena_termin_3"));
                    teacherTermGrade.setAssessmentId(assesementId);
                    teacherTermGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_3));
                    teacherTermGrade.setTermOrder(2);
                    if (teacherTermGrade.isGradeSet()) {
                        getListOfGrages().add(teacherTermGrade);
                        Globals.getSQLiteHandler(context, TeacherTermGrade.class).save(teacherTermGrade);
                    }
                }
                if (!jObject.isNull("ocena_termin_4")) {
                    teacherTermGrade = new TeacherTermGrade();
                    teacherTermGrade.setTermGrade(jObject.getString("ocena_termin_4"));
                    teacherTermGrade.setAssessmentId(assesementId);
                    teacherTermGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_4));
                    teacherTermGrade.setTermOrder(3);
                    if (teacherTermGrade.isGradeSet()) {
                        getListOfGrages().add(teacherTermGrade);
                        Globals.getSQLiteHandler(context, TeacherTermGrade.class).save(teacherTermGrade);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Each key is optional, and a missing or null key leaves the current field value unchanged.
     */
    public void reFill(JSONObject jObject) {
        try {
            if (!jObject.isNull("lp")) {
                mLp = jObject.getInt("lp");
            }
            if (!jObject.isNull("imi\u0119")) {
                mFName = jObject.getString("imi\u0119");
            }
            if (!jObject.isNull("nazwisko")) {
                mName = jObject.getString("nazwisko");
            }
            if (!jObject.isNull("nr_albumu")) {
                mAlbumNumber = jObject.getString("nr_albumu");
            }
            if (!jObject.isNull("punkty")) {
                mPoints = jObject.getString("punkty");
            }

        } catch (JSONException e) {
            Log.e("wu", "parsing Assessment error");
            e.printStackTrace();
        }
    }
    /**
     * Copies the ids and personal details but not mId, mLp or the grade list, so the target keeps
     * its own row id and grades.
     */
    public void copyFrom(TeacherAssessment teacherAssessment) {
        this.mTermId = teacherAssessment.getTermId();

        this.mFName = teacherAssessment.getFName();
        this.mName = teacherAssessment.getName();
        this.mAlbumNumber = teacherAssessment.getAlbumNumber();
        this.mPoints = teacherAssessment.getPoints();

        this.mGrupaId = teacherAssessment.getGrupaId();
        this.mSPrzedmiotId = teacherAssessment.getSPrzedmiotId();
        this.mZajeciaId = teacherAssessment.getZajeciaId();
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    /**
     * Reads and writes the value stored in the "Lp" column.
     */
    public int getLpId() {
        return mLp;
    }
    public void setLpId(int id) {
        this.mLp = id;
    }
}

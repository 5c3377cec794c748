/*
 * Holds a field of study: a database-backed name and id, both read once from JSON in the
 * constructor.
 */
package pl.meldabex.wsiiz.data.entities;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;

public class FieldOfStudy {
    @Data(name = "_id", primaryKey = true, autoIncrement = true)
    private int mId;

    @Data(name = "FieldOfStudyId")
    private int mFieldOfStudyId;

    @Data(name = "Name")
    private String mName;

    public FieldOfStudy()
    {

    }

    /**
     * "name" is read before "przyn". If getInt on "przyn" throws, the name stays set and
     * mFieldOfStudyId stays 0.
     */
    public FieldOfStudy(JSONObject jObject)
    {

        try {
            if (!jObject.isNull("name"))
            {
                mName = jObject.getString("name");
            }

            if (!jObject.isNull("przyn"))
            {
                mFieldOfStudyId = jObject.getInt("przyn");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * The class has no setter for this row id.
     */
    public int getId() {
        return mId;
    }

    public int getFieldOfStudyId() {
        return mFieldOfStudyId;
    }

    public void setFieldOfStudyId(int value) {
        mFieldOfStudyId = value;
    }
    public void setName(String value) {
        mName = value;
    }
    public String getName() {
        return mName;
    }
}

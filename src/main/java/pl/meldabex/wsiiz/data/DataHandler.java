/*
 * Reads the @Data annotations of an entity class once, in the constructor, and keeps parallel
 * lists of the annotated fields, their Java names and their column names, all at the same indexes,
 * plus the primary-key field. getPk then reads that key from an instance by reflection.
 */
package pl.meldabex.wsiiz.data;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DataHandler {
    protected Class<?> mClass;
    protected Class<?>[] mTables;
    protected String mTableName;
    protected ArrayList<Field> mFields;
    protected ArrayList<String> mFieldNames;
    protected ArrayList<String> mColumnNames;
    protected Field mPrimaryKey;
    protected String mPrimaryKeyName;

    public DataHandler(Class<?> cls, Class<?>[] tables) {
        mClass = cls;
        mTables = tables;
        mTableName = mClass.getSimpleName();
        mColumnNames = new ArrayList<String>();
        mFields = new ArrayList<Field>();
        mFieldNames = new ArrayList<String>();
        Field[] fields = mClass.getDeclaredFields();
        for (Field f : fields) {
            Data d = f.getAnnotation(Data.class);
            if (d != null) {
                mFields.add(f);
                String fieldName = f.getName();
                mFieldNames.add(fieldName);
                // The column name is the annotation's name when that is non-empty, else the field
                // name. For example, a field id with @Data(name = "NewsId") gives field name id
                // and column NewsId.
                if (d.name().length() > 0) {
                    fieldName = d.name();
                }
                mColumnNames.add(fieldName);
                // If several fields are marked primaryKey, the last one in getDeclaredFields order
                // wins.
                if (d.primaryKey() == true) {
                    mPrimaryKey = f;
                    mPrimaryKeyName = fieldName;
                }
            }
        }
    }

    /**
     * Returns -1 when the class has no primary key or the read fails. The key must be an int
     * field, or a type that widens to int; otherwise getInt throws IllegalArgumentException and -1
     * is returned.
     */
    public int getPk(Object obj) {
        int objId = -1;
        if (mPrimaryKey != null) {
            try {
                mPrimaryKey.setAccessible(true);
                objId = mPrimaryKey.getInt(obj);
                mPrimaryKey.setAccessible(false);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return objId;
    }
}

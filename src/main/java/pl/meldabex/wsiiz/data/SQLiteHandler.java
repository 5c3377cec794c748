/*
 * Maps objects of one class to rows of one SQLite table, reading and writing their fields by
 * reflection through field and column lists inherited from DataHandler, where the i-th field pairs
 * with the i-th column name. Reads go through entityFromCursor, which builds one object per cursor
 * row, while save tries an UPDATE keyed by the primary-key columns and falls back to an INSERT. A
 * field whose type is one of the registered table classes is stored as the nested object's key.
 * Both save and entityFromCursor handle such a field by creating another handler for that class on
 * the same database, so nested objects are written and read recursively.
 */
package pl.meldabex.wsiiz.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class allows to store any class objects into SQLite database files
 */
public class SQLiteHandler extends DataHandler {

    /**
     * Database shared with every nested handler this one creates; nothing in this class closes it.
     */
    private SQLiteDatabase mDb;

    public SQLiteHandler(SQLiteDatabase db, Class<?> type, Class<?>[] tables) {
        super(type, tables);
        mDb = db;
    }

    /**
     * The single result row holds the count in column 0; 0 is returned if the cursor comes back
     * empty.
     */
    public int count() {
        Cursor cur = mDb.rawQuery("SELECT COUNT(*) FROM " + mTableName, null);
        int result = 0;
        if (cur.moveToFirst()) {
            result = cur.getInt(0);
        }
        cur.close();
        return result;
    }

    /**
     * Filter clauses go straight to SQLiteDatabase.query, and the columns are requested in
     * mColumnNames order so entityFromCursor can read column i into field i. Rows whose object
     * cannot be built are dropped, so the list may be shorter than the number of matching rows.
     */
    public List<Object> load(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        Cursor cur = mDb.query(mTableName,
                mColumnNames.toArray(new String[mColumnNames.size()]), selection,
                selectionArgs, groupBy, having, orderBy);
        ArrayList<Object> result = new ArrayList<Object>();
        while (cur.moveToNext()) {
            Object entity = entityFromCursor(cur);
            if (entity != null) {
                result.add(entity);
            }
        }
        cur.close();
        return result;
    }

    public List<Object> load() {
        return load(null, null, null, null, null);
    }

    /**
     * Same filtering as load, but returns only the primary-key column of each row, read as int.
     */
    public List<Integer> loadPks(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        Cursor cur = mDb.query(mTableName,
                new String[]{mPrimaryKeyName}, selection,
                selectionArgs, groupBy, having, orderBy);
        ArrayList<Integer> result = new ArrayList<Integer>();
        while (cur.moveToNext()) {
            Integer pk = cur.getInt(0);
            result.add(pk);
        }
        cur.close();
        return result;
    }

    public List<Integer> loadPks() {
        return loadPks(null, null, null, null, null);
    }

    public boolean save(Object entity) {
        return save(entity, null, null);
    }

    /**
     * Returns false when the check query finds rows or the INSERT fails, and true when an UPDATE
     * touches a row or an INSERT succeeds. Synchronized so the check, update and insert of one
     * call don't interleave with another save or delete on the same handler object.
     */
    public synchronized boolean save(Object entity, String checkQuery, String[] checkArgs) {

        // If the query returns some rows we don't need to insert
        if (checkQuery != null) {
            Cursor cur = mDb.rawQuery(checkQuery, checkArgs);
            int count = 0;
            // The first column of every returned row is summed, so a check query yielding one row
            // with 3 gives count 3 and the save is skipped with false.
            while (cur.moveToNext()) {
                count += cur.getInt(0);
            }
            cur.close();
            if (count > 0) {
                return false;
            }
        }

        // values collects the non-key columns for the UPDATE SET part, and keys collects the
        // primary-key columns that build the WHERE clause.
        ContentValues values = new ContentValues();
        ContentValues keys = new ContentValues();
        // Remembers the auto-increment key field so the row id SQLite assigns can be written back
        // into the entity after an INSERT.
        Field autoIncField = null;

        for (int i = 0; i < mColumnNames.size(); i++) {

            Field field = mFields.get(i);
            // Lets private fields be read; the Data annotation fetched next must be present on
            // every listed field, since it is dereferenced without a check.
            field.setAccessible(true);
            Data data = field.getAnnotation(Data.class);

            try {

                String columnName = mColumnNames.get(i);

                if (field.getType() == int.class) {
                    int value = field.getInt(entity);
                    if (data.primaryKey()) { // Use values from keys
                        keys.put(columnName, value);
                        if (data.autoIncrement()) {
                            autoIncField = field;
                        }
                    } else { // Use values from values
                        values.put(columnName, value);
                    }
                }

                if (field.getType() == long.class) {
                    long value = field.getLong(entity);
                    if (data.primaryKey()) { // Use values from keys
                        keys.put(columnName, value);
                        if (data.autoIncrement()) {
                            autoIncField = field;
                        }
                    } else { // Use values from values
                        values.put(columnName, value);
                    }
                }

                if (field.getType() == double.class) {
                    double value = field.getDouble(entity);
                    if (data.primaryKey()) { // Use values from keys
                        keys.put(columnName, value);
                        if (data.autoIncrement()) {
                            autoIncField = field;
                        }
                    } else { // Use values from values
                        values.put(columnName, value);
                    }
                } else if (String.class.isAssignableFrom(field.getType())) {

                    // The value is stored as its toString text, and a null value stays a NULL
                    // column.
                    Object obj = field.get(entity);
                    String value = null;
                    if (obj == null) {
                        value = null;
                    } else {
                        value = obj.toString();
                    }
                    if (data.primaryKey()) {
                        keys.put(columnName, value);
                    } else {
                        values.put(columnName, value);
                    }

                } else {

                    //Nested object - check if table exist
                    for (int t = 0; t < mTables.length; t++) {
                        if (field.getType() == mTables[t]) {
                            // The nested object is saved through its own handler first, and its
                            // key is stored in this column only if that save reports true;
                            // otherwise the column is left out of both the update and the insert.
                            SQLiteHandler subHandler = new SQLiteHandler(mDb, field.getType(), mTables);
                            Object subEntity = field.get(entity);
                            if (subEntity == null) {
                                values.putNull(columnName);
                            } else if (subHandler.save(subEntity)) {
                                values.put(columnName, subHandler.getPk(subEntity));
                            }
                            break;
                        }
                    }

                }

            } catch (IllegalArgumentException e) {
                // A reflection failure on one field is printed, that column is skipped, and the
                // loop goes on with the rest.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        StringBuilder whereClause = new StringBuilder();
        ArrayList<String> whereArgs = new ArrayList<String>();
        Iterator<Map.Entry<String, Object>> itr;

        // Each key column adds "name = ?", joined with AND, so a key id=5 gives the clause "id =
        // ?" with argument "5".
        itr = keys.valueSet().iterator();

        while (itr.hasNext()) {
            Map.Entry<String, Object> value = itr.next();
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(value.getKey());
            whereClause.append(" = ?");
            whereArgs.add(value.getValue().toString());
        }

        boolean saved;

        // UPDATE comes first, so an existing row with the same key is overwritten and counts as
        // saved.
        if (mDb.update(mTableName, values, whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()])) > 0) {
            Log.d("dbg", "UPDATE " + mTableName + ": " + values.toString());
            saved = true;
        } else {
            // A key that is not assigned by the database is written with the row.
            if (autoIncField == null) {
                values.putAll(keys);
            }
            Log.d("dbg", "INSERT " + mTableName + ": " + values.toString());
            // With an auto-increment key, the key is left out so SQLite assigns it, and the
            // returned row id is cast to int. For example, an entity with id 0 matches no row in
            // the UPDATE, the INSERT returns 7, and 7 is stored into its id field.
            int rowId = (int) mDb.insert(mTableName, null, values);
            // insert returns -1 on error, which is reported as a failed save.
            if (rowId == -1) {
                saved = false;
            } else {
                if (autoIncField != null) {
                    autoIncField.setAccessible(true);
                    try {
                        autoIncField.set(entity, rowId);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

                // successfully inserted
                saved = true;
            }
        }

        return saved;

    }

    /**
     * Returns the object whose primary-key column equals the argument, using only the first
     * matching row; it returns null when no row matches or the object cannot be built.
     */
    public Object load(int primaryKey) {
        String selection = mPrimaryKeyName + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(primaryKey)};

        Cursor cur = mDb.query(mTableName,
                mColumnNames.toArray(new String[mColumnNames.size()]), selection,
                selectionArgs, null, null, null);

        Object entity = null;

        if (cur.moveToFirst()) {
            entity = entityFromCursor(cur);
        }
        cur.close();
        return entity;
    }

    /**
     * True when at least one row with this key was removed.
     */
    public synchronized boolean delete(int primaryKey) {

        String selection = mPrimaryKeyName + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(primaryKey)};

        int rowCount = mDb.delete(mTableName, selection, selectionArgs);

        return rowCount != 0;
    }

    /**
     * Creates a new instance through its no-arg constructor and fills field i from cursor column
     * i, so the cursor must carry the columns in mColumnNames order. Instantiation or access
     * failures print the trace and yield null.
     */
    private Object entityFromCursor(Cursor cur) {

        Object entity = null;

        try {
            entity = mClass.newInstance();

            for (int i = 0; i < mColumnNames.size(); i++) {
                Field field = mFields.get(i);
                field.setAccessible(true);
                if (field.getType() == int.class) {
                    field.set(entity, cur.getInt(i));
                } else if (field.getType() == long.class) {
                    field.set(entity, cur.getLong(i));
                } else if (field.getType() == double.class) {
                    field.set(entity, cur.getDouble(i));
                } else if (String.class.isAssignableFrom(field.getType())) {
                    field.set(entity, cur.getString(i));
                } else {

                    //Nested object - check if the table exists:
                    for (int t = 0; t < mTables.length; t++) {
                        if (field.getType() == mTables[t]) {
                            SQLiteHandler subHandler = new SQLiteHandler(mDb, field.getType(), mTables);
                            // The column holds the nested row's key, and a separate query loads
                            // that row. Each nested field therefore costs one extra query per row
                            // read, and a key with no matching row leaves the field null.
                            Object subEntity = subHandler.load(cur.getInt(i));
                            field.set(entity, subEntity);
                            break;
                        }
                    }
                }
            }

        } catch (InstantiationException e) {
            e.printStackTrace();
            entity = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            entity = null;
        }

        return entity;
    }

    /**
     * Runs any SQL on the shared database; the caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    /**
     * Deletes by any filter on this handler's table, logs the statement and returns how many rows
     * were removed.
     */
    public int delete(String whereClause, String[] whereArgs) {
        int numberOfDeleted = mDb.delete(mTableName, whereClause, whereArgs);
        if (whereArgs != null) {
            Log.d("dbg", numberOfDeleted + ": DELETE FROM " + mTableName + " WHERE " + whereClause + " " + whereArgs.toString());
        } else {
            Log.d("dbg", numberOfDeleted + ": DELETE FROM " + mTableName + " WHERE " + whereClause);
        }
        return numberOfDeleted;
    }
}

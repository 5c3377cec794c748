/*
 * Opens a per-login SQLite database and creates one table for each registered class, with columns
 * derived from the fields annotated with Data. The table list passed to the constructor drives
 * creation, the drop on upgrade, and the rule that a field of a registered class type becomes an
 * INTEGER key column.
 */
package pl.meldabex.wsiiz.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;

import pl.meldabex.wsiiz.singletons.Preferences;

public class SQLiteHelper extends SQLiteOpenHelper {

    // Database information
    private static final String DATABASE_NAME = "wu_database_%s.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which here drops and recreates
     * every table.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TAG = "DataHelper";
    private Class<?>[] mTables;

    public SQLiteHelper(Context context, Class<?>[] tables) {
        // The file name embeds the login from Preferences, so login "abc" gives
        // "wu_database_abc.db" and each user's data lives in a separate file.
        super(context, String.format(DATABASE_NAME, Preferences.getLogin()), null, DATABASE_VERSION);
        Log.d("dbg", "database name " + String.format(DATABASE_NAME, Preferences.getLogin(), Preferences.getFieldOfStudyId()));
        mTables = tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create tables for classes
        for (int i = 0; i < mTables.length; i++) {
            createTableFromClass(db, mTables[i]);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is attempted: every registered table is dropped, and onCreate then builds
        // them again empty.
        Log.w(TAG, String.format("Upgrading database from %d to %d - all data will be removed!", oldVersion, newVersion));
        // drop tables for classes
        for (int i = 0; i < mTables.length; i++) {
            dropTableForClass(db, mTables[i]);
        }
        // create tables
        onCreate(db);
    }

    /**
     * The table name is the class's simple name, and only fields carrying Data become columns,
     * named by data.name() when it is non-empty and by the field name otherwise. For example, an
     * int id marked primary key and auto-increment plus a String title give "CREATE TABLE Cls (id
     * INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT);".
     */
    private void createTableFromClass(SQLiteDatabase db, Class<?> cls) {
        Field[] fields = null;
        StringBuilder queryBuilder = new StringBuilder();
        try {
            fields = cls.getDeclaredFields();
            String name = cls.getSimpleName();
            queryBuilder.append("CREATE TABLE " + name + " (");
        } catch (Exception ex) {
            Log.e(TAG, ex.getStackTrace().toString());
        }
        boolean firstField = true;
        for (Field field : fields) {
            Data data = field.getAnnotation(Data.class);
            if (data != null) {
                // The separator goes before every annotated column except the first.
                if (!firstField) {
                    queryBuilder.append(", ");
                }
                // Get column name:
                String columnName = field.getName();
                if (data.name().length() > 0) {
                    columnName = data.name();
                }
                queryBuilder.append(columnName + " ");
                if (field.getType() == int.class) {
                    queryBuilder.append("INTEGER");
                } else if (field.getType() == long.class) {
                    queryBuilder.append("INTEGER");
                } else if (String.class.isAssignableFrom(field.getType())) {
                    queryBuilder.append("TEXT");
                } else {
                    // Nested object - check if table exists:
                    for (int t = 0; t < mTables.length; t++) {
                        if (field.getType() == mTables[t]) {
                            queryBuilder.append("INTEGER");
                            break;
                        }
                    }
                }
                if (data.primaryKey()) {
                    queryBuilder.append(" PRIMARY KEY");
                }
                if (data.autoIncrement()) {
                    queryBuilder.append(" AUTOINCREMENT");
                }
                firstField = false;
            }
        }
        queryBuilder.append(");");
        String query = queryBuilder.toString();
        Log.w(TAG, "Create table " + query);
        db.execSQL(query);
    }

    /**
     * IF EXISTS keeps the drop from failing when the table was never created; any other error is
     * only logged.
     */
    private void dropTableForClass(SQLiteDatabase db, Class<?> cls) {
        try {
            String name = cls.getSimpleName();
            db.execSQL("DROP TABLE IF EXISTS " + name);
            Log.w(TAG, "DROP TABLE IF EXISTS " + name);
        } catch (Exception ex) {
            Log.e(TAG, ex.getStackTrace().toString());
        }
    }
}

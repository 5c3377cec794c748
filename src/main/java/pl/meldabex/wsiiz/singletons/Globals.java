package pl.meldabex.wsiiz.singletons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.backend.RestServerBackend;
import pl.meldabex.wsiiz.data.SQLiteHandler;
import pl.meldabex.wsiiz.data.SQLiteHelper;
import pl.meldabex.wsiiz.entities.StudentPersonalData;
import pl.meldabex.wsiiz.entities.TeacherPersonalData;

/**
 * Klasa przechowująca zmienne globalne.
 */
public class Globals {

    /** The m backend. */
    private static Backend mBackend = null;
    /** The m json database. */
    private static JSONObject mJSONDatabase = null;
    /** The Student Personal Data. */
    private static StudentPersonalData mStudentPersonalData = null;
    /** The Teacher Personal Data. */
    private static TeacherPersonalData mTeacherPersonalData = null;
    /** The m sql database. */
    private static SQLiteDatabase mSQLDatabase = null;
    /** Handlery SQLite dla klas encji. */
    private static HashMap<Class<?>, SQLiteHandler> mSQLiteHandlers = new HashMap<Class<?>, SQLiteHandler>();


    /**
     * Opens the database once, creating the tables in DATABASE_TABLES. Later calls ignore the
     * context.
     */
    public static SQLiteDatabase getSQLDatabase(Context context) {
        if (mSQLDatabase == null) {
            SQLiteHelper helper = new SQLiteHelper(context, Constants.DATABASE_TABLES);
            mSQLDatabase = helper.getWritableDatabase();
        }
        return mSQLDatabase;

    }

    public static void reopenSQLDatabase(Context context) {
        if (mSQLDatabase != null) {
            mSQLDatabase.close();
        }
        // Cached handlers are dropped because each holds the database that was just closed.
        mSQLiteHandlers = new HashMap<Class<?>, SQLiteHandler>();
        mSQLDatabase = null;
        getSQLDatabase(context);
    }

    /**
     * Zwraca SQLiteHandler dla klasy wybranej klasy.
     * @param context kontekst aplikacji
     * @param modelClass klasa wybrana klasa
     * @return handler bazy danych
     */
    public static SQLiteHandler getSQLiteHandler(Context context, Class<?> modelClass) {
        SQLiteHandler handler;
        // One handler per model class, reused until reopenSQLDatabase.
        if (mSQLiteHandlers.containsKey(modelClass)) {
            handler = mSQLiteHandlers.get(modelClass);
        } else {
            handler = new SQLiteHandler(getSQLDatabase(context), modelClass, Constants.DATABASE_TABLES);
            mSQLiteHandlers.put(modelClass, handler);
        }
        return handler;
    }

    /**
     * Pobranie obiektu backendu.
     *
     * @return the backend
     */
    public static Backend getBackend() {
        // Created on first use and shared after that.
        if (mBackend == null) {
            mBackend = new RestServerBackend();
        }

        return mBackend;
    }

    /**
     * Pobranie bazy danych typu JSON.
     *
     * @return the json database
     */
    public static JSONObject getJSONDatabase() {
        // An empty stored string means there is no database, and null is returned. After a parse
        // failure the field stays null, so parsing is retried on each call.
        if (mJSONDatabase == null && !Preferences.getJSONDatabase().equals("")) {
            try {
                mJSONDatabase = new JSONObject(Preferences.getJSONDatabase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mJSONDatabase;
    }

    /**
     * Czyszczenie bazy JSON.
     */
    public static void clearJSONDatabase() {
        // Derived personal data is cleared too, so it is rebuilt from the next database.
        mJSONDatabase = null;
        mStudentPersonalData = null;
        mTeacherPersonalData = null;
    }
	
	/**
	 * Pobranie danych studenta.
	 *
	 * @return the Student PersonalData
	 */
	public static StudentPersonalData getStudentPersonalData() {
		// getJSONDatabase is called for its side effect of loading mJSONDatabase before it is read
		// below.
		if (mStudentPersonalData == null && getJSONDatabase() != null) {
			try {
				// A missing or JSON-null key leaves the result null, and the lookup is retried on
				// the next call.
				if(!mJSONDatabase.isNull(Constants.JSON_KEY_STUDENT_PERSONAL_DATA))
					mStudentPersonalData = new StudentPersonalData(mJSONDatabase.getJSONObject(Constants.JSON_KEY_STUDENT_PERSONAL_DATA));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mStudentPersonalData;
	}

    /**
     * Pobranie danych nauczyciela.
     *
     * @return the Teacher PersonalData
     */
    public static TeacherPersonalData getTeacherPersonalData() {
        if (mTeacherPersonalData == null && getJSONDatabase() != null) {
            try {
                if(!mJSONDatabase.isNull(Constants.JSON_KEY_TEACHER_PERSONAL_DATA))
                    mTeacherPersonalData = new TeacherPersonalData(mJSONDatabase.getJSONObject(Constants.JSON_KEY_TEACHER_PERSONAL_DATA));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mTeacherPersonalData;
    }

    /**
     * Pobranie informacji o płatnościach.
     *
     * @return the payments
     */
    public static JSONObject getPayments() {
        JSONObject data = null;
        if (getJSONDatabase() != null) {
            try {
                if(!mJSONDatabase.isNull(Constants.JSON_KEY_PAYMENT_DATA))
                    data = mJSONDatabase.getJSONObject(Constants.JSON_KEY_PAYMENT_DATA);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

	/**
	 * Pobranie informacji o roku akademickim.
	 *
	 * @return the academic year
	 */
	public static JSONObject getAcademicYear() {
		JSONObject data = null;
		if (getJSONDatabase() != null) {
			try {
				if(!mJSONDatabase.isNull(Constants.JSON_KEY_ACADEMIC_YEAR))
                    data = mJSONDatabase.getJSONObject(Constants.JSON_KEY_ACADEMIC_YEAR);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Pobranie informacji o kierunkach studiów.
	 *
	 * @return the JSONArray fields of study
	 */
	public static JSONArray getJSONFieldsOfStudy() {
		JSONArray data = null;
		if (getJSONDatabase() != null) {
			try {
				// This key is not defined in Constants.
				if(!mJSONDatabase.isNull("choose_przyn"))
                    data = mJSONDatabase.getJSONArray("choose_przyn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Gets the map size.
	 *
	 * @param floorId the floor id
	 * @return the map size
	 */
	public static MapSize getMapSize(int floorId) {
		// Floors absent from MAP_DIMENSIONS get the default 2560 by 2560 size.
		MapSize ms = Constants.MAP_DIMENSIONS.get(String.valueOf(floorId));
		if(ms==null) 
			ms = new MapSize(Constants.DEFAULT_MAP_WIDTH, Constants.DEFAULT_MAP_HEIGHT);
		Log.d("dbg", "returning map size for floor "+floorId+" "+ms.getWidth()+","+ms.getHeight());
		return ms;
	}

    /**
     * Zwraca bazę JSON jako tekst (pusty, gdy brak bazy).
     */
    public static String databaseToString() {
        // Returns an empty string when there is no database.
        String text = "";
        if(getJSONDatabase() != null) {
            text = mJSONDatabase.toString();
        }
        return text;
    }
}

/*
 * Holds the app's fixed values: splash time, log tag, HTTP timeouts, map and tile sizes, default
 * language, the key strings used to read the backend JSON, per-floor map sizes and the entity
 * classes that become database tables. Because it extends ClientSpecificConstants, client values
 * such as BACKEND_URL can also be read as Constants.BACKEND_URL. Globals passes DATABASE_TABLES to
 * SQLiteHelper and SQLiteHandler, looks up floors in MAP_DIMENSIONS and uses several of these JSON
 * keys.
 */
package pl.meldabex.wsiiz.singletons;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pl.meldabex.wsiiz.data.entities.Assessment;
import pl.meldabex.wsiiz.data.entities.Building;
import pl.meldabex.wsiiz.data.entities.BuildingFloor;
import pl.meldabex.wsiiz.data.entities.FieldOfStudy;
import pl.meldabex.wsiiz.data.entities.Game;
import pl.meldabex.wsiiz.data.entities.GameStage;
import pl.meldabex.wsiiz.data.entities.Information;
import pl.meldabex.wsiiz.data.entities.News;
import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.data.entities.StudentGame;
import pl.meldabex.wsiiz.data.entities.StudentTermGrade;
import pl.meldabex.wsiiz.data.entities.StudentTimetable;
import pl.meldabex.wsiiz.data.entities.TeacherAssessment;
import pl.meldabex.wsiiz.data.entities.TeacherCourse;
import pl.meldabex.wsiiz.data.entities.TeacherGroup;
import pl.meldabex.wsiiz.data.entities.TeacherTerm;
import pl.meldabex.wsiiz.data.entities.TeacherTermGrade;
import pl.meldabex.wsiiz.data.entities.Term;

/**
 * Klasa przechowująca wartości stałe.
 */
@SuppressWarnings("JavadocReference")
public class Constants extends ClientSpecificConstants {

    /** Domyślny czas ekranu splash w milisekundach. */
    public static final long SPLASH_TIME = 3000;

    /** Tag używany w logach. */
    public static final String TAG = "wu";

    /** Domyślne wartości timeout-u połączenia HTTP. */
    public static int CONNECTION_TIMEOUT = 30000;

    /** The socket timeout. */
    public static int SOCKET_TIMEOUT = 30000;

    /** Domyślna szerokość mapy. */
    public static int DEFAULT_MAP_WIDTH = 2560;

    /** Domyślna wysokość mapy. */
    public static int DEFAULT_MAP_HEIGHT = 2560;

    /** Szerokość kawałka mapy. */
    public static int TILE_WIDTH = 512;

    /** Wysokość kawałka mapy. */
    public static int TILE_HEIGHT = 512;

    /** Domyślny język. */
    public static final String DEFAULT_LANGUAGE = "pl";

    // Typy użytkownika przy logowaniu do API
    public static final String JSON_API_LOGIN_USER_STUD = "stud";
    /**
     * The two login user type values, "stud" and "prac", are used exactly as written.
     */
    public static final String JSON_API_LOGIN_USER_PRAC = "prac";

    /* Nazwy kluczy obiektów JSON. */
    public static final String JSON_KEY_TERMS = "semestry";
    /**
     * Each key must match the backend JSON exactly, including case. Globals reads the personal
     * data, payment data and academic year objects from the top level of the cached JSON database
     * under these names.
     */
    public static final String JSON_KEY_TIMETABLE = "plan_zajec";

    public static final String JSON_KEY_ASSESSMENT = "oceny";
    public static final String JSON_KEY_ASSESSMENT_DATA = "dane";
    public static final String JSON_KEY_ASSESSMENT_TERMS = "terminy_oceny";
    public static final String JSON_KEY_NEWS = "ogloszenia";

    /**
     * Globals.getPayments returns the object under this key, or null when the key is missing or
     * null.
     */
    public static final String JSON_KEY_PAYMENT_DATA = "dane_finansowe";
    public static final String JSON_KEY_BALANCE = "saldo";
    public static final String JSON_KEY_TOTAL_BALANCE = "saldo_calkowite";
    public static final String JSON_KEY_TOTAL_BALANCE_PLUS_INTEREST = "saldo_calkowite_z_odsetkami";
    public static final String JSON_KEY_UNSETTLED_PAYMENTS = "wplaty_nierozliczone";
    public static final String JSON_KEY_ACCOUNT_NUMBER = "numer_konta";
    public static final String JSON_KEY_BANK_NAME = "nazwa_banku";

    public static final String JSON_KEY_STUDENT_PERSONAL_DATA = "dane_personalne_stud";
    public static final String JSON_KEY_INFOS = "informacje";
    public static final String JSON_KEY_ACADEMIC_YEAR = "rok_akademicki";
    public static final String JSON_KEY_SUB_ACCOUNT_NUMBER = "numer_subkonta";

    public static final String JSON_KEY_TEACHER_PERSONAL_DATA = "dane_personalne_prac";
    public static final String JSON_KEY_TEACHERGROUPS = "grupy_prac";
    public static final String JSON_KEY_TEACHERSTERMS = "pracownik_tok";
    public static final String JSON_KEY_TEACHERS_ASSESSEMENT = "oceny_prac";
    public static final String JSON_KEY_ROOMS = "sale";
    public static final String JSON_KEY_BUILDINGS = "budynki";
    public static final String JSON_KEY_BUILDING_FLOOR = "pietra";
    public static final String JSON_KEY_GAME = "gry";
    /**
     * Unlike the other keys this one starts with a capital letter; org.json key lookups are
     * case-sensitive, so it must stay as written.
     */
    public static final String JSON_KEY_GAME_STAGE = "Etapy";

    /**
     * Maps floor ids, as strings, to map sizes. Globals.getMapSize looks up
     * String.valueOf(floorId): floor 2 finds key "2", while an id with no entry, such as 4, falls
     * back to DEFAULT_MAP_WIDTH by DEFAULT_MAP_HEIGHT.
     */
    public static final Map<String, MapSize> MAP_DIMENSIONS;
    static {
        Map<String, MapSize> m = new HashMap<String, MapSize>();
        // Each listed floor uses the default 2560 by 2560 size; with 512-pixel tiles that is 2560
        // / 512 = 5 tiles per side.
        m.put("1", new MapSize(2560, 2560));
        m.put("2", new MapSize(2560, 2560));
        m.put("3", new MapSize(2560, 2560));

        // Wrapped read-only once it is filled. The local map m is not kept anywhere else, so the
        // entries cannot change after class initialisation, and a put on MAP_DIMENSIONS throws
        // UnsupportedOperationException.
        MAP_DIMENSIONS = Collections.unmodifiableMap(m);
    }
    /** Klasy encji odpowiadające tabelom bazy danych.
     * Jeżeli zmieniono listę entities należy zaktualizować listę tabel */
    public static final Class<?>[] DATABASE_TABLES = {
            FieldOfStudy.class,
            StudentTimetable.class,
            Game.class,
            GameStage.class,
            StudentGame.class,
            Term.class,
            TeacherTerm.class,
            TeacherGroup.class,
            Assessment.class,
            TeacherAssessment.class,
            News.class,
            Building.class,
            BuildingFloor.class,
            Information.class,
            Room.class,
            StudentTermGrade.class,
            TeacherTermGrade.class,
            TeacherCourse.class
    };
}

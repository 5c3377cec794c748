/*
 * Static read helpers that look up entity rows in the local SQLite store. Each asks Globals for
 * the SQLiteHandler of one entity class, calls load with a WHERE clause using ? placeholders and
 * string arguments, and casts the returned objects to that class. Most single-item lookups return
 * the first match or null. The list methods copy every match into a typed list, which is empty
 * when nothing matches. The assessment lookups also run one more query per row to attach that
 * row's term grades.
 */
package pl.meldabex.wsiiz.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wsiiz.data.entities.Assessment;
import pl.meldabex.wsiiz.data.entities.Building;
import pl.meldabex.wsiiz.data.entities.BuildingFloor;
import pl.meldabex.wsiiz.data.entities.FieldOfStudy;
import pl.meldabex.wsiiz.data.entities.Game;
import pl.meldabex.wsiiz.data.entities.GameStage;
import pl.meldabex.wsiiz.data.entities.Information;
import pl.meldabex.wsiiz.data.entities.News;
import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.data.entities.StudentTermGrade;
import pl.meldabex.wsiiz.data.entities.StudentTimetable;
import pl.meldabex.wsiiz.data.entities.TeacherAssessment;
import pl.meldabex.wsiiz.data.entities.TeacherGroup;
import pl.meldabex.wsiiz.data.entities.TeacherTerm;
import pl.meldabex.wsiiz.data.entities.TeacherTermGrade;
import pl.meldabex.wsiiz.data.entities.Term;
import pl.meldabex.wsiiz.singletons.Globals;

public class SQLUtils {

	/**
	 * Finds a field of study by the server-side id in column FieldOfStudyId; id 7, for example, is
	 * passed as the argument "7". Returns null when no row matches, so callers must check.
	 */
	public static FieldOfStudy getFieldOfStudyByServerId(Context context, int fieldOfStudyId) {
            FieldOfStudy fieldOfStudy= null;
            
            SQLiteHandler sql = Globals.getSQLiteHandler(context, FieldOfStudy.class);
            List<Object> list = sql.load("FieldOfStudyId = ?", new String[]{String.valueOf(fieldOfStudyId)}, null, null, null);
            // If the column holds duplicates, only the first row returned is used.
            if (list.size() > 0){
            	fieldOfStudy = (FieldOfStudy)list.get(0);
            }
            return fieldOfStudy;
	}
        
	/**
	 * Same pattern keyed on TimetableId; the result is null when the timetable is not stored
	 * locally.
	 */
	public static StudentTimetable getStudentTimetableByServerId(Context context, int timetableId) {
            StudentTimetable st= null;
            
            SQLiteHandler sql = Globals.getSQLiteHandler(context, StudentTimetable.class);
            List<Object> list = sql.load("TimetableId = ?", new String[]{String.valueOf(timetableId)}, null, null, null);
            if (list.size() > 0){
            	st = (StudentTimetable)list.get(0);
            }
            return st;
	}
        
        /**
         * Looks up by GameId; the trailing spaces in the clause do not change the query.
         */
        public static Game getGame(Context context, int gameId){
         
            Game game = null;
            List<Object> list = Globals.getSQLiteHandler(context, Game.class).load("GameId = ?  ", new String[] {String.valueOf(gameId)}, null, null, null);
            if (list.size() > 0){
                game = (Game)list.get(0);
            }
            return game;
        }
        
        /**
         * Takes the id as a string and passes it through unchanged, unlike getNewsById, which
         * converts an int.
         */
        public static News getNews(Context context, String newsId){
         
            News news = null;
            List<Object> list = Globals.getSQLiteHandler(context, News.class).load("NewsId = ?  ", new String[] {newsId}, null, null, null);
            if (list.size() > 0){
                news = (News)list.get(0);
            }
            return news;
        }
        
        /**
         * Keyed on column StageId; null when absent.
         */
        public static GameStage getGameStage(Context context, int gameStageId){
         
            GameStage gameStage = null;
            List<Object> list = Globals.getSQLiteHandler(context, GameStage.class).load("StageId = ?  ", new String[] {String.valueOf(gameStageId)}, null, null, null);
            if (list.size() > 0){
                gameStage = (GameStage)list.get(0);
            }
            return gameStage;
        }
        
        /**
         * Keyed on TermId in the Term table.
         */
        public static Term getTerm(Context context, int termId){
         
            Term term = null;
            List<Object> list = Globals.getSQLiteHandler(context, Term.class).load("TermId = ?  ", new String[] {String.valueOf(termId)}, null, null, null);
            if (list.size() > 0){
                term = (Term)list.get(0);
            }
            return term;
        }
        
        /**
         * TeacherTerm rows are also keyed on TermId, but in their own table, so the same number
         * can match a different row here.
         */
        public static TeacherTerm getTeacherTerm(Context context, int termId){
         
            TeacherTerm teacherTerm = null;
            List<Object> list = Globals.getSQLiteHandler(context, TeacherTerm.class).load("TermId = ?  ", new String[] {String.valueOf(termId)}, null, null, null);
            if (list.size() > 0){
                teacherTerm = (TeacherTerm)list.get(0);
            }
            return teacherTerm;
        }
        
        /**
         * Keyed on BuildingId; null when absent.
         */
        public static Building getBuilding(Context context, int buildingId){
         
            Building building = null;
            List<Object> list = Globals.getSQLiteHandler(context, Building.class).load("BuildingId = ?  ", new String[] {String.valueOf(buildingId)}, null, null, null);
            if (list.size() > 0){
                building = (Building)list.get(0);
            }
            return building;
        }
        
        /**
         * Keyed on FloorId; null when absent.
         */
        public static BuildingFloor getBuildingFloor(Context context, int floorId){
         
            BuildingFloor buildingFloor = null;
            List<Object> list = Globals.getSQLiteHandler(context, BuildingFloor.class).load("FloorId = ?  ", new String[] {String.valueOf(floorId)}, null, null, null);
            if (list.size() > 0){
                buildingFloor = (BuildingFloor)list.get(0);
            }
            return buildingFloor;
        }
        
        /**
         * Keyed on RoomId; null when absent.
         */
        public static Room getRoom(Context context, int roomId){
         
            Room room = null;
            List<Object> list = Globals.getSQLiteHandler(context, Room.class).load("RoomId = ?  ", new String[] {String.valueOf(roomId)}, null, null, null);
            if (list.size() > 0){
                room = (Room)list.get(0);
            }
            return room;
        }
        
        /**
         * Substring search: the name is wrapped in %, so "A1" becomes "%A1%" and matches A101 or
         * BA1. Any % or _ in the input also act as wildcards, and a null name searches for the
         * text null. RoomShortName is passed as load's last argument, the slot that the other list
         * methods fill with a column such as Name or Year.
         */
        public static List<Room> getRoomsByName(Context context, String roomsShortName){
         
            List<Room> list = new ArrayList<Room>();
            List<Object> roomList = Globals.getSQLiteHandler(context, Room.class).load("RoomShortName LIKE ?  ", new String[] {"%" + roomsShortName + "%"}, null, null, "RoomShortName");
            for (int i = 0; i<roomList.size(); i++){
                list.add((Room)roomList.get(i));
            }
            return list;
        }
       
        public static List<TeacherTerm> getAllTeacherTerms(Context context){
         
            List<TeacherTerm> list = new ArrayList<TeacherTerm>();
            // There is no selection, so every stored teacher term is returned, with Year passed as
            // the last load argument.
            List<Object> termList = Globals.getSQLiteHandler(context, TeacherTerm.class).load(null, null, null, null, "Year");
            for (int i = 0; i<termList.size(); i++){
                list.add((TeacherTerm)termList.get(i));
            }
            return list;
        }
        
        public static List<TeacherAssessment> getAllTeacherAssessements(Context context, int grupaId, int SPrzedmiotId, int ZajeciaId){
         
            List<TeacherAssessment> list = new ArrayList<TeacherAssessment>();
            // All three ids must match together. Each assessment then gets its TeacherTermGrade
            // rows through a further query on its getId value, so n assessments cost n + 1
            // queries.
            List<Object> assessmentList = Globals.getSQLiteHandler(context, TeacherAssessment.class).load("GrupaId = ? AND SPrzedmiotId= ? AND ZajeciaId= ?  ", new String[] {String.valueOf(grupaId), String.valueOf(SPrzedmiotId), String.valueOf(ZajeciaId)}, null, null, null);
            for (int i = 0; i<assessmentList.size(); i++){
                TeacherAssessment ta = (TeacherAssessment)assessmentList.get(i);
                ta.setListOfGrages(getAllTermGradesForTeacherAssessment(context, ta.getId()));
                list.add(ta);
            }
            return list;
        }
        
        public static List<Term> getAllTerms(Context context, int fieldOfStudyId){
            
            List<Term> list = new ArrayList<Term>();
            // Terms of one field of study, with Number passed as the last load argument.
            List<Object> termList = Globals.getSQLiteHandler(context, Term.class).load("FieldOfStudyId = ?  ", new String[] {String.valueOf(fieldOfStudyId)}, null, null, "Number");
            for (int i = 0; i<termList.size(); i++){
                list.add((Term)termList.get(i));
            }
            return list;
        }
        
        public static List<Assessment> getAllAssessments(Context context, int termId){
         
            List<Assessment> list = new ArrayList<Assessment>();
            // Uses the same per-row grade loading as the teacher version, with StudentTermGrade
            // rows. The object read again from the list when adding is the same one that was just
            // given its grades.
            List<Object> assessmentList = Globals.getSQLiteHandler(context, Assessment.class).load("TermId = ?  ", new String[] {String.valueOf(termId)}, null, null, null);
            for (int i = 0; i<assessmentList.size(); i++){
                Assessment ass = (Assessment)assessmentList.get(i);
                ass.setListOfGrages(getAllTermGradesForAssessment(context, ass.getId()));
                list.add((Assessment)assessmentList.get(i));
            }
            return list;
        }
        
        public static List<StudentTermGrade> getAllTermGradesForAssessment(Context context, int assessementId){
         
            List<StudentTermGrade> list = new ArrayList<StudentTermGrade>();
            // Selects the grades whose AssessementId equals the given id, passing TermOrder last.
            // getAllAssessments and getAssessmentByAssessmentId call this with an assessment's
            // getId value.
            List<Object> gradesList = Globals.getSQLiteHandler(context, StudentTermGrade.class).load("AssessementId = ?  ", new String[] {String.valueOf(assessementId)}, null, null, "TermOrder");
            for (int i = 0; i<gradesList.size(); i++){
                list.add((StudentTermGrade)gradesList.get(i));
            }
            return list;
        }
        
        public static List<TeacherTermGrade> getAllTermGradesForTeacherAssessment(Context context, int assessementId){
         
            List<TeacherTermGrade> list = new ArrayList<TeacherTermGrade>();
            // Teacher counterpart reading TeacherTermGrade rows; getAllTeacherAssessements
            // attaches its result to each TeacherAssessment.
            List<Object> gradesList = Globals.getSQLiteHandler(context, TeacherTermGrade.class).load("AssessementId = ?  ", new String[] {String.valueOf(assessementId)}, null, null, "TermOrder");
            for (int i = 0; i<gradesList.size(); i++){
                list.add((TeacherTermGrade)gradesList.get(i));
            }
            return list;
        }
        
        public static List<TeacherGroup> getAllTeacherGroups(Context context, int termId){
         
            List<TeacherGroup> list = new ArrayList<TeacherGroup>();
            // Teacher groups of one term, selected by TermId with no column passed last.
            List<Object> teacherGroupsList = Globals.getSQLiteHandler(context, TeacherGroup.class).load("TermId = ?  ", new String[] {String.valueOf(termId)}, null, null, null);
            for (int i = 0; i<teacherGroupsList.size(); i++){
                list.add((TeacherGroup)teacherGroupsList.get(i));
            }
            return list;
        }
        
        public static List<News> getAllNews(Context context){
         
            List<News> list = new ArrayList<News>();
            // Every stored news item, with no selection and no column passed last, so the rows
            // come in whatever order load gives.
            List<Object> newsList = Globals.getSQLiteHandler(context, News.class).load(null, null, null, null, null);
            for (int i = 0; i<newsList.size(); i++){
                list.add((News)newsList.get(i));
            }
            return list;
        }
        
        public static List<Building> getAllBuildings(Context context){
         
            List<Building> list = new ArrayList<Building>();
            // Every building, with Name passed as the last load argument.
            List<Object> buildingList = Globals.getSQLiteHandler(context, Building.class).load(null, null, null, null, "Name");
            for (int i = 0; i<buildingList.size(); i++){
                list.add((Building)buildingList.get(i));
            }
            return list;
        }
        
        public static List<Information> getAllInformations(Context context){
         
            List<Information> list = new ArrayList<Information>();
            // Every information entry, with Title passed as the last load argument.
            List<Object> informationList = Globals.getSQLiteHandler(context, Information.class).load(null, null, null, null, "Title");
            for (int i = 0; i<informationList.size(); i++){
                list.add((Information)informationList.get(i));
            }
            return list;
        }
        
        
        public static News getNewsById(Context context, int newsId){
            
            News news = null;
            // Unlike getNews, the loop keeps overwriting news, so with several matching rows the
            // last one is returned; the result is null when none match.
            List<Object> newsList = Globals.getSQLiteHandler(context, News.class).load("NewsId = ?  ", new String[] {String.valueOf(newsId)}, null, null, null);
            for (int i = 0; i<newsList.size(); i++){
                news = ((News)newsList.get(i));
            }
            return news;
	}
        
        public static Assessment getAssessmentByAssessmentId(Context context, int assessmentId) {
            
            Assessment assessment = null;
            // Also keeps the last matching row, but loads grades for every match along the way.
            // The match is on column AssessmentId, while the grade query uses the object's getId
            // value.
            List<Object> assessmentList = Globals.getSQLiteHandler(context, Assessment.class).load("AssessmentId = ?  ", new String[] {String.valueOf(assessmentId)}, null, null, null);
            for (int i = 0; i<assessmentList.size(); i++){
                assessment = ((Assessment)assessmentList.get(i));
                assessment.setListOfGrages(getAllTermGradesForAssessment(context, assessment.getId()));
            }
            return assessment;
		
    }
}

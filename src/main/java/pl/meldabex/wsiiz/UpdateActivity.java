/*
 * Lets the user pick categories of student data and refreshes each one from the backend into
 * preferences and the local SQLite tables, one request at a time. Checkbox listeners fill the
 * updateElements queue, and the Update button calls checkUpdate. checkUpdate removes the head
 * element, shows its progress bar and calls the matching update method, which sends a request
 * through Globals.getBackend().invokerRequest with a callback. Each callback checks mCancel and
 * its stored request id, saves the reply, marks its category done and calls checkUpdate again for
 * the next element; timetable parsing goes through an AsyncTask. An instance made with the Context
 * constructor stays in serviceMode, where checkUpdate does nothing and the news, terms and
 * assessments callbacks report through local broadcasts instead.
 */
package pl.meldabex.wsiiz;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Assessment;
import pl.meldabex.wsiiz.data.entities.Building;
import pl.meldabex.wsiiz.data.entities.BuildingFloor;
import pl.meldabex.wsiiz.data.entities.Game;
import pl.meldabex.wsiiz.data.entities.GameStage;
import pl.meldabex.wsiiz.data.entities.Information;
import pl.meldabex.wsiiz.data.entities.News;
import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.data.entities.StudentGame;
import pl.meldabex.wsiiz.data.entities.StudentTimetable;
import pl.meldabex.wsiiz.data.entities.Term;
import pl.meldabex.wsiiz.singletons.CalendarUtils;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

/**
 * Each category has a group, progress bar, checkbox and info text, all looked up in onCreate. A
 * category's info text becomes visible once its reply has been stored.
 */
public class UpdateActivity extends BaseActivity {
    Button mCancelButton;
    Button mUpdateButton;
    /**
     * SendBroadcast uses this action for every local broadcast. A receiver tells a finished
     * element from an error by the extra it carries: "UPDATE_ELEMENT" holds the enum ordinal, and
     * "ERROR" holds a message.
     */
    public static final String UPDATE_IS_DONE = "pl.wu.SendUpdateDone";
    /**
     * Holds the simple class name of the calling screen, taken from the SOURCE_ACTIVITY extra.
     * While it is empty, every group stays visible and none is preselected.
     */
    private String mSourceActivity;
    private ViewGroup mProfileGroup;
    private ViewGroup mPaymentGroup;
    private ViewGroup mTimetableGroup;
    private ViewGroup mGamesGroup;
    private ViewGroup mAssessmentsGroup;
    private ViewGroup mNewsGroup;
    private ViewGroup mInformationsGroup;
    private ViewGroup mRoomsGroup;
    private ViewGroup mBuildingsGroup;
    private ProgressBar mProfileProgressBar;
    private ProgressBar mPaymentProgressBar;
    private ProgressBar mTimetableProgressBar;
    private ProgressBar mGamesProgressBar;
    private ProgressBar mAssessmentsProgressBar;
    private ProgressBar mNewsProgressBar;
    private ProgressBar mInformationsProgressBar;
    private ProgressBar mRoomsProgressBar;
    private ProgressBar mBuildingsProgressBar;
    private CheckBox mProfileCheckbox;
    private CheckBox mPaymentCheckbox;
    private CheckBox mTimetableCheckbox;
    private CheckBox mGamesCheckbox;
    private CheckBox mAssessmentsCheckbox;
    private CheckBox mNewsCheckbox;
    private CheckBox mInformationsCheckbox;
    private CheckBox mRoomsCheckbox;
    private CheckBox mBuildingsCheckbox;
    private TextView mProfileInfo;
    private TextView mPaymentInfo;
    private TextView mTimetableInfo;
    private TextView mGamesInfo;
    private TextView mAssessmentsInfo;
    private TextView mNewsInfo;
    private TextView mInformationsInfo;
    private TextView mRoomsInfo;
    private TextView mBuildingsInfo;
    private UpdateElements mElementsToUpgradeinBackGround;
    /**
     * Each of these holds the id that invokerRequest returned for the latest request of its kind.
     * A callback handles a reply only when its rid equals the stored id. While mCancel is false, a
     * reply with any other id does nothing.
     */
    private int mGameRequestId = 0;
    private int mProfileRequestId = 0;
    private int mPaymentRequestId = 0;
    private int mAcademicRequestId = 0;
    private int mTimetableRequestId = 0;
    private int mTermsRequestId = 0;
    private int mAssessmentsRequestId = 0;
    private int mNewsRequestId = 0;
    private int mInformationsRequestId = 0;
    private int mRoomsRequestId = 0;
    private int mBuildingsRequestId = 0;
    
    /**
     * True from an Update click until the queue runs empty or the run is cancelled. While it is
     * true, checking a box adds nothing to the queue, but unchecking one still removes its
     * elements.
     */
    private boolean mStarted = false;
    /**
     * Set by the Cancel button. Every callback that sees it calls onCancelUpdate instead of
     * storing its reply, and the timetable task checks it before each row.
     */
    private boolean mCancel = false;
    
    /**
     * Pending elements in the order their boxes were checked; checkUpdate always works on index 0.
     * The timetable box adds ACADEMIC_YEAR before TIMETABLE, and the assessments box adds TERMS
     * before ASSESSMENTS, so the dates and terms arrive before the step that needs them. It stays
     * null in service mode.
     */
    private ArrayList<UpdateElements> updateElements = null;
    /**
     * termsCallback fills this with the saved terms in server order. The ASSESSMENTS branch of
     * checkUpdate then takes one term from the front for each grades request.
     */
    private ArrayList<Term> mTermsList = null;
    /**
     * Written by updateAssessments just before it sends a request. assessmentsCallback loads this
     * term to attach the grades, which works because checkUpdate has only one grades request out
     * at a time.
     */
    private int mCurrentTermId = 0;
    
    /**
     * Only the Context constructor sets this. SendBroadcast passes it to LocalBroadcastManager.
     */
    private Context context;
    
    /**
     * SendBroadcast puts the ordinal of these constants into its intent, so reordering them
     * changes the numbers that receivers get.
     */
    public enum UpdateElements
    {
    	PROFILE,
    	GAME,
    	PAYMENTS,
    	ACADEMIC_YEAR,
    	TIMETABLE,
    	TERMS,
    	ASSESSMENTS,
    	NEWS,
    	INFOS,
    	ROOMS,
    	BUILDINGS 
    }
    
    /**
     * Android creates the screen through this constructor; onCreate then sets it up.
     */
    public UpdateActivity(){
    }
    /**
     * This constructor serves callers outside the activity lifecycle. It sets only context (also
     * as its base context, for resources and the database) and mTermsList, so views and
     * updateElements stay null. The callbacks reached from UpdateElem touch views only behind
     * serviceMode checks.
     */
    public UpdateActivity(Context ctx){
    	context = ctx;
    	attachBaseContext(ctx);
    	 // termsCallback clears and refills this list, so it must exist before updateTerms is
    	 // called through UpdateElem.
    	 mTermsList = new ArrayList<Term>();
    }
    /**
     * Changes visibility only outside service mode, because the views are never looked up there.
     * newsCallback uses it so that the same code runs in both modes.
     */
    public void SetVisible(View v,int visible)
    {
    	if(serviceMode==false)
    		v.setVisibility(visible);
    }
    /**
     * On a reply with "dane_personalne_stud", stores that object under the same preference key and
     * refills the object from Globals.getStudentPersonalData() with it. Unchecking the box fires
     * its listener, which tries to remove PROFILE from the queue; checkUpdate has already removed
     * it, so ArrayList.remove changes nothing.
     */
    private Backend.Callback profileCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            // The id test drops replies to earlier requests of the same kind. The mCancel test
            // stops a reply from being stored once the user has cancelled.
            if (!mCancel && mProfileRequestId == rid) {
                mProfileProgressBar.setVisibility(View.GONE);
                try {
                    if (!result.isNull("dane_personalne_stud")) {
                        Preferences.setJSONDatabaseKey("dane_personalne_stud", result.getJSONObject("dane_personalne_stud"));
                        Globals.getStudentPersonalData().reFill(result.getJSONObject("dane_personalne_stud"));
                        mProfileInfo.setVisibility(View.VISIBLE);
                        mProfileCheckbox.setChecked(false);
                    } else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                    	// An "httperror" status ends the whole run. onCancelUpdate empties the
                    	// queue, so the checkUpdate call below finds nothing left and only resets
                    	// the buttons.
                    	onCancelUpdate();
                    	Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                // This runs after a stored reply, an error status, a reply with neither key, or a
                // JSON failure, so the queue moves on in each of those cases.
                checkUpdate();
            } else if(mCancel) {
            	// A reply that arrives after Cancel resets the screen whatever its request id.
            	onCancelUpdate();
            }
        }
    };
    
    private Backend.Callback paymentsCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            if (!mCancel && mPaymentRequestId == rid) {
                mPaymentProgressBar.setVisibility(View.GONE);
                try {
                    //odebranie html
                    String json = Html.fromHtml(result.toString().replace("<br>","\\n")).toString();
                    // Above, the reply is turned back into text, each "<br>" is replaced with a
                    // backslash followed by n (a newline escape inside a JSON string), and
                    // Html.fromHtml turns tags and entities into plain text. Here that text is
                    // parsed again. If it no longer parses, the JSONException is caught and
                    // checkUpdate still runs.
                    JSONObject filteredResult = new JSONObject(json);
                    
                    // Only the "dane_finansowe" object is kept, stored as a preference key. No
                    // table is touched.
                    if (!filteredResult.isNull("dane_finansowe")) {
                    	Preferences.setJSONDatabaseKey("dane_finansowe",filteredResult.getJSONObject("dane_finansowe"));
                    	mPaymentInfo.setVisibility(View.VISIBLE);
                    	mPaymentCheckbox.setChecked(false);
                    } else if(!filteredResult.isNull("Status") && filteredResult.getString("Status").equals("httperror"))
                    {
                    	onCancelUpdate();
                    	Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
            } else if(mCancel) {
            	onCancelUpdate();
            }
        }
    };
    
    /**
     * Inserts or updates each game from "gry", then its stages, then deletes games the server no
     * longer lists together with their stages and StudentGame rows. For ids 3 and 5,
     * listOfGamesIds becomes '3', '5' and the delete filter reads GameId NOT IN ( '3', '5' ). An
     * empty "gry" array leaves the list empty, so no local game is removed.
     */
    private Backend.Callback gameCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            if (!mCancel && rid == mGameRequestId) {
                mGamesProgressBar.setVisibility(View.GONE);
                try {
                    if (!result.isNull("gry")) {
                        final JSONArray arr = result.getJSONArray("gry");
                        // The quoted ids are joined with ", " and the first id gets no leading
                        // separator, so the string can go straight into a NOT IN clause.
                        String listOfGamesIds = "";
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jGame = arr.getJSONObject(i);
                            Game serverGame = new Game(jGame);
                            Game gameToSave = serverGame;
                            if(i==0)
                            	listOfGamesIds+="\'"+String.valueOf(serverGame.getGameId())+"\'";
                            else
                            	listOfGamesIds+=", \'"+String.valueOf(serverGame.getGameId())+"\'";
                            // When the game is already stored, the server values are copied onto
                            // the loaded object and that object is saved in place of the freshly
                            // parsed one.
                            Game localGame = SQLUtils.getGame(UpdateActivity.this, serverGame.getGameId());
                            if (localGame != null) {
                                localGame.copyFrom(serverGame);
                                gameToSave = localGame;
                            }
                            
                            
                            // Stages are synced only when the game row was saved, and only when
                            // the game carries an "Etapy" array.
                            if(Globals.getSQLiteHandler(UpdateActivity.this, Game.class).save(gameToSave))
                            {
                            	if(!jGame.isNull("Etapy"))
                            	{
                            		JSONArray stages = jGame.getJSONArray("Etapy");
                            		
                            		 String listOfGameStagesIds = "";
                            		for(int stageIndex =0; stageIndex<stages.length();stageIndex++)
                            		{
                            			GameStage serverGameStage = new GameStage(stages.getJSONObject(stageIndex), serverGame.getGameId());
                            			 if(stageIndex==0)
                            				 listOfGameStagesIds+="\'"+String.valueOf(serverGameStage.getStageId())+"\'";
                                         else
                                        	 listOfGameStagesIds+=", \'"+String.valueOf(serverGameStage.getStageId())+"\'";
                            			
                            			 GameStage localGameStage = SQLUtils.getGameStage(UpdateActivity.this, serverGameStage.getStageId());
                                         GameStage gameStageToSave = serverGameStage;
                                         if (localGameStage != null) {
                                        	 localGameStage.copyFrom(serverGameStage);
                                        	 gameStageToSave = localGameStage;
                                         }
                                         Globals.getSQLiteHandler(UpdateActivity.this, GameStage.class).save(gameStageToSave);
                            		}
                            		 // The stage delete is limited to this game through the bound
                            		 // GameId, so stages of other games survive. An empty "Etapy"
                            		 // array leaves the id list empty and deletes nothing.
                            		 if(!listOfGameStagesIds.equals("")){
                                 		Globals.getSQLiteHandler(UpdateActivity.this, GameStage.class).delete("StageId NOT IN ( " + listOfGameStagesIds + " ) AND GameId = ? ", new String[] { (String.valueOf(gameToSave.getGameId())) });
                                 	}
                            	}
                            }
                        }
                        if(!listOfGamesIds.equals("")){
                        	// The games about to go are loaded before they are deleted, so that
                        	// their stage and StudentGame rows can be removed first by GameId.
                        	List<Object> removedGameItems = Globals.getSQLiteHandler(UpdateActivity.this, Game.class).load("GameId NOT IN ( " + listOfGamesIds + " )  ", null, null, null, null);
                        	
                        	for(int i=0;i<removedGameItems.size();i++)
                        	{
                        		Game g = (Game)removedGameItems.get(i);
                        		Globals.getSQLiteHandler(UpdateActivity.this, GameStage.class).delete("GameId = ? ", new String[] { (String.valueOf(g.getGameId())) });
                        		Globals.getSQLiteHandler(UpdateActivity.this, StudentGame.class).delete("GameId = ? ", new String[]{ (String.valueOf(g.getGameId())) });
                        	}
                        	
                        	Globals.getSQLiteHandler(UpdateActivity.this, Game.class).delete("GameId NOT IN ( " + listOfGamesIds + " )  ", null);
                        }
                        // The info text and the unchecked box mark the games step as finished on
                        // screen.
                        mGamesInfo.setVisibility(View.VISIBLE);
                        mGamesCheckbox.setChecked(false);
                    } else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                    	onCancelUpdate();
                    	Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    }
                 } catch(JSONException e) {
                	e.printStackTrace();
                }
                checkUpdate();
            } else if(mCancel) {
            	onCancelUpdate();
            }
        }
    };
    
    /**
     * Stores the "rok_akademicki" object. TIMETABLE, which the same checkbox queued right after
     * ACADEMIC_YEAR, then reads the term dates from Globals.getAcademicYear(). This callback
     * leaves the timetable progress bar showing; the TIMETABLE step hides it.
     */
    private Backend.Callback academicYearCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            if (!mCancel && mAcademicRequestId == rid) {
                try {
                    if (!result.isNull("rok_akademicki")) {
                        Preferences.setJSONDatabaseKey("rok_akademicki", result.getJSONObject("rok_akademicki"));
                        // On success, checkUpdate is posted to the main thread. On the other paths
                        // it is called directly.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                checkUpdate();
                            }
                        });
                    } else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                    	onCancelUpdate();
                    	Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    } else {
                    	// A reply that has neither the year nor an error status still moves the
                    	// queue on; TIMETABLE then finds no dates and skips its request.
                    	checkUpdate();
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    checkUpdate();
                }
            } else if(mCancel) {
            	onCancelUpdate();
            }
        }
    };
    
    /**
     * Hands the "plan_zajec" array to ParseTimatableTask and does not call checkUpdate itself. The
     * task's onPostExecute continues the queue once the rows are stored.
     */
    private Backend.Callback timetableCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            if (!mCancel && mTimetableRequestId == rid) {
                try {
                    if (!result.isNull("plan_zajec")) {
                        JSONArray jsonTimetableArray = result.getJSONArray("plan_zajec");
                        // The parsing and database writes run in doInBackground, away from the
                        // main thread.
                        new ParseTimatableTask().execute(jsonTimetableArray);
                    }
                    else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                    	// On the two failure paths below, the progress bar is hidden here because
                    	// no task will run to hide it.
                    	mTimetableProgressBar.setVisibility(View.GONE);
                    	onCancelUpdate();
                    	Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch(JSONException e) {
                	mTimetableProgressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    checkUpdate();
                }
            } else if(mCancel) {
            	onCancelUpdate();
            }
        }
    };
    
    /**
     * Rebuilds mTermsList from "semestry", inserts or updates each term, then deletes terms the
     * server no longer lists along with their assessments. It serves the activity queue and also
     * UpdateElem in service mode, which is why its error reporting is split by serviceMode.
     */
    private Backend.Callback termsCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            if (!mCancel && mTermsRequestId == rid) {
                try {
                    if (!result.isNull("semestry")) {
                        JSONArray terms = result.getJSONArray("semestry");
                        // Clearing first keeps terms from an earlier run out of the grades queue.
                        mTermsList.clear();
                        String listOfTermsIds = "";
                        // The current field-of-study id is read once and passed into every Term
                        // built from this reply.
                        int fieldOfStudy = Preferences.getFieldOfStudyId();
                        for (int i = 0; i < terms.length(); i++) {
                            JSONObject term = terms.getJSONObject(i);
                            Term serverTerm = new Term(term, fieldOfStudy);
                            Term termToSave = serverTerm;
                            
                            if(i==0)
                            	listOfTermsIds+="\'"+String.valueOf(serverTerm.getTermId())+"\'";
                            else
                            	listOfTermsIds+=", \'"+String.valueOf(serverTerm.getTermId())+"\'";
                            
                            Term localTerm = SQLUtils.getTerm(UpdateActivity.this, serverTerm.getTermId());
                            if (localTerm != null) {
                                localTerm.copyFrom(serverTerm);
                                termToSave = localTerm;
                            }
                            Globals.getSQLiteHandler(UpdateActivity.this, Term.class).save(termToSave);
                            // The saved instance goes into the list, so updateAssessments later
                            // reads its id from the object that is in the database.
                            mTermsList.add(termToSave);
                        }
                        
                        if(!listOfTermsIds.equals(""))
                        {
                        	// The terms about to be removed are loaded first so that their
                        	// Assessment rows can be deleted by TermId. Once they are gone, their
                        	// grades cannot remain.
                        	List<Object> removedTermItems = Globals.getSQLiteHandler(UpdateActivity.this, Term.class).load("TermId NOT IN ( " + listOfTermsIds + " )  ", null, null, null, null);
                        	for(int i=0;i<removedTermItems.size();i++)
                        	{
                        		Term t = (Term)removedTermItems.get(i);
                        		Globals.getSQLiteHandler(UpdateActivity.this, Assessment.class).delete("TermId = ? ", new String[]{ (String.valueOf(t.getTermId())) });
                        	}
                        	
                        	// An empty "semestry" array leaves listOfTermsIds empty, so this
                        	// delete is skipped and every stored term is kept.
                        	Globals.getSQLiteHandler(UpdateActivity.this, Term.class).delete("TermId NOT IN ( " + listOfTermsIds + " )  ", null);
                        }
                        // This status flag is set only when a "semestry" array arrived.
                        Preferences.setUpdateAssessmentStatus(true);
                    }
                    else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                    	onCancelUpdate();
                    	if(serviceMode==false)
                    		Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    	// Service mode has no views, so the failure is reported as an ERROR
                    	// broadcast.
                    	SendBroadcast(null,getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    SendBroadcast(null,getString(R.string.SERVER_NOT_RESPONDING));
                }
                // In activity mode the next element is normally ASSESSMENTS, which now uses the
                // new mTermsList. In service mode checkUpdate does nothing, and the TERMS
                // broadcast below also goes out after an ERROR broadcast.
                checkUpdate();
                SendBroadcast(UpdateElements.TERMS,"");
            } else if(mCancel) {
            	onCancelUpdate();
            }
        }
    };
    
    
    /**
     * Attaches the "oceny" object to the term whose id is in mCurrentTermId by calling
     * registerAssessments. With three terms, the first two replies leave the screen as it is. The
     * third arrives after mTermsList has been emptied, so it hides the progress bar, shows the
     * info text and unchecks the box.
     */
    private Backend.Callback assessmentsCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            if (!mCancel && mAssessmentsRequestId == rid) {
                try {
                    if (!result.isNull("oceny")) {
                        Term term = SQLUtils.getTerm(UpdateActivity.this, mCurrentTermId);
                        term.registerAssessments(UpdateActivity.this, result.getJSONObject("oceny"));
                        // An empty mTermsList means this reply answers the last term taken by
                        // checkUpdate. The serviceMode test keeps the null views of a service
                        // instance untouched.
                        if(mTermsList.size()==0 && serviceMode==false)
                        {
                        	mAssessmentsProgressBar.setVisibility(View.GONE);
                        	mAssessmentsInfo.setVisibility(View.VISIBLE);
                        	mAssessmentsCheckbox.setChecked(false);
                        }
                    }
                    else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                    	onCancelUpdate();
                    	if(serviceMode==false)
                    		Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    	SendBroadcast(null,getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch(JSONException e) {
                	e.printStackTrace();
                	SendBroadcast(null,getString(R.string.SERVER_NOT_RESPONDING));
                }
                // The ASSESSMENTS broadcast goes out once per reply, so a service instance sends
                // one for every term requested.
                checkUpdate();
                SendBroadcast(UpdateElements.ASSESSMENTS,"");
            } else if(mCancel) {
            	onCancelUpdate();
            }
        }
    };
    
    /**
     * Inserts or updates each item of "ogloszenia" by news id. Items missing from the reply are
     * not deleted. It runs in both modes: views change only through SetVisible or behind
     * serviceMode checks.
     */
    private Backend.Callback newsCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            if (!mCancel && mNewsRequestId == rid) {
                // SetVisible is used in place of setVisibility because the view is null in service
                // mode.
                SetVisible(mNewsProgressBar, View.GONE);
                try {
                    if (!result.isNull("ogloszenia")) {
                        final JSONArray arr = result.getJSONArray("ogloszenia");
                        // Each item is matched with stored news by its id, so a repeated reply
                        // updates the existing rows instead of adding new ones.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jNews = arr.getJSONObject(i);
                            News serverNews = new News(jNews);
                            News newsToSave = serverNews;
                            News localNews = SQLUtils.getNews(UpdateActivity.this, serverNews.getNewsId());
                                if (localNews != null) {
                                localNews.copyFrom(serverNews);
                                newsToSave = localNews;
                            }
                            Globals.getSQLiteHandler(UpdateActivity.this, News.class).save(newsToSave);
                        }
                        // This status flag is set only when the "ogloszenia" key was present.
                        Preferences.setUpdateNewsStatus(true);
                        SetVisible(mNewsInfo, View.VISIBLE);
                        if(serviceMode==false)
                        	mNewsCheckbox.setChecked(false);
                    }
                    else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                    	onCancelUpdate();
                    	if(serviceMode==false)
                    		Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    	SendBroadcast(null,getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
                SendBroadcast(UpdateElements.NEWS,"");
            } else if(mCancel) {
            	onCancelUpdate();
            }
        }
    };
    
    /**
     * Replaces the whole Information table with the "informacje" array: every row is deleted
     * before the new ones are saved. An empty array leaves the table empty, while a reply without
     * the key leaves the table as it was.
     */
    private Backend.Callback informationsCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            if (!mCancel && mInformationsRequestId == rid) {
                mInformationsProgressBar.setVisibility(View.GONE);
                try {
                    if (!result.isNull("informacje")) {
                        // Passing null as both the filter and its arguments removes every
                        // Information row.
                        Globals.getSQLiteHandler(UpdateActivity.this, Information.class).delete(null, null);
                        final JSONArray arr = result.getJSONArray("informacje");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jInfo = arr.getJSONObject(i);
                            Information info = new Information(jInfo);
                            Globals.getSQLiteHandler(UpdateActivity.this, Information.class).save(info);
                        }
                        mInformationsInfo.setVisibility(View.VISIBLE);
                        mInformationsCheckbox.setChecked(false);
                    }
                    else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                    	onCancelUpdate();
                    	Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
            } else if(mCancel) {
            	onCancelUpdate();
            }
        }
    };
    
    /**
     * Inserts or updates each room from "sale", then deletes rooms whose ids the reply did not
     * list. No other table is cleaned up here.
     */
    private Backend.Callback roomsCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            if (!mCancel && mRoomsRequestId == rid) {
                mRoomsProgressBar.setVisibility(View.GONE);
                try {
                    if (!result.isNull("sale")) {
                        final JSONArray arr = result.getJSONArray("sale");
                        String listOfRoomsIds = "";
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jRoom = arr.getJSONObject(i);
                            Room serverRoom = new Room(jRoom);
                            Room roomToSave = serverRoom;
                            
                            if(i==0)
                            	listOfRoomsIds+="\'"+String.valueOf(serverRoom.getRoomId())+"\'";
                            else
                            	listOfRoomsIds+=", \'"+String.valueOf(serverRoom.getRoomId())+"\'";
                            
                            Room localRoom = SQLUtils.getRoom(UpdateActivity.this, serverRoom.getRoomId());
                            
                            if (localRoom != null) {
                                 localRoom.copyFrom(serverRoom);
                                 roomToSave = localRoom;
                            }
                            Globals.getSQLiteHandler(UpdateActivity.this, Room.class).save(roomToSave);
                        }
                        
                        // An empty "sale" array skips this delete, so no stored room is removed.
                        if(!listOfRoomsIds.equals(""))
                        	Globals.getSQLiteHandler(UpdateActivity.this, Room.class).delete("RoomId NOT IN ( " + listOfRoomsIds + " )  ", null);
                     
                     	
                        mRoomsInfo.setVisibility(View.VISIBLE);
                        mRoomsCheckbox.setChecked(false);
                    }else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                    	onCancelUpdate();
                    	Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
            } else if(mCancel) {
            	onCancelUpdate();
            }
        }
    };
    
   
    /**
     * Works like gameCallback, with floors in place of stages. Each saved building's "pietra"
     * floors are inserted or updated and its unlisted floors deleted. Then buildings the server
     * dropped are removed, after their floors.
     */
    private Backend.Callback buildingsCallback = new Backend.Callback() {
        public void run(int rid, JSONObject result) {
            if (!mCancel && mBuildingsRequestId == rid) {
                mBuildingsProgressBar.setVisibility(View.GONE);
                try {
                    if (!result.isNull("budynki")) {
                        final JSONArray arr = result.getJSONArray("budynki");
                        String listOfBuildingIds = "";
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jBuilding = arr.getJSONObject(i);
                            Building serverBuilding = new Building(jBuilding);
                            Building buildingToSave = serverBuilding;
                            
                            if(i==0)
                            	listOfBuildingIds+="\'"+String.valueOf(serverBuilding.getBuildingId())+"\'";
                            else
                            	listOfBuildingIds+=", \'"+String.valueOf(serverBuilding.getBuildingId())+"\'";
                            
                            Building localBuilding = SQLUtils.getBuilding(UpdateActivity.this, serverBuilding.getBuildingId());
                            
                            if (localBuilding != null) {
                                 localBuilding.copyFrom(serverBuilding);
                                 buildingToSave = localBuilding;
                            }
                            // Floors are synced only when the building row was saved and it
                            // carries a "pietra" array.
                            if(Globals.getSQLiteHandler(UpdateActivity.this, Building.class).save(buildingToSave))
                            {
                            	if(!jBuilding.isNull("pietra"))
                            	{
                            		JSONArray floors = jBuilding.getJSONArray("pietra");
                            		
                            		 String listOfFloorsIds = "";
                            		for(int floorIndex =0; floorIndex<floors.length();floorIndex++)
                            		{
                            			// A BuildingFloor is built from the floor object alone,
                            			// unlike GameStage, which is also given its game's id.
                            			BuildingFloor serverBuildingFloor = new BuildingFloor(floors.getJSONObject(floorIndex));
                            			 if(floorIndex==0)
                            				 listOfFloorsIds+="\'"+String.valueOf(serverBuildingFloor.getFloorId())+"\'";
                                         else
                                        	 listOfFloorsIds+=", \'"+String.valueOf(serverBuildingFloor.getFloorId())+"\'";
                            			
                            			 BuildingFloor localBuildingFloor = SQLUtils.getBuildingFloor(UpdateActivity.this, serverBuildingFloor.getFloorId());
                            			 BuildingFloor buildingFloorToSave = serverBuildingFloor;
                                         if (localBuildingFloor != null) {
                                         	localBuildingFloor.copyFrom(serverBuildingFloor);
                                        	 buildingFloorToSave = localBuildingFloor;
                                         }
                                         Globals.getSQLiteHandler(UpdateActivity.this, BuildingFloor.class).save(buildingFloorToSave);
                            		}
                            		
                            	
                            		 // The bound BuildingId limits the delete to this building's
                            		 // floors. An empty "pietra" array deletes nothing.
                            		 if(!listOfFloorsIds.equals("")){
                            			 	Globals.getSQLiteHandler(UpdateActivity.this, BuildingFloor.class).delete("FloorId NOT IN ( " + listOfFloorsIds + " )  AND BuildingId = ? ", new String[] { String.valueOf(buildingToSave.getBuildingId()) });
                                     }

                            	}                           	
                            }
                        }
                        
                        if(!listOfBuildingIds.equals("")){
                        	// Buildings to be removed are loaded first so their floors can be
                        	// deleted by BuildingId before the building rows go.
                        	List<Object> removedBuildingItems = Globals.getSQLiteHandler(UpdateActivity.this, Building.class).load("BuildingId NOT IN ( " + listOfBuildingIds + " )  ", null, null, null, null);
                        	
                        	for(int i=0;i<removedBuildingItems.size();i++)
                        	{
                        		Building b = (Building)removedBuildingItems.get(i);
                        		Globals.getSQLiteHandler(UpdateActivity.this, BuildingFloor.class).delete("BuildingId = ? ", new String[] { (String.valueOf(b.getBuildingId())) });
                        	}
                        	
                        	Globals.getSQLiteHandler(UpdateActivity.this, Building.class).delete("BuildingId NOT IN ( " + listOfBuildingIds + " )  ", null);
                        }
                        
                        // Marks buildings as updated only after a "budynki" reply has been stored.
                        Preferences.setUpdateBuildingtStatus(true);
                        mBuildingsInfo.setVisibility(View.VISIBLE);
                        mBuildingsCheckbox.setChecked(false);
                    } else if(!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                    	onCancelUpdate();
                    	Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
            } else if(mCancel) {
            	onCancelUpdate();
            }
        }
    };
    /**
     * Starts true, so an instance made with the Context constructor stays in service mode.
     * onCreate sets it to false before any view is used, and every serviceMode check in this class
     * relies on that.
     */
    private boolean serviceMode = true;
    /**
     * Looks up every category's views and attaches the checkbox and button listeners. It then
     * hides categories for demo mode or for a given source screen.
     */
    @Override

    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        ViewGroup header = (ViewGroup)findViewById(R.id.header);
        TextView pageTitleTextView = (TextView) header.findViewById(R.id.pageTitle);
        pageTitleTextView.setText(getString(R.string.UPDATE_TITLE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSourceActivity = "";

        // A SOURCE_ACTIVITY extra holding an empty string is treated the same as a missing one.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("SOURCE_ACTIVITY")) {
                if (!extras.getString("SOURCE_ACTIVITY").equals("")) {
                    mSourceActivity = extras.getString("SOURCE_ACTIVITY");
                }
            }
        }
        
        // This must come before any listener can fire: the listeners write into updateElements,
        // and showSourceActivityOption calls setChecked(true), which fires them while onCreate is
        // still running.
        serviceMode = false;
        updateElements = new ArrayList<UpdateElements>();
        mTermsList = new ArrayList<Term>();
        mProfileGroup = (ViewGroup) findViewById(R.id.profileGroup);
		mProfileProgressBar = (ProgressBar) findViewById(R.id.profileProgressBar);
		mProfileCheckbox = (CheckBox) findViewById(R.id.profileCheckbox);
		mProfileInfo = (TextView) findViewById(R.id.profileInfo);
		
		// All nine listeners follow one pattern. A check adds the category's elements only while
		// no run is going, and an uncheck always removes them. Because callbacks uncheck a
		// finished box, the listener also fires then, but that element has already left the queue.
		mProfileCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked  && !mStarted) {
	            	updateElements.add(UpdateElements.PROFILE);
	            } else if (!isChecked) {
	            	updateElements.remove(UpdateElements.PROFILE);
	            }
	         }
		});
		
		mRoomsGroup = (ViewGroup) findViewById(R.id.roomsGroup);
		mRoomsProgressBar = (ProgressBar) findViewById(R.id.roomsProgressBar);
		mRoomsCheckbox = (CheckBox) findViewById(R.id.roomsCheckbox);
		mRoomsInfo = (TextView) findViewById(R.id.roomsInfo);
		
		mRoomsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked  && !mStarted) {
	            	updateElements.add(UpdateElements.ROOMS);
	            } else if (!isChecked) {
	            	updateElements.remove(UpdateElements.ROOMS);
	            }
	         }
		});
		
		mBuildingsGroup = (ViewGroup) findViewById(R.id.buildingsGroup);
		mBuildingsProgressBar = (ProgressBar) findViewById(R.id.buildingsProgressBar);
		mBuildingsCheckbox = (CheckBox) findViewById(R.id.buildingsCheckbox);
		mBuildingsInfo = (TextView) findViewById(R.id.buildingsInfo);
		
		mBuildingsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked  && !mStarted) {
	            	updateElements.add(UpdateElements.BUILDINGS);
	            } else if (!isChecked) {
	            	updateElements.remove(UpdateElements.BUILDINGS);
	            }
	         }
		});
		mPaymentGroup = (ViewGroup) findViewById(R.id.paymentGroup);
		mPaymentProgressBar = (ProgressBar) findViewById(R.id.paymentProgressBar);
		mPaymentCheckbox = (CheckBox) findViewById(R.id.paymentCheckbox);
		mPaymentInfo = (TextView) findViewById(R.id.paymentInfo);
		
		
		mPaymentCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked  && !mStarted) {
	            	updateElements.add(UpdateElements.PAYMENTS);
	            } else if (!isChecked) {
	            	updateElements.remove(UpdateElements.PAYMENTS);
	            }
	         }
		});
		
		mTimetableGroup = (ViewGroup) findViewById(R.id.timetableGroup);
		mTimetableProgressBar = (ProgressBar) findViewById(R.id.timetableProgressBar);
		mTimetableCheckbox = (CheckBox) findViewById(R.id.timetableCheckbox);
		mTimetableInfo = (TextView) findViewById(R.id.timetableInfo);
		
		
		// Two elements are added in a fixed order, so ACADEMIC_YEAR is fetched before TIMETABLE
		// reads its dates. An uncheck removes both.
		mTimetableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked  && !mStarted) {
	            	updateElements.add(UpdateElements.ACADEMIC_YEAR);
	            	updateElements.add(UpdateElements.TIMETABLE);
	            	
	            } else if (!isChecked) {
	            	updateElements.remove(UpdateElements.TIMETABLE);
	            	updateElements.remove(UpdateElements.ACADEMIC_YEAR);
	            }
	         }
		});
		
		mGamesGroup = (ViewGroup) findViewById(R.id.gamesGroup);
		mGamesProgressBar = (ProgressBar) findViewById(R.id.gamesProgressBar);
		mGamesCheckbox = (CheckBox) findViewById(R.id.gamesCheckbox);
		mGamesInfo = (TextView) findViewById(R.id.gamesInfo);
		//checkbox
		mGamesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked  && !mStarted) {
	            	updateElements.add(UpdateElements.GAME);
	            } else if (!isChecked) {
	            	updateElements.remove(UpdateElements.GAME);
	            }
	         }
		});
		
		mAssessmentsGroup = (ViewGroup) findViewById(R.id.assessmentsGroup);
		mAssessmentsProgressBar = (ProgressBar) findViewById(R.id.assessmentsProgressBar);
		mAssessmentsCheckbox = (CheckBox) findViewById(R.id.assessmentsCheckbox);
		mAssessmentsInfo = (TextView) findViewById(R.id.assessmentsInfo);
		
		
		// TERMS is added before ASSESSMENTS, so mTermsList is filled before the grades requests
		// start.
		mAssessmentsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked  && !mStarted) {
	            	updateElements.add(UpdateElements.TERMS);
	            	updateElements.add(UpdateElements.ASSESSMENTS);
	            } else if (!isChecked) {
	            	updateElements.remove(UpdateElements.ASSESSMENTS);
	            	updateElements.remove(UpdateElements.TERMS);
	            }
	         }
		});
		
		mNewsGroup = (ViewGroup) findViewById(R.id.newsGroup);
		mNewsProgressBar = (ProgressBar) findViewById(R.id.newsProgressBar);
		mNewsCheckbox = (CheckBox) findViewById(R.id.newsCheckbox);
		mNewsInfo = (TextView) findViewById(R.id.newsInfo);
		
		
		mNewsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked  && !mStarted) {
	            	updateElements.add(UpdateElements.NEWS);
	            } else if (!isChecked) {
	            	updateElements.remove(UpdateElements.NEWS);
	            }
	         }
		});
		
		mInformationsGroup = (ViewGroup) findViewById(R.id.informationsGroup);
		mInformationsProgressBar = (ProgressBar) findViewById(R.id.informationsProgressBar);
		mInformationsCheckbox = (CheckBox) findViewById(R.id.informationsCheckbox);
		mInformationsInfo = (TextView) findViewById(R.id.informationsInfo);
		
		
		mInformationsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked  && !mStarted) {
	            	updateElements.add(UpdateElements.INFOS);
	            } else if (!isChecked) {
	            	updateElements.remove(UpdateElements.INFOS);
	            }
	         }
		});
		
		mCancelButton = (Button) findViewById(R.id.cancelButton);
		// Cancel does not empty the queue directly: unchecking each box makes its listener remove
		// that box's elements. A reply still in flight then sees mCancel and calls onCancelUpdate,
		// which clears the flag again.
		mCancelButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				
				mCancel = true;
				mStarted = false;
				setEnabled(mUpdateButton, true);
				setEnabled(mCancelButton, false);
				hideInfoAndCheckbox();
				
				mGamesCheckbox.setChecked(false);
				mAssessmentsCheckbox.setChecked(false);
				mInformationsCheckbox.setChecked(false);
				mNewsCheckbox.setChecked(false);
				mPaymentCheckbox.setChecked(false);
				mProfileCheckbox.setChecked(false);
				mTimetableCheckbox.setChecked(false);
				mRoomsCheckbox.setChecked(false);
				mBuildingsCheckbox.setChecked(false);
				
			}
		});
		
		
		mUpdateButton = (Button) findViewById(R.id.updateButton);
		// Checks the Wi-Fi restriction setting first, then the connection, and starts the queue
		// only when both allow it.
		mUpdateButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				Log.d("dbg", "update button click");
				
				if(Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(UpdateActivity.this)){
					Utils.reportNoInternetConnection(UpdateActivity.this, getString(R.string.UPDATE_WIFI_PTERMISSIONS), getString(R.string.UPDATE_WIFI_HELP));
				} else if (Utils.isOnline(UpdateActivity.this)) {
					hideInfoAndCheckbox();
					mCancel = false;
					mStarted = true;
					setEnabled(mUpdateButton, false);
					setEnabled(mCancelButton, true);
					// If no box is checked, this call finds the queue empty and at once re-enables
					// Update and disables Cancel.
					checkUpdate();
				} else {
					Utils.reportNoInternetConnection(UpdateActivity.this, getString(R.string.NO_INTERNET_CONNECTION), getString(R.string.NO_INTERNET_CONNECTION_HELP));
				}
			}
		});
      
		// Demo mode hides five of the groups. Their checkbox states are left as they are.
		if( Preferences.isDemoMode() ) {
	        	mProfileGroup.setVisibility(View.GONE);
			mPaymentGroup.setVisibility(View.GONE);
			mTimetableGroup.setVisibility(View.GONE);
			mAssessmentsGroup.setVisibility(View.GONE);
			mNewsGroup.setVisibility(View.GONE);
		}
		
		// When a caller named itself, only its category stays visible and is queued.
		if(!mSourceActivity.equals("")) {
			showSourceActivityOption();
		}
    }
	
    /**
     * Hides all nine groups, then shows the one whose screen name matches mSourceActivity and
     * checks its box. The check queues that category's elements, but nothing is sent until Update
     * is pressed. A RoomDetailsActivity caller, or a name that matches no branch, leaves every
     * group hidden.
     */
    private void showSourceActivityOption() {
    	mProfileGroup.setVisibility(View.GONE);
        mPaymentGroup.setVisibility(View.GONE);
        mTimetableGroup.setVisibility(View.GONE);
        mGamesGroup.setVisibility(View.GONE);
        mAssessmentsGroup.setVisibility(View.GONE);
        mNewsGroup.setVisibility(View.GONE);
        mInformationsGroup.setVisibility(View.GONE);
        mBuildingsGroup.setVisibility(View.GONE);
        mRoomsGroup.setVisibility(View.GONE);
        
        // Names are compared with getSimpleName(), so the SOURCE_ACTIVITY extra must hold exactly
        // that string.
        if(mSourceActivity.equals(ProfileActivity.class.getSimpleName())) {
        	mProfileGroup.setVisibility(View.VISIBLE);
            mProfileCheckbox.setChecked(true);
        } else if(mSourceActivity.equals(PaymentActivity.class.getSimpleName())) {
        	mPaymentGroup.setVisibility(View.VISIBLE);
            mPaymentCheckbox.setChecked(true);
        } else if(mSourceActivity.equals(StudentTimetableActivity.class.getSimpleName())) {
        	mTimetableGroup.setVisibility(View.VISIBLE);
            mTimetableCheckbox.setChecked(true);
        } else if(mSourceActivity.equals(GameListActivity.class.getSimpleName())) {
        	mGamesGroup.setVisibility(View.VISIBLE);
            mGamesCheckbox.setChecked(true);
        } else if(mSourceActivity.equals(AssessmentsActivity.class.getSimpleName())) {
        	mAssessmentsGroup.setVisibility(View.VISIBLE);
            mAssessmentsCheckbox.setChecked(true);
        } else if(mSourceActivity.equals(NewsListActivity.class.getSimpleName())) {
        	mNewsGroup.setVisibility(View.VISIBLE);
            mNewsCheckbox.setChecked(true);
        } else if(mSourceActivity.equals(InformationsListActivity.class.getSimpleName())) {
        	mInformationsGroup.setVisibility(View.VISIBLE);
            mInformationsCheckbox.setChecked(true);
        } else if(mSourceActivity.equals(BuildingsListActivity.class.getSimpleName())) {
        	mBuildingsGroup.setVisibility(View.VISIBLE);
            mBuildingsCheckbox.setChecked(true);
            
        } else if(mSourceActivity.equals(RoomDetailsActivity.class.getSimpleName())) {
        	
        }
    }
    
    /**
     * Hides the progress bar and the info text of all nine categories. It is called at the start
     * of a run and on cancel, so marks left from an earlier run do not stay on screen.
     */
    private void hideInfoAndCheckbox() {
    	mProfileProgressBar.setVisibility(View.GONE);
    	mProfileInfo.setVisibility(View.GONE);
    	mPaymentProgressBar.setVisibility(View.GONE);
    	mPaymentInfo.setVisibility(View.GONE);
    	mTimetableProgressBar.setVisibility(View.GONE);
    	mTimetableInfo.setVisibility(View.GONE);
    	mGamesProgressBar.setVisibility(View.GONE);
    	mGamesInfo.setVisibility(View.GONE);
    	mAssessmentsProgressBar.setVisibility(View.GONE);
    	mAssessmentsInfo.setVisibility(View.GONE);
    	mNewsProgressBar.setVisibility(View.GONE);
    	mNewsInfo.setVisibility(View.GONE);
    	mInformationsProgressBar.setVisibility(View.GONE);
    	mInformationsInfo.setVisibility(View.GONE);
    	mRoomsProgressBar.setVisibility(View.GONE);
    	mRoomsInfo.setVisibility(View.GONE);
    	mBuildingsProgressBar.setVisibility(View.GONE);
    	mBuildingsInfo.setVisibility(View.GONE);
    }
    
 
    /**
     * Runs the element at the head of the queue. Each branch that sends a request returns without
     * calling itself again, so the queue only advances when that request's callback calls
     * checkUpdate. With Profile then Timetable checked, the queue [PROFILE, ACADEMIC_YEAR,
     * TIMETABLE] yields three requests one after another, and the last callback finds it empty and
     * resets the buttons.
     */
    private void checkUpdate() {
    	if(serviceMode == false)
    	{   	
    		// In service mode the queue is null, which is why this whole body sits behind the
    		// serviceMode test.
    		if(updateElements.size()>0)
	    	{
	    		if(updateElements.get(0)==UpdateElements.PROFILE)
	    		{
	    			// The head is removed before its request is sent, so the callback's own
	    			// checkUpdate call sees the next element.
	    			updateElements.remove(0);
	    			mProfileProgressBar.setVisibility(View.VISIBLE);
	    			updateProfile();
	    			
	    		}
	    		else if(updateElements.get(0)==UpdateElements.PAYMENTS)
	    		{
	    			updateElements.remove(0);
	    			mPaymentProgressBar.setVisibility(View.VISIBLE);
	    			updatePayments();
	    		}
	    		else if(updateElements.get(0)==UpdateElements.ROOMS)
	    		{
	    			updateElements.remove(0);
	    			mRoomsProgressBar.setVisibility(View.VISIBLE);
	    			updateRooms();
	    		}
	    		else if(updateElements.get(0)==UpdateElements.BUILDINGS)
	    		{
	    			updateElements.remove(0);
	    			mBuildingsProgressBar.setVisibility(View.VISIBLE);
	    			updateBuildings();
	    		}
	    		else if(updateElements.get(0)==UpdateElements.ACADEMIC_YEAR)
	    		{
	    			updateElements.remove(0);
	    			mTimetableProgressBar.setVisibility(View.VISIBLE);
	    			updateAcademicYear();
	    		}
	    		else if(updateElements.get(0)==UpdateElements.TIMETABLE)
	    		{
	    			updateElements.remove(0);
	    			// Globals.getAcademicYear() is expected to return what academicYearCallback
	    			// stored just before.
	    			JSONObject ay = Globals.getAcademicYear();
	    			if (ay != null)
		            {
			        	//pobieranie planu zajec
	    				 String yearStartTmp = "", yearEndTmp = "";
		        	     try {
							if (!ay.isNull("poczatek_semestru")) {
							     yearStartTmp = ay.getString("poczatek_semestru");
							 }
							 if (!ay.isNull("koniec_semestru")) {
							     yearEndTmp = ay.getString("koniec_semestru");
							 }
							
							 if (!yearStartTmp.equals("") && !yearEndTmp.equals("")) {
							     // yyyyMMdd -> yyyy-MM-dd, timetable is fetched from start to end of the term
							  String yearStart =
							     yearStartTmp.substring(0, 4) + "-" + yearStartTmp.substring(4, 6) + "-" + yearStartTmp.substring(6, 8);
							  String yearEnd =
							     yearEndTmp.substring(0, 4) + "-" + yearEndTmp.substring(4, 6) + "-" + yearEndTmp.substring(6, 8);
							
							     // The return skips the code below, which would hide the bar and
							     // advance the queue. ParseTimatableTask moves on instead once its
							     // rows are saved.
							     updateTimetable(yearStart + " 00:00:01", yearEnd + " 23:59:01");
							     return;
							 }
						} catch (JSONException e) {
							
							e.printStackTrace();
						}
			       	} 
	    			// Without both term dates no request goes out, so the queue moves on here.
	    			mTimetableProgressBar.setVisibility(View.GONE);
	    			// Calling itself goes straight to the next element, or to the empty-queue
	    			// reset, without a network round trip.
	    			checkUpdate();
	    		}
	    		else if(updateElements.get(0)==UpdateElements.GAME)
	    		{
	    			updateElements.remove(0);
	    			mGamesProgressBar.setVisibility(View.VISIBLE);
	    			updateGame();
	    		}
	    		else if(updateElements.get(0)==UpdateElements.TERMS)
	    		{
	    			updateElements.remove(0);
	    			mAssessmentsProgressBar.setVisibility(View.VISIBLE);
	    			updateTerms();
		    	}
	    		else if(updateElements.get(0)==UpdateElements.ASSESSMENTS)
	    		{
	    			// ASSESSMENTS stays at the head of the queue while terms remain. Each pass
	    			// pops one term from mTermsList, and only popping the last one dequeues the
	    			// element. With three terms, three requests go out one after another, and the
	    			// third also removes ASSESSMENTS. With no terms the element ends at once.
	    			if(mTermsList.size()>0)
			    	{
			    		// The term is taken from the list before its request goes out, so
			    		// assessmentsCallback can tell the last reply by the list being empty.
			    		Term t = mTermsList.get(0);
			    		mTermsList.remove(0);
			    		if(mTermsList.size()==0)
			    			updateElements.remove(0);
			    		
			    		updateAssessments(t);
			    	}
			    	else
			    	{
			    		updateElements.remove(0);
			    		mAssessmentsProgressBar.setVisibility(View.GONE);
			    		checkUpdate();
			    	}
	    			 
	    		}
	    		else if(updateElements.get(0)==UpdateElements.NEWS)
	    		{
	    			updateElements.remove(0);
	    			mNewsProgressBar.setVisibility(View.VISIBLE);
	    			updateNews();
	    		}
	    		else if(updateElements.get(0)==UpdateElements.INFOS)
	    		{
	    			updateElements.remove(0);
	    			mInformationsProgressBar.setVisibility(View.VISIBLE);
	    			updateInfos();
	    		}
	    	}
	    	else
	    	{
	    		// An empty queue ends the run: both flags are reset and Update becomes usable
	    		// again.
	    		updateElements.clear();
	    		mStarted = false;
	    		mCancel = false;
	    		setEnabled(mUpdateButton, true);
	    		setEnabled(mCancelButton, false);
	    	}
		}
    }
    
    
    
    
    /**
     * Only calls the superclass; a run keeps going while the screen is paused.
     */
    protected void onPause() 
    {
    	super.onPause();
    }
    /**
     * Brings the screen back to its idle state after a cancel or a server error: the queue is
     * emptied, flags cleared, buttons swapped, marks hidden and all boxes unchecked. The unchecks
     * fire listeners that remove from an already empty queue. In service mode it does nothing,
     * because these views do not exist there.
     */
    private void onCancelUpdate()
    {
    	if (serviceMode == false) {
			updateElements.clear();
			mStarted = false;
			mCancel = false;
			setEnabled(mUpdateButton, true);
			setEnabled(mCancelButton, false);
			hideInfoAndCheckbox();
			mGamesCheckbox.setChecked(false);
			mAssessmentsCheckbox.setChecked(false);
			mInformationsCheckbox.setChecked(false);
			mNewsCheckbox.setChecked(false);
			mPaymentCheckbox.setChecked(false);
			mProfileCheckbox.setChecked(false);
			mTimetableCheckbox.setChecked(false);
			mRoomsCheckbox.setChecked(false);
			mBuildingsCheckbox.setChecked(false);
		}
    }
	/**
	 * Disabling also dims the button background, since alpha 76 out of 255 is about 30 percent
	 * opacity, while enabling restores full opacity.
	 */
	private void setEnabled(Button button, boolean state) {
		Log.d("dbg", "button " + state);
		if (state) {
			button.getBackground().setAlpha(255);
			button.setEnabled(true);
		} else {
			button.getBackground().setAlpha(76);
			button.setEnabled(false);
		}
	}
	
    /**
     * Sends {"get_dane_personalne_stud": true}. The returned id is stored so profileCallback
     * accepts only the reply to this request.
     */
    private void updateProfile() {
        JSONObject args = new JSONObject();
        try {
            args.put("get_dane_personalne_stud", true);
        } catch(JSONException e) {
        	e.printStackTrace();
        }
        // Each new call overwrites the stored id, so a reply to an earlier profile request no
        // longer matches.
        mProfileRequestId = Globals.getBackend().invokerRequest(args, profileCallback);
    }
    
    private void updatePayments() {
        JSONObject args;

        try {
            args = new JSONObject();
            args.put("get_dane_finansowe", true);
            mPaymentRequestId = Globals.getBackend().invokerRequest(args, paymentsCallback);
        } catch (JSONException e) {
        	 e.printStackTrace();
        }
    }
    
    private void updateGame() {
        try {
            JSONObject args = new JSONObject();
            args.put("get_gry", true);
            mGameRequestId = Globals.getBackend().invokerRequest(args, gameCallback);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Asks for the academic year that contains today's date.
     */
    private void updateAcademicYear() {
       
       
       
        try {
        	Calendar cal = Calendar.getInstance();
            JSONObject args = new JSONObject();
            SimpleDateFormat requestDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The date is formatted as yyyy-MM-dd in the device's default time zone.
            args.put("get_rok_akademicki", requestDateFormat.format(cal.getTime()));
            mAcademicRequestId = Globals.getBackend().invokerRequest(args, academicYearCallback);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Sends a get_plan_zajec request for the given range, along with the current language from
     * Preferences. checkUpdate passes the term start at 00:00:01 and the term end at 23:59:01.
     */
    private void updateTimetable(String dateFrom, String dateTo) {
        try {
            JSONObject args = new JSONObject();
            JSONObject period = new JSONObject();
            
            period.put("od", dateFrom);
            period.put("do", dateTo);
            period.put("lang", Preferences.getLanguage());
            
            // The request object nests the period, so the keys "od", "do" and "lang" sit under
            // "get_plan_zajec".
            args.put("get_plan_zajec", period);
            mTimetableRequestId = Globals.getBackend().invokerRequest(args, timetableCallback);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Requests the term list. Both checkUpdate and UpdateElem call it, and termsCallback handles
     * the reply for both.
     */
    private void updateTerms() {
        try {
            JSONObject args = new JSONObject();
            args.put("get_semestry", true);
            mTermsRequestId = Globals.getBackend().invokerRequest(args, termsCallback);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    }
    /**
     * Saves the timetable rows off the main thread. It then finishes the TIMETABLE step on the
     * main thread and continues the queue.
     */
    private class ParseTimatableTask extends AsyncTask<JSONArray, Void, Void>{
        
    	/**
    	 * Each row is matched with a stored one by its server timetable id. A new row is saved as
    	 * parsed, and an existing one is refilled and saved again. Rows of the current field of
    	 * study missing from the reply are deleted afterwards, and any calendar event linked to
    	 * them goes first.
    	 */
    	@Override
        protected Void doInBackground(JSONArray... arr) {
            Log.d("dbg","doInBackground");
            JSONArray jsonTimetableArray = arr[0];
            try {
                String listOfIds= "";
                int fieldOfStudyId = Preferences.getFieldOfStudyId();
                String login = Preferences.getLogin();
                for (int i = 0; i < jsonTimetableArray.length(); i++) {
                	// Returning early still leads to onPostExecute, which sees mCancel and resets
                	// the screen. Rows saved before the return stay in the database and nothing is
                	// pruned.
                	if(mCancel)
                		return null;
                    StudentTimetable serverStudentTimatable = new StudentTimetable(jsonTimetableArray.getJSONObject(i), fieldOfStudyId, login);
                    // The lookup uses the parsed row's timetable id, so a repeated reply updates
                    // rows instead of adding copies.
                    StudentTimetable localStudentTimatable = SQLUtils.getStudentTimetableByServerId(UpdateActivity.this, serverStudentTimatable.getTimetableId());
                    if(localStudentTimatable==null)
                    	Globals.getSQLiteHandler(UpdateActivity.this, StudentTimetable.class).save(serverStudentTimatable);
                    else
                    {
                    	// The stored object is refilled from the same JSON with the same field of
                    	// study and login.
                    	localStudentTimatable.reFill(jsonTimetableArray.getJSONObject(i), fieldOfStudyId, login);
                    	Globals.getSQLiteHandler(UpdateActivity.this, StudentTimetable.class).save(localStudentTimatable);
                    }
                    if (i == 0) {
                    	listOfIds+="\'"+String.valueOf(serverStudentTimatable.getTimetableId())+"\'";
                    } else {
                    	listOfIds+=", \'"+String.valueOf(serverStudentTimatable.getTimetableId())+"\'";
                    }  
                }
                // An empty "plan_zajec" array leaves listOfIds empty, so nothing is pruned and
                // every stored row is kept.
                if (!listOfIds.equals("")) {
                	// CalendarUtils.init comes before getInstance() in the loop below.
                	CalendarUtils.init(UpdateActivity.this);
                	// Both the load and the delete filter on the current field of study, so rows
                	// stored for other fields are never touched. The rows are loaded first so
                	// their calendar events can be removed before the rows go.
                	List<Object> removedTimetableItems =  Globals.getSQLiteHandler(UpdateActivity.this, StudentTimetable.class).load("TimetableId NOT IN ( " + listOfIds + " ) AND  FieldOfStudyId = ? ", new String[]{ (String.valueOf(Preferences.getFieldOfStudyId())) }, null, null, null);
                	for(int i=0;i<removedTimetableItems.size();i++)
                	{
                		StudentTimetable stt = (StudentTimetable)removedTimetableItems.get(i);
                		if(stt.getCalendarEventId()>0)
                		{
                			CalendarUtils.getInstance().deleteCalendarEntry(stt.getCalendarEventId());
                		}
                	}
                	
                	 // Uses the same filter as the load above, so exactly the rows whose calendar
                	 // events were just handled are deleted.
                	 Globals.getSQLiteHandler(UpdateActivity.this, StudentTimetable.class).delete("TimetableId NOT IN ( " + listOfIds + " ) AND FieldOfStudyId= ?", new String[] { (String.valueOf(Preferences.getFieldOfStudyId())) });
                    
                }
                	
            } catch(JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
        /**
         * Runs on the main thread, so it can touch the views and call checkUpdate after the
         * background save.
         */
        @Override
        protected void onPostExecute(Void result) {
            Log.d("dbg", "onPostExecute");
            if(mCancel)
            {
            	onCancelUpdate();
            	return;
            }
            // The timetable status and completion marks are set only when the run was not
            // cancelled.
            Preferences.setUpdateTimetableStatus(true);
        	mTimetableCheckbox.setChecked(false);
        	mTimetableProgressBar.setVisibility(View.GONE);
        	mTimetableInfo.setVisibility(View.VISIBLE);
            Log.d("dbg", "onPostExecute done");
            checkUpdate();
        }
    }
    /**
     * Sends {"get_oceny": {"semester": termId, "lang": language}} and stores the id so
     * assessmentsCallback accepts only this reply.
     */
    private void updateAssessments(Term t) {
        
       
        try {
        	 // Set before sending, so the callback always finds the term this request was made
        	 // for.
        	 mCurrentTermId = t.getTermId();
             
        	 JSONObject term = new JSONObject();
            term.put("semester", t.getTermId());
            term.put("lang", Preferences.getLanguage());
            
            JSONObject args = new JSONObject();
            args.put("get_oceny", term);
            
            mAssessmentsRequestId = Globals.getBackend().invokerRequest(args, assessmentsCallback);
            
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    }
    /**
     * Sends {"get_ogloszenia": true}. It is reached from checkUpdate and from UpdateElem.
     */
    private void updateNews() {
        try {
            JSONObject args = new JSONObject();
            args.put("get_ogloszenia", true);
            mNewsRequestId = Globals.getBackend().invokerRequest(args, newsCallback);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Sends get_informacje with the current language and b64img set to false.
     */
    private void updateInfos() {
        try {
            JSONObject args = new JSONObject();
            JSONObject params = new JSONObject();
            params.put("lang", Preferences.getLanguage());
            // The "b64img" value is passed to the server exactly as given here, as false.
            params.put("b64img", false);
            args.put("get_informacje", params);
            
            mInformationsRequestId = Globals.getBackend().invokerRequest(args, informationsCallback);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    }
    
    
    
    /**
     * Sends get_sale with a query object whose "id" is the string "0".
     */
    private void updateRooms() {
        try {
            JSONObject args = new JSONObject();
            JSONObject query = new JSONObject();
            query.put("id", "0");
            args.put("get_sale", query);
            mRoomsRequestId = Globals.getBackend().invokerRequest(args, roomsCallback);
        } catch(JSONException e) {
        	e.printStackTrace();
        }
    }
    
  
    
    /**
     * Sends {"get_budynki": true}. buildingsCallback syncs both buildings and floors from that
     * single reply.
     */
    private void updateBuildings() {
        try {
            JSONObject args = new JSONObject();
            args.put("get_budynki", true);
            mBuildingsRequestId = Globals.getBackend().invokerRequest(args, buildingsCallback);
        } catch(JSONException e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * Broadcasts only in service mode; in activity mode the call does nothing. The context from
	 * the constructor is used because a service instance has no window of its own.
	 */
	public void SendBroadcast(UpdateElements elem,String error) 
	{
		
		// Callbacks call this after every reply, so the activity screen relies on this test to
		// stay silent.
		if(serviceMode)
		{
			if(elem!=null)
			{
				Intent intent = new Intent();
				intent.setAction(UPDATE_IS_DONE);
				// The ordinal is sent instead of the name, so TERMS arrives as 5, counting from
				// PROFILE at 0.
				intent.putExtra("UPDATE_ELEMENT",elem.ordinal());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			else
			{
				Intent intent = new Intent();
				intent.setAction(UPDATE_IS_DONE);
				// An error broadcast has no UPDATE_ELEMENT extra, only the message text under
				// "ERROR".
				intent.putExtra("ERROR",error);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
	}
	/**
	 * Entry point for an instance made with the Context constructor. It handles only NEWS, TERMS
	 * and ASSESSMENTS, and term must be the Term whose grades are wanted. Any other element is
	 * ignored.
	 */
	public void UpdateElem(UpdateElements elem,Object term) 
	{
		if(elem==UpdateElements.NEWS)
			updateNews();
		else  if(UpdateElements.TERMS==elem)
			updateTerms();
		else if(UpdateElements.ASSESSMENTS==elem)
			updateAssessments((Term)term);
	}

}

/*
 * Shows one teacher's timetable for a chosen day, week or month and lets the user step between
 * periods and open room details for a class. Period buttons and arrows move the shared mCalendar,
 * turn it into a yyyy-MM-dd range and pass that to getTimetable, which sends a backend request and
 * records the range. timetableCallback rebuilds courseList as date headers followed by their
 * courses, and ListViewAdapter draws that list. Tapping a course opens its room from the local
 * database, or, when the room is missing and preferences allow, asks the backend for it;
 * searchRoomCallback then stores the room and opens it. Each callback acts only on the response to
 * its latest request id, and onSaveInstanceState and onResume carry the period mode and range
 * across recreation.
 */
package pl.meldabex.wsiiz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.data.entities.TeacherCourse;
import pl.meldabex.wsiiz.lib.SearchPeriodType;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class TeacherTimetableActivity extends BaseActivity {
	
	/**
	 * Flat list shared by timetableCallback (writer) and the adapter (reader): a header row for
	 * each new date, followed by that date's course rows, in response order.
	 */
	private ArrayList<TeacherCourse> courseList;
	private ListViewAdapter mListViewAdapter = null;
	private ListView mTimetableListView;
	private Typeface mRobotoFont;
	/**
	 * Every range sent to the backend and every period label is formatted with this pattern, so
	 * month labels can take substring(0, 7) to keep only yyyy-MM.
	 */
	private DateFormat requestDateFormat;
	/**
	 * Anchor of the shown period: the shown day in day mode, the first day of the week in week
	 * mode and day 1 in month mode. The arrow handlers depend on this. It is first set in
	 * onResume, so every button handler expects onResume to have run.
	 */
	private Calendar mCalendar;
	private int mTeacherId;
	/**
	 * Id of the newest timetable request. Responses with any other id are dropped, so a slow reply
	 * for an earlier period cannot overwrite the current one.
	 */
	private int mTimetableRequestId = 0;
	private Button mTodayButton;
	private Button mDayView;
	/**
	 * Last requested range in yyyy-MM-dd form, null until the first request. onSaveInstanceState
	 * saves it and onResume re-requests it.
	 */
	private String mCurrentDateTo;
	private Button mWeekView;
	private Button mMonthView;
	private String mCurrentDateFrom;
	private TextView mCurrentPeriod;
	private ImageView mPrevButton;
	private ImageView mNextButton;
	/**
	 * Mode that is saved across recreation; the adapter also reads it to decide whether date
	 * headers are drawn.
	 */
	private SearchPeriodType mSearchPeriodType = SearchPeriodType.DAYILY;
	private TextView mNoData;
	/**
	 * Id of the newest room lookup; searchRoomCallback ignores any other id.
	 */
	private int mSearchRoomRequestId = 0;
	
	private Backend.Callback timetableCallback = new Backend.Callback()
	{
		@Override
		public void run(int rid, JSONObject result) {
			
			// The indicator is hidden for every response, even a stale one whose id no longer
			// matches.
			mActivityIndicator.setVisibility(View.GONE);
			
			if(mTimetableRequestId == rid)
			{
				try
				{
					// An "httperror" status reports the failure and returns before courseList is
					// cleared, so the previous rows stay on screen. A JSONException here is only
					// printed and processing goes on.
					if( !result.isNull("Status") )
					{
						if( result.getString("Status").equals("httperror") )
						{
							Utils.report(TeacherTimetableActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
							return;
						}	
					}
					
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				// Clearing happens whenever the response id matches, so a reply without the
				// timetable key leaves an empty list.
				courseList.clear();
				
				if( !result.isNull("plan_zajec_dydaktyk") )
				{
					try {	
				
						JSONArray courses = result.getJSONArray("plan_zajec_dydaktyk");
				
						String currentDate = "";
						
						for(int i = 0; i < courses.length(); i++)
						{
							JSONObject course = courses.getJSONObject(i);
							
							String login =  Preferences.getLogin();
							
							// Rows are built one by one; a JSONException partway through keeps the
							// rows added so far, and the catch below skips the no-data update.
							TeacherCourse c = new TeacherCourse(course, login);
							// insert a date header whenever the day changes
							if( !currentDate.equals(c.getmData()) )
							{

								// This constructor makes a header row for the date; the adapter
								// shows it through getmHeader and treats it as not clickable.
								TeacherCourse cd = new TeacherCourse( c.getmData() );
								currentDate = c.getmData();
								
								courseList.add(cd);
							}
							
							courseList.add(c);
						}
						
						if(courseList.size() == 0)
						{
							mNoData.setVisibility(View.VISIBLE);
						}
						else
						{
							mNoData.setVisibility(View.GONE);
						}
					} catch (JSONException e) {							
						e.printStackTrace();
					}
				}
				// Called even when parsing failed, so the list always reflects the current
				// contents of courseList.
				mListViewAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private	Backend.Callback searchRoomCallback = new Backend.Callback()
	{
		@Override
		public void run(int rid, JSONObject response) {
			
			mActivityIndicator.setVisibility(View.GONE);
			
			if(mSearchRoomRequestId == rid)
			{
				try
				{
					if( !response.isNull("Status") )
					{
						if( response.getString("Status").equals("httperror") )
						{
							Utils.report(TeacherTimetableActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
							return;
						}	
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
							
				if( !response.isNull("sale") )
				{
					try {	
						
						JSONArray searchResult = response.getJSONArray("sale");
						
						// only the first returned room is stored and opened
						for(int i = 0; i < searchResult.length(); i++)
						{
							JSONObject room = searchResult.getJSONObject(i);
							
							// The room is written through the SQLite handler before
							// RoomDetailsActivity starts, and its id is taken from the saved
							// model.
							Room roomModel = new Room(room);
							
							Globals.getSQLiteHandler(TeacherTimetableActivity.this, Room.class).save(roomModel);
							
							Intent intent = new Intent(TeacherTimetableActivity.this, RoomDetailsActivity.class);
							intent.putExtra("ROOM_PK_ID", roomModel.getId());
							intent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
							
							startActivity(intent);
							overridePendingTransition(0, 0);
							
							break;
						}
					} catch (JSONException e) {							
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	public void registerInDatabase(TeacherCourse model, int teacherId)
	{
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// mCalendar is not created here; onResume sets it, either from restored state, a
		// START_DATE extra or today's date.
		setContentView(R.layout.teacher_timetable);
		
		// The teacher id goes into every timetable request as "id".
		mTeacherId = getIntent().getExtras().getInt("TEACHER_ID");
		
		ViewGroup header = (ViewGroup)findViewById(R.id.header);
		TextView pageTitleTextView = (TextView)header.findViewById(R.id.pageTitle);
		pageTitleTextView.setText( getString(R.string.TIMETABLE_TITLE) );
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Bold font applied only to the room label in each course row.
		mRobotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		requestDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		mCurrentPeriod = (TextView)findViewById(R.id.currentPeriod);
		
		courseList = new ArrayList<TeacherCourse>();

		mTimetableListView = (ListView)findViewById(R.id.timetableListView);
		mListViewAdapter = new ListViewAdapter();
		mTimetableListView.setAdapter(mListViewAdapter);
		
		// Header rows are disabled in the adapter, and the isHeader check below guards them as
		// well. For a course, the room is looked up locally by its id. If it is found, the details
		// screen opens with the subject, group, form and a "date from to" string.
		mTimetableListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> paret, View view,	int position, long id) 
			{
				Log.i("dbg", "onItemClick");
				
				TeacherCourse course = courseList.get(position);
				
				if( !course.isHeader )
				{
					Room room = SQLUtils.getRoom(TeacherTimetableActivity.this, course.getmIdSala());
					
					if( null != room )
					{	
						Intent intent = new Intent(TeacherTimetableActivity.this, TeacherTimetableDetailsActivity.class);
						intent.putExtra("ROOM_PK_ID", room.getId());
						intent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
						intent.putExtra("SUBJECT", course.getmPrzedmiot());
						intent.putExtra("GROUP", course.getmGrupa());
						intent.putExtra("DATETIME", course.getmData() + " " + course.getmOd() + " " + course.getmDo());
						intent.putExtra("SUBJECTFORM", course.getmForma());
						
						startActivity(intent);
						overridePendingTransition(0, 0);
						
					}
					else
					{
						// If the room is not stored locally, the outcome depends on preferences.
						// With autoupdate off, a no-room-data message is shown. With autoupdate
						// on, a Wi-Fi-only setting without Wi-Fi, or no connection at all, gives a
						// connection message unless cache mode is on. Only when online and not in
						// cache mode is a get_sale request sent. In cache mode nothing happens.
						if( Preferences.isAutoupdateOn() )
						{	
							if(Preferences.getWiFiREstrictions()  && !Utils.isWiFiEnabled(TeacherTimetableActivity.this) )
						    {
								if( !Preferences.isCacheMode() )
								{
									Utils.reportNoInternetConnection(
											TeacherTimetableActivity.this, 
											getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
											getString(R.string.AUTOUPDATE_WIFI_HELP));
								}
							}
							else if( !Utils.isOnline(TeacherTimetableActivity.this)  )
							{
								if( !Preferences.isCacheMode()  )
								{
									Utils.reportNoInternetConnection(
											TeacherTimetableActivity.this, 
											getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
											getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
								}
							}
							else if( !Preferences.isCacheMode()  )
							{	
								JSONObject args = new JSONObject();
								
								try {
									JSONObject getSale = new JSONObject();
									// The room id is sent as a string under "idSala";
									// searchRoomCallback handles the reply.
									getSale.put("idSala", String.valueOf(course.getmIdSala()) );
									
									args.put("get_sale", getSale);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								
								mSearchRoomRequestId = Globals.getBackend().invokerRequest(args, searchRoomCallback);
								mActivityIndicator.setVisibility(View.VISIBLE);

							}
						}
						else
						{
							Utils.report(TeacherTimetableActivity.this, getString(R.string.NO_ROOM_DATA), getString(R.string.NO_ROOM_DATA_INFO));
						}
					}
				}
			}	
		});
		
		mDayView = (Button)findViewById(R.id.dayView);
		mDayView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// In day mode the three strings come from the same instant, so from and to are one
				// day. Example: a calendar on the 10th requests the 10th to the 10th.
				mDayView.setSelected(true);
				mWeekView.setSelected(false);
				mMonthView.setSelected(false);
				
				mCalendar.clear(Calendar.HOUR_OF_DAY);
				mCalendar.clear(Calendar.MINUTE); 
				mCalendar.clear(Calendar.SECOND); 
				mCalendar.clear(Calendar.MILLISECOND);
				
												
				String textViewPeriod = requestDateFormat.format( mCalendar.getTime() );
				String dateFrom = requestDateFormat.format( mCalendar.getTime() );
				String dateTo = requestDateFormat.format( mCalendar.getTime() );
				
				mCurrentPeriod.setText(textViewPeriod);
				getTimetable(dateFrom, dateTo);
				mSearchPeriodType = SearchPeriodType.DAYILY;
			}
		});
		
		mWeekView = (Button)findViewById(R.id.weekView);
		mWeekView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mCalendar.clear(Calendar.HOUR_OF_DAY);
				mCalendar.clear(Calendar.MINUTE); 
				mCalendar.clear(Calendar.SECOND); 
				mCalendar.clear(Calendar.MILLISECOND);
				
				// Coming from month mode, the calendar sits on day 1. Moving to week 1 before
				// snapping to the week start keeps the week inside that month's opening week.
				if( mMonthView.isSelected() )
				{
					mCalendar.set(Calendar.WEEK_OF_MONTH, 1);
				}
				
				// Snaps to the locale's first day of the week. Example: with Monday first and the
				// calendar on Wednesday the 10th, from is the 8th and to is the 14th.
				mCalendar.set(Calendar.DAY_OF_WEEK, mCalendar.getFirstDayOfWeek() );
				
				
				String dateFrom =  requestDateFormat.format( mCalendar.getTime() );
				String textViewPeriod = requestDateFormat.format( mCalendar.getTime() );
				
				mCalendar.add(Calendar.DAY_OF_MONTH, 6);
				
				textViewPeriod += "  -  " +  requestDateFormat.format( mCalendar.getTime() );
				String dateTo =  requestDateFormat.format( mCalendar.getTime() );
				
				mCurrentPeriod.setText(textViewPeriod);
				// Stepping back the 6 days leaves the calendar on the week start, which the arrow
				// handlers need.
				mCalendar.add(Calendar.DAY_OF_MONTH, -6);
				getTimetable(dateFrom, dateTo);
				mWeekView.setSelected(true);
				mDayView.setSelected(false);
				mMonthView.setSelected(false);
				
				mSearchPeriodType = SearchPeriodType.WEEKLY;
			}
		});
		
		mMonthView = (Button)findViewById(R.id.monthView);
		mMonthView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mMonthView.setSelected(true);
				mWeekView.setSelected(false);
				mDayView.setSelected(false);
				
				mCalendar.clear(Calendar.HOUR_OF_DAY);
				mCalendar.clear(Calendar.MINUTE); 
				mCalendar.clear(Calendar.SECOND); 
				mCalendar.clear(Calendar.MILLISECOND);
				
				// Example: for a 30-day month, day 1 gives from = the 1st; then adding one month
				// and subtracting one day gives to = the 30th. Resetting to day 1 afterwards keeps
				// the month anchor.
				mCalendar.set(Calendar.DAY_OF_MONTH, 1);
				
				// The label keeps only the year and month (yyyy-MM).
				String textViewPeriod = requestDateFormat.format( mCalendar.getTime() ).substring(0, 7);
				
				String dateFrom =  requestDateFormat.format( mCalendar.getTime() );
				
				mCalendar.add(Calendar.MONTH, 1);
				mCalendar.add(Calendar.DAY_OF_MONTH, -1);
				
				String dateTo =  requestDateFormat.format( mCalendar.getTime() );		
						
				
				mCurrentPeriod.setText(textViewPeriod);
				
				mCalendar.set(Calendar.DAY_OF_MONTH, 1);
				
				getTimetable(dateFrom, dateTo);
				mSearchPeriodType = SearchPeriodType.MONTHLY;
			}
		});
		
		// Day mode starts selected, so the arrows act by day until another mode is chosen;
		// onResume may override this.
		mDayView.setSelected(true);
		
		mPrevButton = (ImageView)findViewById(R.id.prevButton);
		mPrevButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Each branch moves mCalendar by one period, requests the new range and leaves the
				// calendar on that period's anchor.
				if( mDayView.isSelected() )
				{
					mCalendar.add(Calendar.DAY_OF_MONTH, -1);
					
					String dateFrom =  requestDateFormat.format( mCalendar.getTime() );
					String textViewPeriod = requestDateFormat.format( mCalendar.getTime() );
					
					String dateTo = requestDateFormat.format( mCalendar.getTime() );
					
					
					mCurrentPeriod.setText(textViewPeriod);
					getTimetable(dateFrom, dateTo);
				}
				else
				if( mWeekView.isSelected() )
				{
					// The calendar is on a week start, so -7 gives the previous week's start, +6
					// gives its end, and -6 returns to the start.
					mCalendar.add(Calendar.DAY_OF_MONTH, -7);
					String dateFrom =  requestDateFormat.format( mCalendar.getTime() );
					String textViewPeriod = requestDateFormat.format( mCalendar.getTime() );
					mCalendar.add(Calendar.DAY_OF_MONTH, 6);
					
					String dateTo =  requestDateFormat.format( mCalendar.getTime() );
					textViewPeriod += "  -  " +  requestDateFormat.format( mCalendar.getTime() );
					mCalendar.add(Calendar.DAY_OF_MONTH, -6);
					
					mCurrentPeriod.setText(textViewPeriod);
					getTimetable(dateFrom, dateTo);
				}
				else
				if( mMonthView.isSelected() )
				{
					// The calendar is on day 1, so one month back is the first of the previous
					// month. The next two steps reach that month's last day, and set(DAY_OF_MONTH,
					// 1) restores the anchor.
					mCalendar.add(Calendar.MONTH, -1);
					String textViewPeriod = requestDateFormat.format( mCalendar.getTime() ).substring(0, 7);
					
					String dateFrom =  requestDateFormat.format( mCalendar.getTime() );
					
					mCalendar.add(Calendar.MONTH, 1);
					mCalendar.add(Calendar.DAY_OF_MONTH, -1);
					
					String dateTo =  requestDateFormat.format( mCalendar.getTime() );
					
					mCurrentPeriod.setText(textViewPeriod);
					
					mCalendar.set(Calendar.DAY_OF_MONTH, 1);
					
					
					getTimetable(dateFrom, dateTo);
				}
			}
		});
		
		mNextButton = (ImageView)findViewById(R.id.nextButton);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if( mDayView.isSelected() )
				{
					mCalendar.add(Calendar.DAY_OF_MONTH, 1);
					
					String dateFrom =  requestDateFormat.format( mCalendar.getTime() );
					String textViewPeriod = requestDateFormat.format( mCalendar.getTime() );
					
					String dateTo = requestDateFormat.format( mCalendar.getTime() );
					
					mCurrentPeriod.setText(textViewPeriod);
					getTimetable(dateFrom, dateTo);
				}
				else
				if( mWeekView.isSelected() )
				{
					mCalendar.add(Calendar.DAY_OF_MONTH, 7);
					String dateFrom =  requestDateFormat.format( mCalendar.getTime() );
					String textViewPeriod = requestDateFormat.format( mCalendar.getTime() );
					mCalendar.add(Calendar.DAY_OF_MONTH, 6);
					
					String dateTo =  requestDateFormat.format( mCalendar.getTime() );
					textViewPeriod += "  -  " +  requestDateFormat.format( mCalendar.getTime() );
					mCurrentPeriod.setText(textViewPeriod);
					
					mCalendar.add(Calendar.DAY_OF_MONTH, -6);
					getTimetable(dateFrom, dateTo);
				}
				else
				if( mMonthView.isSelected() )
				{
					// The first add moves the anchor to the next month's first day. The second
					// add, followed by one day back, gives that month's last day as dateTo.
					mCalendar.add(Calendar.MONTH, 1);
					String textViewPeriod = requestDateFormat.format( mCalendar.getTime() ).substring(0, 7);
					String dateFrom =  requestDateFormat.format( mCalendar.getTime() );
					
					mCalendar.add(Calendar.MONTH, 1);
					mCalendar.add(Calendar.DAY_OF_MONTH, -1);
					
					
					String dateTo =  requestDateFormat.format( mCalendar.getTime() );
					
					mCurrentPeriod.setText(textViewPeriod);
					mCalendar.set(Calendar.DAY_OF_MONTH, 1);
					getTimetable(dateFrom, dateTo);
				}
			}
		});
		
	    mNoData= (TextView)findViewById(R.id.textViewNoData);
		
	    mTodayButton = (Button)findViewById(R.id.todayButton);
		mTodayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mDayView.setSelected(true);
				mWeekView.setSelected(false);
				mMonthView.setSelected(false);
				// getTodayTimetable resets mCalendar to now, so the day view jumps back from any
				// earlier period.
				mSearchPeriodType = SearchPeriodType.DAYILY;
				
				getTodayTimetable();
			}
			
		});
	    
    }
	


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The ordinal is stored, so restoring through values() depends on the order of
		// SearchPeriodType staying the same.
		outState.putInt("SEARCH_PERIOD_TYPE", mSearchPeriodType.ordinal() );
		outState.putString("CURRENT_DATE_FROM", mCurrentDateFrom);
		outState.putString("CURRENT_DATE_TO", mCurrentDateTo);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Android calls this after onCreate and before onResume, so the fields set here are ready
		// when onResume checks them.
		mSearchPeriodType = SearchPeriodType.values()[ savedInstanceState.getInt("SEARCH_PERIOD_TYPE") ];
		mCurrentDateFrom = savedInstanceState.getString("CURRENT_DATE_FROM");
		mCurrentDateTo = savedInstanceState.getString("CURRENT_DATE_TO");
	}


	@Override
	public void onResume() 
    {
    	super.onResume();
    	
    	// A known range wins over any START_DATE extra. The calendar is rebuilt from the range
    	// start, which is already the anchor for each mode, and the range is fetched again on
    	// every resume.
    	if( null != mCurrentDateFrom && null != mCurrentDateTo)
    	{
    		try
    		{
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				Date date = formatter.parse(mCurrentDateFrom);
				
				mCalendar = Calendar.getInstance();
				mCalendar.setTime(date);
				
				mDayView.setSelected(false);
				mWeekView.setSelected(false);
				mMonthView.setSelected(false);
				
				if(mSearchPeriodType == SearchPeriodType.DAYILY)
				{
					mDayView.setSelected(true);
					mCurrentPeriod.setText(mCurrentDateFrom);
				}
				else
				if(mSearchPeriodType == SearchPeriodType.WEEKLY)
				{
					mWeekView.setSelected(true);
					// The restored week label joins the dates with single spaces, unlike the
					// double-spaced label built by the week handlers.
					mCurrentPeriod.setText(mCurrentDateFrom + " - " + mCurrentDateTo);
				}
				else
				if(mSearchPeriodType == SearchPeriodType.MONTHLY)
				{
					mMonthView.setSelected(true);
					mCurrentPeriod.setText(mCurrentDateFrom.substring(0, 7));
				}
				
				getTimetable(mCurrentDateFrom, mCurrentDateTo);
			
    		} 
    		catch (ParseException e)
    		{
    			// A range that no longer parses falls back to today's day view.
    			getTodayTimetable();
			}
    		
    	}
    	else
    	{
	    	Bundle extras = getIntent().getExtras();
	    	
	    	// START_DATE opens a single-day view for that date. The extra is removed after use, so
	    	// later resumes rely on the recorded range instead.
	    	if(extras != null && extras.containsKey("START_DATE"))
	    	{
	    		Log.d("ttt", "timetable: " + extras.getString("START_DATE"));
	    		
	    		String dateStr = "";
	    		
	    		try
	    		{
	    			   		
	    			dateStr = extras.getString("START_DATE");
					
				    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					Date date = formatter.parse(dateStr);
					
					mCalendar = Calendar.getInstance();
					mCalendar.setTime(date);
					
					mCurrentPeriod.setText(dateStr);
					
					getTimetable(dateStr, dateStr);
					getIntent().removeExtra("START_DATE");
				 
	    		} 
	    		catch (ParseException e)
	    		{
					getTodayTimetable();
				}
	    		
	    	}
	    	else
	    	{	    	
	    		getTodayTimetable();
	    	}
    	}
    }
	
	private void getTimetable(String dateFrom, String dateTo)
	{
	    // The range is recorded before the request goes out, so a save during loading still keeps
	    // the period the user chose.
	    mCurrentDateFrom = dateFrom;
	    mCurrentDateTo = dateTo;
	    
		JSONObject args = new JSONObject();
		
		try {
		
			JSONObject getTimetable = new JSONObject();
			   
			// Both ends are widened to whole days. Example: the 10th to the 14th is sent as "10th
			// 00:00:01" to "14th 23:59:59".
			getTimetable.put("od", dateFrom +" 00:00:01");
			getTimetable.put("do", dateTo + " 23:59:59");   
			getTimetable.put("id", mTeacherId );   
			   
			args.put("get_plan_zajec_dydaktyk", getTimetable);
				
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
				
		// Replacing the id makes any response still pending from an earlier call stale.
		mTimetableRequestId = Globals.getBackend().invokerRequest(args, timetableCallback);
		mActivityIndicator.setVisibility(View.VISIBLE);
	}
	
	private void getTodayTimetable()
	{
		// A fresh Calendar anchors on today; from and to are the same day, which matches day mode.
		mCalendar = Calendar.getInstance();
		
		mCalendar.clear(Calendar.HOUR_OF_DAY);
		mCalendar.clear(Calendar.MINUTE); 
		mCalendar.clear(Calendar.SECOND); 
		mCalendar.clear(Calendar.MILLISECOND);
		
		String dateFrom = requestDateFormat.format( mCalendar.getTime() );
		String dateTo = dateFrom;	
		mCurrentPeriod.setText(dateFrom);
		   
		getTimetable(dateFrom, dateTo);
	}
	
	 /**
	  * Serves courseList directly by position, so it needs notifyDataSetChanged after each rebuild
	  * in timetableCallback.
	  */
	 private class ListViewAdapter extends BaseAdapter {

	    	private LayoutInflater mInflater = (LayoutInflater)TeacherTimetableActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    	public ListViewAdapter() 
	    	{
	    		
	    	}

			@Override
			public int getCount() { return courseList.size(); }
			
			@Override
			public TeacherCourse getItem(int position) { return courseList.get(position); }
			
			@Override
			public long getItemId(int position) { return (long)position; }
			
			/**
			 * Header rows return false, so the ListView does not treat them as clickable.
			 */
			@Override
			public boolean isEnabled(int position)
			{
				final TeacherCourse course = getItem(position);
				return !course.isHeader;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				final TeacherCourse course = getItem(position);
				
				// New rows are inflated once and their views cached in a ViewHolder tag. A
				// recycled row may have been the other kind, so both branches set the visibility
				// of both groups.
				if(convertView == null)
				{
					convertView = mInflater.inflate(R.layout.teacher_timetable_list_item, parent, false);
					
					ViewHolder holder = new ViewHolder();
					
					holder.headerGroup = (ViewGroup)convertView.findViewById(R.id.headerGroup);
					holder.courseGroup = (ViewGroup)convertView.findViewById(R.id.courseGroup);
					
					holder.headerTextView = (TextView)convertView.findViewById(R.id.headerTextView);
					holder.courseNameTextView = (TextView)convertView.findViewById(R.id.courseNameTextView);
					holder.textViewForm= (TextView)convertView.findViewById(R.id.textViewForm);
					holder.textViewRoom = (TextView)convertView.findViewById(R.id.textViewRoom);
					holder.textViewRoom.setTypeface(mRobotoFont);
					holder.teacherTextView = (TextView)convertView.findViewById(R.id.teacherTextView);
					holder.textViewTime = (TextView)convertView.findViewById(R.id.textViewTime);
					
					convertView.setTag(holder);
				}
				
				ViewHolder holder = (ViewHolder)convertView.getTag();
				
				if(course.isHeader)
				{
					holder.headerTextView.setText( course.getmHeader() );
					holder.courseGroup.setVisibility(View.GONE);
					
					// Header rows draw their text only outside day mode. In day mode both groups
					// are hidden, leaving an empty row, and the date appears only in the period
					// label.
					if(mSearchPeriodType != SearchPeriodType.DAYILY)
					{	
						holder.headerGroup.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.headerGroup.setVisibility(View.GONE);
					}
				}
				else
				{
					holder.textViewRoom.setText( course.getmSala() );
					
					holder.textViewTime.setText( course.getmOd() + " - " + course.getmDo() );
					holder.courseNameTextView.setText( course.getmPrzedmiot() );
					holder.textViewForm.setText( "[" + course.getmForma() +"]");
					
					holder.teacherTextView.setText( course.getmGrupa() );
					
					// A new listener is set on every bind so it captures this row's course rather
					// than the course that last used the recycled view. It follows the same lookup
					// and fallback rules as the item click.
					holder.textViewRoom.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Room room = SQLUtils.getRoom(TeacherTimetableActivity.this, course.getmIdSala());
							
							if( null != room )
							{	
								Intent intent = new Intent(TeacherTimetableActivity.this, TeacherTimetableDetailsActivity.class);
								intent.putExtra("ROOM_PK_ID", room.getId());
								intent.putExtra("SUBJECT", course.getmPrzedmiot());
								intent.putExtra("GROUP", course.getmGrupa());
								intent.putExtra("DATETIME", course.getmData() + " " + course.getmOd() + " " + course.getmDo());
								intent.putExtra("SUBJECTFORM", course.getmForma());
								
								intent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
								
								startActivity(intent);
								overridePendingTransition(0, 0);
							}
							else
							{
								if( Preferences.isAutoupdateOn() )
								{	
									if(Preferences.getWiFiREstrictions()  && !Utils.isWiFiEnabled(TeacherTimetableActivity.this) )
								    {
										if( !Preferences.isCacheMode() )
										{
											Utils.reportNoInternetConnection(
													TeacherTimetableActivity.this, 
													getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
													getString(R.string.AUTOUPDATE_WIFI_HELP));
										}
									}
									else if( !Utils.isOnline(TeacherTimetableActivity.this)  )
									{
										if( !Preferences.isCacheMode()  )
										{
											Utils.reportNoInternetConnection(
													TeacherTimetableActivity.this, 
													getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
													getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
										}
									}
									else if( !Preferences.isCacheMode()  )
									{	
										JSONObject args = new JSONObject();
										
										try {
											JSONObject getSale = new JSONObject();
											getSale.put("idSala", String.valueOf(course.getmIdSala()) );
											
											args.put("get_sale", getSale);
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
										
										mSearchRoomRequestId = Globals.getBackend().invokerRequest(args, searchRoomCallback);
										mActivityIndicator.setVisibility(View.VISIBLE);

									}
								}
								else
								{
									Utils.report(TeacherTimetableActivity.this, getString(R.string.NO_ROOM_DATA), getString(R.string.NO_ROOM_DATA_INFO));
								}
							}
						}
					});
					
					holder.headerGroup.setVisibility(View.GONE);
					holder.courseGroup.setVisibility(View.VISIBLE);
				}
				
				return convertView;
			}
			
			/**
			 * Caches a row's child views so getView avoids repeated findViewById calls on reused
			 * rows.
			 */
			private class ViewHolder 
			{
				ViewGroup 	headerGroup;
				ViewGroup 	courseGroup;
				
				TextView 	headerTextView;
				TextView	courseNameTextView;
				TextView	textViewForm;
				TextView	textViewRoom;
				TextView 	teacherTextView;
				TextView 	textViewTime;
			} 
	}
}

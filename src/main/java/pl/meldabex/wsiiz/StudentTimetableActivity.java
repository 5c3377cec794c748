/*
 * Shows a timetable for one day, week or month, fills the list from the local database first, then
 * refreshes it from the backend when auto-update is on, the network rules allow it and cache mode
 * is off. The period buttons and the previous, next and today buttons move the shared mCalendar
 * and call getTimetable with a from/to pair of yyyy-MM-dd strings. getTimetable stores that pair,
 * rebuilds mCourseItemsList with a header item before each new date, and may send a request whose
 * reply timetableCallback uses to rebuild the same list. Tapping a course opens its room details,
 * first asking the backend for the room (searchRoomCallback) when it is not stored locally.
 * mCalendar is first assigned in onResume, so the click handlers depend on onResume having run.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.data.entities.StudentTimetable;
import pl.meldabex.wsiiz.lib.SearchPeriodType;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

/**
 * The selected period button is the source of truth for previous/next navigation, while
 * mSearchPeriodType drives header visibility and is what survives a restart.
 */
public class StudentTimetableActivity extends BaseActivity
{
    private ListView                   mTimetableListView;
    private ListViewAdapter            mListViewAdapter;
    private TextView                   mCurrentPeriod;
    private ImageButton                mPrevButton;
    private ImageButton                mNextButton;
    private Button                     mDayView;
    private Button                     mWeekView;
    private Button                     mMonthView;
    private Button                     mExportButton;
    private Button                     mTodayButton;
    private TextView                   mNoData;
    /**
     * Flat list read by the adapter: header items (one per distinct date) mixed with course items,
     * in display order.
     */
    private List<StudentTimetablItem>  mCourseItemsList;
    /**
     * Id returned by the last timetable request; replies with any other id are ignored, so only
     * the latest navigation step updates the list.
     */
    private int                        mTimetableRequestId       = 0;
    /**
     * Same stale-reply guard for room lookups.
     */
    private int                        mSearchRoomRequestId      = 0;
    /**
     * Timetable entry id remembered while a room lookup is pending, because the reply itself only
     * carries rooms.
     */
    private int                        mTimeTableId              = 0;

    /**
     * Saved across restarts by ordinal and read by getView to decide whether date headers are
     * shown.
     */
    private SearchPeriodType           mSearchPeriodType         = SearchPeriodType.DAYILY;
    /**
     * Formats every date bound; the zero-padded year-month-day form keeps string order equal to
     * date order for the range query.
     */
    private DateFormat                 requestDateFormat;
    /**
     * Anchor date for navigation: the chosen day in day view, the first day of the week in week
     * view and day 1 in month view.
     */
    private Calendar                   mCalendar;
    /**
     * Last range passed to getTimetable; onResume reloads exactly this range when it is set.
     */
    private String                     mCurrentDateFrom;
    private String                     mCurrentDateTo;
    /**
     * Non-zero when opened with a STUDENT_ID extra; then the local database is neither read nor
     * written and the request carries that id.
     */
    private int                        mStudentIdFromSearch      = 0;
    private Typeface                   mRobotoFont;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.student_timetable);

        ViewGroup header = (ViewGroup) findViewById(R.id.header);
        View title = (TextView) header.findViewById(R.id.pageTitle);
        ((TextView) title).setText(getString(R.string.TIMETABLE_TITLE));
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Loaded once here and applied to the room label of every newly inflated row.
        mRobotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        requestDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        mCurrentPeriod = (TextView) findViewById(R.id.currentPeriod);
        mCourseItemsList = new ArrayList<StudentTimetablItem>();
        mTimetableListView = (ListView) findViewById(R.id.timetableListView);
        mListViewAdapter = new ListViewAdapter();
        mTimetableListView.setAdapter(mListViewAdapter);

        // Only course rows reach this listener, since the adapter disables header rows; the
        // isHeader check below guards the same case anyway.
        mTimetableListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	Log.i("dbg","onItemClick");
                StudentTimetablItem course = mCourseItemsList.get(position);
                if (!course.isHeader)
                {
                    // The room is looked up by the course's room id in the local database; if
                    // found the details screen opens at once.
                    Room room = SQLUtils.getRoom(StudentTimetableActivity.this, course.getStudentTimetable().getRoomId());
                    Intent intent;
                    if (room != null)
                    {
                        intent = new Intent(StudentTimetableActivity.this, StudentTimetableDetailsActivity.class);
                        intent.putExtra("ROOM_PK_ID", room.getId());
                        intent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
                        intent.putExtra("STUDENT_TIMETABLE_ITEM_ID", course.getStudentTimetable().getId());
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    } else
                    {
                        // With auto-update on, the room is fetched only when the Wi-Fi-only
                        // setting is satisfied and the device is online; in cache mode nothing is
                        // shown or sent.
                        if(Preferences.isAutoupdateOn()) {
                            if ((Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(StudentTimetableActivity.this))) {
                                if (!Preferences.isCacheMode())
                                    Utils.reportNoInternetConnection(StudentTimetableActivity.this,
                                                                        getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
                                                                        getString(R.string.AUTOUPDATE_WIFI_HELP));
                            } else if (!Utils.isOnline(StudentTimetableActivity.this)) {
                                if (!Preferences.isCacheMode())
                                    Utils.reportNoInternetConnection(StudentTimetableActivity.this,
                                            getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
                                            getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
                            } else {
                                if (!Preferences.isCacheMode()) {
                                    JSONObject args = new JSONObject();

                                    try {
                                        JSONObject param = new JSONObject();
                                        // The room id is sent as a string under "idSala", wrapped
                                        // in a "get_sale" request object.
                                        param.put("idSala", String.valueOf(course.getStudentTimetable().getRoomId()));

                                        args.put("get_sale", param);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Stored before the request so searchRoomCallback can pass it
                                    // to the details screen.
                                    mTimeTableId = course.getStudentTimetable().getId();
                                    mSearchRoomRequestId = Globals.getBackend().invokerRequest(args, searchRoomCallback);

                                    mActivityIndicator.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // Auto-update off and no local room: the user is told there is no room
                            // data.
                            Utils.report(StudentTimetableActivity.this, getString(R.string.NO_ROOM_DATA), getString(R.string.NO_ROOM_DATA_INFO));
                        }
                    }
                }
            }
        });

        mDayView = (Button) findViewById(R.id.dayView);
        mDayView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mDayView.setSelected(true);
                mWeekView.setSelected(false);
                mMonthView.setSelected(false);

                // Time-of-day fields are cleared; only the date part matters, because every bound
                // is formatted as yyyy-MM-dd.
                mCalendar.clear(Calendar.HOUR_OF_DAY);
                mCalendar.clear(Calendar.MINUTE);
                mCalendar.clear(Calendar.SECOND);
                mCalendar.clear(Calendar.MILLISECOND);

                // A day view uses the same date as label, lower bound and upper bound.
                String textViewPeriod = requestDateFormat.format(mCalendar.getTime());
                String dateFrom = requestDateFormat.format(mCalendar.getTime());
                String dateTo = requestDateFormat.format(mCalendar.getTime());
                mCurrentPeriod.setText(textViewPeriod);
                getTimetable(dateFrom, dateTo);

                // Set after the load call; getView reads it to hide date headers in day view.
                mSearchPeriodType = SearchPeriodType.DAYILY;
            }
        });

        mWeekView = (Button) findViewById(R.id.weekView);
        mWeekView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Unlike the other two handlers, selection flags are updated only after the range
                // is computed, because isSelected on the month button is read first.
                mCalendar.clear(Calendar.HOUR_OF_DAY);
                mCalendar.clear(Calendar.MINUTE);
                mCalendar.clear(Calendar.SECOND);
                mCalendar.clear(Calendar.MILLISECOND);

                // Coming from month view the calendar sits on day 1, and the week chosen is the
                // first week of that month.
                if(mMonthView.isSelected()) {
                    mCalendar.set(Calendar.WEEK_OF_MONTH, 1);
                }

                // Moves back to the locale's first day of the week; for a Wednesday with Monday
                // first, it steps back two days.
                mCalendar.set(Calendar.DAY_OF_WEEK, mCalendar.getFirstDayOfWeek());
                String textViewPeriod = requestDateFormat.format(mCalendar.getTime());
                String dateFrom = requestDateFormat.format(mCalendar.getTime());
                // Adds 6 days to reach the last day of the week, then subtracts 6 again, so the
                // calendar is left on the week's first day for prev/next.
                mCalendar.add(Calendar.DAY_OF_MONTH, 6);
                textViewPeriod += "  -  " + requestDateFormat.format(mCalendar.getTime());
                String dateTo = requestDateFormat.format(mCalendar.getTime());
                mCurrentPeriod.setText(textViewPeriod);
                mCalendar.add(Calendar.DAY_OF_MONTH, -6);
                getTimetable(dateFrom, dateTo);

                mWeekView.setSelected(true);
                mDayView.setSelected(false);
                mMonthView.setSelected(false);

                mSearchPeriodType = SearchPeriodType.WEEKLY;
            }
        });

        mMonthView = (Button) findViewById(R.id.monthView);
        mMonthView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mMonthView.setSelected(true);
                mWeekView.setSelected(false);
                mDayView.setSelected(false);

                mCalendar.clear(Calendar.HOUR_OF_DAY);
                mCalendar.clear(Calendar.MINUTE);
                mCalendar.clear(Calendar.SECOND);
                mCalendar.clear(Calendar.MILLISECOND);

                // The month range runs from day 1 to the day before day 1 of the next month, so
                // the upper bound is 28, 29, 30 or 31 as the month requires.
                mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                // The label keeps the first seven characters, the yyyy-MM part of the formatted
                // date.
                String textViewPeriod = requestDateFormat.format(mCalendar.getTime()).substring(0, 7);
                String dateFrom = requestDateFormat.format(mCalendar.getTime());
                mCalendar.add(Calendar.MONTH, 1);
                mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                String dateTo = requestDateFormat.format(mCalendar.getTime());
                mCurrentPeriod.setText(textViewPeriod);
                // After the add calls the calendar is on the month's last day; resetting to day 1
                // keeps the month-view invariant that prev/next rely on.
                mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                getTimetable(dateFrom, dateTo);

                mSearchPeriodType = SearchPeriodType.MONTHLY;
            }
        });
        // Day view is the starting mode, matching the DAYILY default of mSearchPeriodType.
        mDayView.setSelected(true);

        mPrevButton = (ImageButton) findViewById(R.id.prevButton);
        mPrevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String textViewPeriod;
                
                // The step size is taken from whichever period button is selected, not from
                // mSearchPeriodType.
                if (mDayView.isSelected())
                {
                    mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    textViewPeriod = requestDateFormat.format(mCalendar.getTime());
                    String dateFrom = requestDateFormat.format(mCalendar.getTime());
                    String dateTo = requestDateFormat.format(mCalendar.getTime());
                    mCurrentPeriod.setText(textViewPeriod);
                    getTimetable(dateFrom, dateTo);
                } else if (mWeekView.isSelected())
                {
                    // The calendar is on the first day of the current week, so subtracting 7 lands
                    // on the first day of the previous week; adding then removing 6 gives the
                    // upper bound and leaves the anchor unchanged.
                    mCalendar.add(Calendar.DAY_OF_MONTH, -7);
                    String dateFrom = requestDateFormat.format(mCalendar.getTime());
                    textViewPeriod = requestDateFormat.format(mCalendar.getTime());
                    mCalendar.add(Calendar.DAY_OF_MONTH, 6);
                    String dateTo = requestDateFormat.format(mCalendar.getTime());
                    textViewPeriod += "  -  " + requestDateFormat.format(mCalendar.getTime());
                    mCalendar.add(Calendar.DAY_OF_MONTH, -6);
                    mCurrentPeriod.setText(textViewPeriod);

                    getTimetable(dateFrom, dateTo);
                } else if (mMonthView.isSelected())
                {
                    // Relies on the calendar being on day 1; one month back, then one month
                    // forward and one day back yields that month's last day before resetting to
                    // day 1.
                    mCalendar.add(Calendar.MONTH, -1);
                    textViewPeriod = requestDateFormat.format(mCalendar.getTime()).substring(0, 7);
                    String dateFrom = requestDateFormat.format(mCalendar.getTime());
                    mCalendar.add(Calendar.MONTH, 1);
                    mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    String dateTo = requestDateFormat.format(mCalendar.getTime());
                    mCurrentPeriod.setText(textViewPeriod);
                    mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    getTimetable(dateFrom, dateTo);
                }
            }
        });

        mNextButton = (ImageButton) findViewById(R.id.nextButton);
        mNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String textViewPeriod;

                if (mDayView.isSelected())
                {
                    // Mirrors the previous button with the opposite sign: one day forward in day
                    // view.
                    mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    textViewPeriod = requestDateFormat.format(mCalendar.getTime());
                    String dateFrom = requestDateFormat.format(mCalendar.getTime());
                    String dateTo = requestDateFormat.format(mCalendar.getTime());
                    mCurrentPeriod.setText(textViewPeriod);
                    getTimetable(dateFrom, dateTo);
                } else if (mWeekView.isSelected())
                {
                    // Seven days forward from the current week's first day is the next week's
                    // first day.
                    mCalendar.add(Calendar.DAY_OF_MONTH, 7);
                    String dateFrom = requestDateFormat.format(mCalendar.getTime());
                    textViewPeriod = requestDateFormat.format(mCalendar.getTime());
                    mCalendar.add(Calendar.DAY_OF_MONTH, 6);
                    String dateTo = requestDateFormat.format(mCalendar.getTime());
                    textViewPeriod += "  -  " + requestDateFormat.format(mCalendar.getTime());
                    mCurrentPeriod.setText(textViewPeriod);
                    mCalendar.add(Calendar.DAY_OF_MONTH, -6);
                    getTimetable(dateFrom, dateTo);
                } else if (mMonthView.isSelected())
                {
                    // From day 1 of the current month, one month forward gives the new lower
                    // bound; a further month forward and one day back gives its last day.
                    mCalendar.add(Calendar.MONTH, 1);
                    textViewPeriod = requestDateFormat.format(mCalendar.getTime()).substring(0, 7);
                    String dateFrom = requestDateFormat.format(mCalendar.getTime());
                    mCalendar.add(Calendar.MONTH, 1);
                    mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    String dateTo = requestDateFormat.format(mCalendar.getTime());
                    mCurrentPeriod.setText(textViewPeriod);
                    mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    getTimetable(dateFrom, dateTo);
                }
            }
        });

        mExportButton = (Button) findViewById(R.id.exportButton);
        mExportButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Export opens its own screen with no extras; the button is hidden when another
                // student's timetable is shown.
                Intent intent = new Intent(StudentTimetableActivity.this, ExportToCalendarActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        mNoData = (TextView) findViewById(R.id.textViewNoData);

        mTodayButton = (Button) findViewById(R.id.todayButton);
        mTodayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mDayView.setSelected(true);
                mWeekView.setSelected(false);
                mMonthView.setSelected(false);
                mSearchPeriodType = SearchPeriodType.DAYILY;

                // getTodayTimetable resets mCalendar to now, so the previous anchor and range are
                // discarded.
                getTodayTimetable();
            }
        });

        Bundle extras = getIntent().getExtras();
        // A STUDENT_ID extra switches the screen to a searched student's timetable, which is not
        // exported.
        if (extras != null && extras.containsKey("STUDENT_ID")){
        	mStudentIdFromSearch = extras.getInt("STUDENT_ID");
        	mExportButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A stored range exists after any earlier load in this instance or after
        // onRestoreInstanceState, which runs before onResume; every branch below ends with
        // mCalendar assigned.
        if (mCurrentDateFrom != null && mCurrentDateTo != null)
        {
            try
            {
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date date = formatter.parse(mCurrentDateFrom);
                
                // The anchor is rebuilt from the lower bound, which for week and month view is the
                // first day of the period, keeping prev/next consistent.
                mCalendar = Calendar.getInstance();
                mCalendar.setTime(date);
                
                mDayView.setSelected(false);
                mWeekView.setSelected(false);
                mMonthView.setSelected(false);
                
                // Button selection is derived from the saved period type because the selected
                // states themselves are not saved.
                if (mSearchPeriodType == SearchPeriodType.DAYILY){
                    mDayView.setSelected(true);
                    mCurrentPeriod.setText(mCurrentDateFrom);
                }else if (mSearchPeriodType == SearchPeriodType.WEEKLY){
                    mWeekView.setSelected(true);
                    mCurrentPeriod.setText(mCurrentDateFrom + " - " + mCurrentDateTo);
                }else if (mSearchPeriodType == SearchPeriodType.MONTHLY){
                    mMonthView.setSelected(true);
                    // The month label is the yyyy-MM prefix of the lower bound, as in the month
                    // handler.
                    mCurrentPeriod.setText(mCurrentDateFrom.substring(0, 7));
                }
                
                
                getTimetable(mCurrentDateFrom, mCurrentDateTo);
            } catch (ParseException e)
            {
                // An unparsable stored date falls back to today's timetable.
                getTodayTimetable();
            }
        } else
        {
            Bundle extras = getIntent().getExtras();
            // A START_DATE extra opens the screen on that single day in day view.
            if (extras != null && extras.containsKey("START_DATE"))
            {
                Log.d("ttt", "timetable: " + extras.getString("START_DATE"));

                try
                {
                    String dateStr = extras.getString("START_DATE");
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = formatter.parse(dateStr);
                    mCalendar = Calendar.getInstance();
                    mCalendar.setTime(date);
                    mCurrentPeriod.setText(dateStr);
                    getTimetable(dateStr, dateStr);
                    // The extra is removed once used, so it is applied only on the first resume
                    // that finds no stored range.
                    getIntent().removeExtra("START_DATE");
                } catch (ParseException e)
                {
                    getTodayTimetable();
                }
            } else
            {
                getTodayTimetable();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save instance-specific state
        super.onSaveInstanceState(savedInstanceState);

        // The period type is saved by ordinal and restored by indexing values(), so the enum
        // constants must keep their order.
        savedInstanceState.putInt("SEARCH_PERIOD_TYPE", mSearchPeriodType.ordinal());
        savedInstanceState.putString("CURRENT_DATE_FROM", mCurrentDateFrom);
        savedInstanceState.putString("CURRENT_DATE_TO", mCurrentDateTo);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        mSearchPeriodType = SearchPeriodType.values()[savedInstanceState.getInt("SEARCH_PERIOD_TYPE")];
        mCurrentDateFrom = savedInstanceState.getString("CURRENT_DATE_FROM");
        mCurrentDateTo = savedInstanceState.getString("CURRENT_DATE_TO");
    }

    /**
     * Both bounds are inclusive yyyy-MM-dd strings; the local rows are shown at once and the
     * backend reply, if a request is sent, replaces them later.
     */
    private void getTimetable(String dateFrom, String dateTo)
    {
        // Stored first so onResume and onSaveInstanceState always see the latest requested range.
        mCurrentDateFrom = dateFrom;
        mCurrentDateTo = dateTo;

        Log.d("dbg","od:" + dateFrom + " do:"+ dateTo);
        mCourseItemsList.clear();

        // Loads stored entries for the current field of study within the inclusive range, sorted
        // by date then start hour so entries of one date are adjacent.
        List<Object> timetableList = Globals.getSQLiteHandler(this, StudentTimetable.class).load("TimetableDate >= ? AND TimetableDate <= ?  AND FieldOfStudyId = ? ", 
                                                                                                new String[] { dateFrom, dateTo, String.valueOf(Preferences.getFieldOfStudyId()) },
                                                                                                null, null, "TimetableDate ASC, HourFrom ASC");

        Log.d("dbg","ilosci danych z bazy "+timetableList.size());
        if (timetableList.size() > 0)
        {
        	// A searched student's timetable is never taken from the local database; the list
        	// stays empty until the backend answers.
        	if(mStudentIdFromSearch == 0){
                String currentDate = "";
                for (int i = 0; i < timetableList.size(); i++)
                {
                    StudentTimetable stt = (StudentTimetable) timetableList.get(i);
                    StudentTimetablItem stti = new StudentTimetablItem(stt);
                    
                    // A header item is inserted whenever the date changes; rows dated A, A, B
                    // become header A, two courses, header B, one course.
                    if (!currentDate.equals(stt.getTimetableDate()))
                    {
                        StudentTimetablItem sttih = new StudentTimetablItem(stt.getTimetableDate());
                        mCourseItemsList.add(sttih);
                        currentDate = stt.getTimetableDate();
                    }
                    
                    mCourseItemsList.add(stti);
                }
                
                mNoData.setVisibility(View.GONE);
        	}
            
        } else
        {
            // An empty result is reported only when neither a timetable update nor auto-update
            // will fill it.
            if (!Preferences.getUpdateTimetableStatus() && !Preferences.isAutoupdateOn())
            {
                Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
            }
        }

        // The adapter is notified even when nothing was loaded, so a cleared list is redrawn
        // empty.
        mListViewAdapter.notifyDataSetChanged();
        if(Preferences.isAutoupdateOn()) {
            // Same gating as a room lookup: Wi-Fi-only setting, then connectivity, then cache mode
            // decide whether a request goes out.
            if ((Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this))) {
                if (!Preferences.isCacheMode())
                    Utils.reportNoInternetConnection(this,
                                                        getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
                                                        getString(R.string.AUTOUPDATE_WIFI_HELP));
            } else if (!Utils.isOnline(this)) {
                if (!Preferences.isCacheMode())
                    Utils.reportNoInternetConnection(this,
                            getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
                            getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
            } else {
                if (!Preferences.isCacheMode()) {
                    JSONObject args = new JSONObject();

                    try {
                        JSONObject param = new JSONObject();
                        // The student id is added only for a searched student; otherwise the
                        // request carries no id.
                        if(mStudentIdFromSearch > 0){
                            param.put("id", mStudentIdFromSearch);
                        }
                        // Day-only bounds are widened to times, 00:00:01 on the first day and
                        // 23:59:59 on the last.
                        param.put("od", dateFrom + " 00:00:01");
                        param.put("do", dateTo + " 23:59:59");
                        param.put("lang", Preferences.getLanguage());

                        args.put("get_plan_zajec", param);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Each request overwrites the stored id, so a reply to an earlier range no
                    // longer matches in timetableCallback.
                    mTimetableRequestId = Globals.getBackend().invokerRequest(args, timetableCallback);
                    mActivityIndicator.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void getTodayTimetable()
    {
        // A fresh Calendar for the current moment becomes the anchor; the time fields are cleared
        // as in the day handler.
        mCalendar = Calendar.getInstance();
        mCalendar.clear(Calendar.HOUR_OF_DAY);
        mCalendar.clear(Calendar.MINUTE);
        mCalendar.clear(Calendar.SECOND);
        mCalendar.clear(Calendar.MILLISECOND);

        String date = requestDateFormat.format(mCalendar.getTime());
        String dateFrom = date;
        String dateTo = date;
        mCurrentPeriod.setText(date);
        getTimetable(dateFrom, dateTo);
    }

    /**
     * A list row model: either a date header built from a string, with isHeader true, or a course
     * wrapping a timetable entry.
     */
    public class StudentTimetablItem
    {
        public boolean       isHeader = false;
        private StudentTimetable mStudentTimetable;
        public String             mHeader;

        public StudentTimetablItem(String header){
            mHeader = header;
            isHeader  = true;
        }
        
        public StudentTimetablItem(StudentTimetable studentTimetable)
        {
            mStudentTimetable = studentTimetable;
        }

        public StudentTimetable getStudentTimetable()
        {
            return mStudentTimetable;
        }

        public void setStudentTimetable(StudentTimetable studentTimetable)
        {
            this.mStudentTimetable = studentTimetable;
        }
    }
    
    /**
     * Adapter over mCourseItemsList; positions map directly to list indexes and double as item
     * ids.
     */
    private class ListViewAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public ListViewAdapter()
        {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return mCourseItemsList.size();
        }

        @Override
        public StudentTimetablItem getItem(int position)
        {
            return mCourseItemsList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Header rows return false, so they are not clickable and never reach the item click
         * listener.
         */
        @Override
        public boolean isEnabled(int position)
        {
            final StudentTimetablItem course = getItem(position);
            return !course.isHeader;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final StudentTimetablItem course = getItem(position);

            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            StudentTimetableActivity.ListViewAdapter.ViewHolder holder;
            // A new row inflates the shared layout once and caches its views in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.student_timetable_list_item, parent, false);
                holder = new ViewHolder();
                holder.headerGroup = (ViewGroup) convertView.findViewById(R.id.headerGroup);
                holder.courseGroup = (ViewGroup) convertView.findViewById(R.id.courseGroup);

                holder.headerTextView = (TextView) convertView.findViewById(R.id.headerTextView);
                holder.courseNameTextView = (TextView) convertView.findViewById(R.id.courseNameTextView);
                holder.textViewForm = (TextView) convertView.findViewById(R.id.textViewForm);
                holder.textViewRoom = (TextView) convertView.findViewById(R.id.textViewRoom);
                holder.textViewRoom.setTypeface(mRobotoFont);
                holder.teacherTextView = (TextView) convertView.findViewById(R.id.teacherTextView);
                holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
                convertView.setTag(holder);
            } else
            {
                holder = (StudentTimetableActivity.ListViewAdapter.ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            
            if (course.isHeader)
            {
                holder.headerTextView.setText(course.mHeader);
                holder.courseGroup.setVisibility(View.GONE);
                // In day view the header group is hidden too, so a header row takes up no visible
                // content there.
                if (mSearchPeriodType != SearchPeriodType.DAYILY)
                {
                    holder.headerGroup.setVisibility(View.VISIBLE);
                } else
                {
                    holder.headerGroup.setVisibility(View.GONE);
                }
            } else
            {
                holder.textViewRoom.setText(course.getStudentTimetable().getRoomName());
                holder.textViewTime.setText(course.getStudentTimetable().getHourFrom() + " - " + course.getStudentTimetable().getHourTo());
                holder.courseNameTextView.setText(course.getStudentTimetable().getSubject());
                holder.textViewForm.setText("[" + course.getStudentTimetable().getForm() + "]");
                holder.teacherTextView.setText(course.getStudentTimetable().getTeacher());
                // The listener is created on every bind so a recycled row captures its current
                // course; it repeats the item click path from onCreate.
                holder.textViewRoom.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Room room = SQLUtils.getRoom(StudentTimetableActivity.this, course.getStudentTimetable().getRoomId());
                        Intent intent;
                        if (room != null)
                        {
                            intent = new Intent(StudentTimetableActivity.this, StudentTimetableDetailsActivity.class);
                            intent.putExtra("ROOM_PK_ID", room.getId());
                            intent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
                            intent.putExtra("STUDENT_TIMETABLE_ITEM_ID", course.getStudentTimetable().getId());
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        } else
                        {
                            if(Preferences.isAutoupdateOn()) {
                                if ((Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(StudentTimetableActivity.this))) {
                                    if (!Preferences.isCacheMode())
                                        Utils.reportNoInternetConnection(StudentTimetableActivity.this,
                                                                            getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
                                                                            getString(R.string.AUTOUPDATE_WIFI_HELP));
                                } else if (!Utils.isOnline(StudentTimetableActivity.this)) {
                                    if (!Preferences.isCacheMode())
                                        Utils.reportNoInternetConnection(StudentTimetableActivity.this,
                                                                            getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
                                                                            getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
                                } else {
                                    if (!Preferences.isCacheMode()) {
                                        JSONObject args = new JSONObject();

                                        try {
                                            JSONObject param = new JSONObject();
                                            param.put("idSala", String.valueOf(course.getStudentTimetable().getRoomId()));

                                            args.put("get_sale", param);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        mTimeTableId = course.getStudentTimetable().getId();
                                        mSearchRoomRequestId = Globals.getBackend()
                                                .invokerRequest(args, searchRoomCallback);
                                        mActivityIndicator.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                Utils.report(StudentTimetableActivity.this, getString(R.string.NO_ROOM_DATA), getString(R.string.NO_ROOM_DATA_INFO));
                            }
                        }
                    }
                });

                // Course rows explicitly hide the header group, since a recycled view may last
                // have shown a header.
                holder.headerGroup.setVisibility(View.GONE);
                holder.courseGroup.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder
        {
            ViewGroup headerGroup;
            TextView  headerTextView;

            ViewGroup courseGroup;
            TextView  courseNameTextView;
            TextView  textViewTime;
            TextView  textViewForm;
            TextView  textViewRoom;
            TextView  teacherTextView;
        }
    }

    /**
     * Handles timetable replies; the activity indicator is hidden for every reply, but only the
     * reply matching mTimetableRequestId changes the list.
     */
    private Backend.Callback timetableCallback = new Backend.Callback()
    {
        @Override
        public void run(int rid, JSONObject result)
        {
            mActivityIndicator.setVisibility(View.GONE);
            
            if (mTimetableRequestId == rid)
            {
                try
                {
                    // An httperror status shows a server message and leaves the current list
                    // untouched.
                    if (!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                        Utils.report(StudentTimetableActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                        return;
                    }
                } catch (JSONException e1)
                {
                    e1.printStackTrace();
                }

                // przeliczam wyniki
                mCourseItemsList.clear();
                if (!result.isNull("plan_zajec"))
                {
                    JSONArray courses;
                    try
                    {
                        courses = result.getJSONArray("plan_zajec");
                        String currentDate = "";
                        
                        int fieldOfStudyId = Preferences.getFieldOfStudyId();
                        String login = Preferences.getLogin();
                        
                        // przepisuje pobrane dane do listy
                        for (int i = 0; i < courses.length(); i++)
                        {
                            JSONObject course = courses.getJSONObject(i);
                            // Each entry is built with the current field of study and login, the
                            // same field-of-study id the local query filters on.
                            StudentTimetable stt = new StudentTimetable(course, fieldOfStudyId, login);
                            StudentTimetablItem stti;
                            
                            // Only the user's own timetable is saved locally, so searched students
                            // never enter the database.
                            if(mStudentIdFromSearch == 0) {
                                stt.registerInDatabase(StudentTimetableActivity.this);
                            }
                            
                            stti = new StudentTimetablItem(stt);
                            
                            // Grouping relies on entries arriving in date order; a date that
                            // reappears later starts another header.
                            if (!currentDate.equals(stt.getTimetableDate()))
                            {
                                StudentTimetablItem sttih = new StudentTimetablItem(stt.getTimetableDate());
                                mCourseItemsList.add(sttih);
                                currentDate = stt.getTimetableDate();
                            }
                            
                            mCourseItemsList.add(stti);
                        }

                        // The no-data label is switched only here and in the local load; a parse
                        // error part way keeps the items read so far.
                        if (mCourseItemsList.size() == 0)
                        {
                        	mNoData.setVisibility(View.VISIBLE);
                        } else{
                        	mNoData.setVisibility(View.GONE);
                        }
                        
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }

                mListViewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Handles room lookup replies with the same id check; the first returned room is saved locally
     * and opened with the entry id stored in mTimeTableId.
     */
    private Backend.Callback searchRoomCallback = new Backend.Callback()
    {
        @Override
        public void run(int rid, JSONObject result)
        {
            mActivityIndicator.setVisibility(View.GONE);
            
            if (mSearchRoomRequestId == rid)
            {
                try
                {
                    if (!result.isNull("Status") && result.getString("Status").equals("httperror"))
                    {
                        Utils.report(StudentTimetableActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                        return;
                    }
                } catch (JSONException e1)
                {
                    e1.printStackTrace();
                }

                if (!result.isNull("sale"))
                {
                    JSONArray searchResult;
                    try
                    {
                        // transform json received from backend to entity
                        searchResult = result.getJSONArray("sale");
                        
                        for (int i = 0; i < searchResult.length(); i++)
                        {
                            JSONObject object = searchResult.getJSONObject(i);
                            Room room = new Room(object);
                            // save one row to the database
                            Globals.getSQLiteHandler(StudentTimetableActivity.this, Room.class).save(room);

                            Intent intent = new Intent(StudentTimetableActivity.this, StudentTimetableDetailsActivity.class);
                            intent.putExtra("ROOM_PK_ID", room.getId());
                            intent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
                            intent.putExtra("STUDENT_TIMETABLE_ITEM_ID", mTimeTableId);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            
                            // only the first returned room is used
                            break;
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}

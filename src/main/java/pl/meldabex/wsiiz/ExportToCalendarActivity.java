/*
 * Exports the student's timetable rows for the current field of study into a device calendar the
 * user picks. onResume loads the rows from SQLite, sorted by date and start hour, and enables
 * export only when both rows and calendars exist. The spinner, backed by CalendarAdapter over
 * CalendarUtils' calendar list, sets mCurrentCalendar, and the checkbox sets mAddAlert. Clicking
 * export prepares the progress views and starts a thread that creates or updates one calendar
 * event per row, writes the event id back to the row, and re-enables the button on the UI thread
 * at the end.
 */
package pl.meldabex.wsiiz;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.meldabex.wsiiz.data.entities.StudentTimetable;
import pl.meldabex.wsiiz.entities.Calendar;
import pl.meldabex.wsiiz.entities.CalendarEntry;
import pl.meldabex.wsiiz.singletons.CalendarUtils;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;

public class ExportToCalendarActivity extends BaseActivity {
	
	private Spinner mCalendarSpinner;
	private TextView mStudentLessonsNumber;
	private CheckBox mCheckboxAddAlert;
	private Button mButtonExport;
	private TextView mExportInfo;
	private ProgressBar mExportProgress;
	
	private List<Calendar> mCalendars;
	/**
	 * Set by the spinner's selection listener and read on the export thread for each event's
	 * calendar id.
	 */
	private Calendar mCurrentCalendar = null;
	private CalendarAdapter mCalendarAdapter = null;
	/**
	 * Rebuilt on each onResume; the export thread walks it, and its size sets the progress
	 * maximum.
	 */
	private List<StudentTimetable> mStudentCoursesList = null;
	
	private DateFormat mDateFormat;
	private boolean mAddAlert = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export);
        
        ViewGroup header=(ViewGroup)findViewById(R.id.header);
        TextView pageTitle=(TextView)header.findViewById(R.id.pageTitle);
        pageTitle.setText(getString(R.string.EXPORT_TITLE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // initiating calendar utils
        CalendarUtils.init(this); 
        // CalendarUtils.init is called first, before the instance is fetched here.
        CalendarUtils cu = CalendarUtils.getInstance();
        mCalendars = cu.getListOfCalendars();
        
        // Parses a row's "yyyy-MM-dd" date joined by a single space to its "HH:mm" hour.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        
        mCalendarSpinner = (Spinner)findViewById(R.id.spinnerCalendars);
    	mCalendarAdapter = new CalendarAdapter();
    	mCalendarSpinner.setAdapter(mCalendarAdapter);
    	mCalendarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
				// Adapter positions equal list indexes, so pos indexes mCalendars directly.
				mCurrentCalendar = mCalendars.get(pos);
				Log.d("dbg", "calendar id  "+mCurrentCalendar.getName()+"/"+mCurrentCalendar.getOwner());
			}

			public void onNothingSelected(AdapterView<?> arg0) {}	
        });
    	
    	mStudentLessonsNumber = (TextView)findViewById(R.id.studentLessonsNumber);
    	
    	mCheckboxAddAlert = (CheckBox)findViewById(R.id.checkboxAddAlert);
    	mCheckboxAddAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mAddAlert = true;
				} else {
					mAddAlert = false;
				}
			}
		});
    	
    	mButtonExport = (Button)findViewById(R.id.doExportButton);
    	mButtonExport.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				/*
				 * making export is heavy task, so it's better to perform it in outside thread and report
				 * it's progress to user in main thread, so at first we disable button export	
				 */
				mExportProgress.setProgress(0);
				// The maximum equals the row count, so setting progress to i+1 on the last
				// exported row fills the bar.
				mExportProgress.setMax(mStudentCoursesList.size());
				mExportInfo.setVisibility(View.VISIBLE);
				mExportProgress.setVisibility(View.VISIBLE);
				// Re-enabled only by the final runOnUiThread in makeExport, once every row has
				// been processed.
				mButtonExport.setEnabled(false);
				
				makeExport();
			}
    		
    	});
    	
    	mExportInfo = (TextView)findViewById(R.id.exportInfo);
    	mExportProgress = (ProgressBar)findViewById(R.id.exportProgress);
	}
	
	private void makeExport() {
		
		Thread exportThread = new Thread() {
			
			@Override
			public void run() {
				
				for (int i=0; i<mStudentCoursesList.size(); i++) {
					StudentTimetable sc = mStudentCoursesList.get(i);
					
					CalendarEntry ce = new CalendarEntry();
					ce.setCalendarId(mCurrentCalendar.getId());
					// Title is the subject followed by the lesson form in square brackets.
					ce.setTitle(sc.getSubject()+" ["+sc.getForm()+"]");
					ce.setEventLocation(sc.getRoomName());
					ce.setDescription(sc.getTeacher());
					// The alarm flag is set only when the checkbox is on; otherwise the entry
					// keeps its default.
					if (mAddAlert) {
						ce.setHasAlarm(1);
					}
					Date startDate = null;
					Date endDate = null;
					try {
						// A ParseException leaves one or both dates null, so that row is skipped
						// and logged below.
						startDate = mDateFormat.parse(sc.getTimetableDate()+" "+sc.getHourFrom());
						endDate = mDateFormat.parse(sc.getTimetableDate()+" "+sc.getHourTo());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (startDate!=null && endDate!=null) {
						ce.setDtstart(startDate.getTime());
						ce.setDtend(endDate.getTime());

						boolean export = false;
						int eventID = 0;
						// A positive stored event id means this row was exported before, so its
						// event is updated instead of duplicated. A new event's id is taken from
						// the last path segment of the returned Uri.
						if (sc.getCalendarEventId()>0) {
							CalendarUtils.getInstance().updateCalendarEntry(sc.getCalendarEventId(), ce);	
							eventID = sc.getCalendarEventId();
							
						} else {
							Uri newEvent = CalendarUtils.getInstance().makeNewCalendarEntry(ce);
							eventID = Integer.parseInt(newEvent.getLastPathSegment());
						}
						
						// The id is saved back to the row so the next export updates the same
						// event.
						if (eventID>0) {
							// export was sucessful
							sc.setCalendarEventId(eventID);
							// saving eventID in local database
							Globals.getSQLiteHandler(ExportToCalendarActivity.this, StudentTimetable.class).save(sc);
							
							export = true;	
						}
							
						if (export) {
							mExportProgress.setProgress(i+1);
							// Copied into a final local so the Runnable can capture it.
							final String updateText = sc.getSubject()+", ["+sc.getForm()+"], "+sc.getTimetableDate()+" "+sc.getHourFrom()+"-"+sc.getHourTo();
							runOnUiThread(new Runnable() {
								public void run() {
									mExportInfo.setText(updateText);
								}
								
							});
						} else {
							Log.d("dbg", "export error");
						}						
					} else {
						Log.d("dbg", "date parse error");
					}
				}
				
				// Runs after the loop even when rows were skipped, so the button always comes
				// back.
				runOnUiThread(new Runnable() {
					public void run() {
						mButtonExport.setEnabled(true);
					}
					
				});
			}
		};
		exportThread.start();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// reading student courses (they're sorted by date and hour from)
		mStudentCoursesList = new ArrayList<StudentTimetable>();
		// Only rows for the saved field-of-study id are loaded, in ascending date then start-hour
		// order, which is also the export order.
		List<Object> timetableList = Globals.getSQLiteHandler(this, StudentTimetable.class).load(
				"FieldOfStudyId = ? ", 
				new String[]{String.valueOf(Preferences.getFieldOfStudyId())}, 
				null, null, "TimetableDate ASC, HourFrom ASC");
		for (int i=0; i<timetableList.size(); i++) {
			mStudentCoursesList.add((StudentTimetable)timetableList.get(i));
		}
		
		// number of lessons that student has
		String lessonNumber = getString(R.string.EXPORT_LESSONS_NUMBER);
		// The "$NUMBER$" placeholder in the resource string is replaced with the row count.
		lessonNumber = lessonNumber.replace("$NUMBER$", String.valueOf(mStudentCoursesList.size()));
		mStudentLessonsNumber.setText(lessonNumber);
		
		// With no lessons, or no calendar to write them into, the button stays off.
		if (mStudentCoursesList.size()==0 || mCalendars.size()==0) {
			mButtonExport.setEnabled(false);
		} else {
			mButtonExport.setEnabled(true);
		}
		
		// Both stay hidden until the next export click makes them visible.
		mExportInfo.setVisibility(View.GONE);
    	mExportProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Spinner adapter over mCalendars; item ids are plain positions, and both views label a
	 * calendar "name/owner".
	 */
	private class CalendarAdapter extends BaseAdapter {
		
		private LayoutInflater mInflator;
		private TextView text;
		
		public CalendarAdapter() {
			mInflator = (LayoutInflater) getSystemService(ExportToCalendarActivity.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				// A recycled view is reused as is; a new one is inflated only when none is given.
				convertView = mInflator.inflate(R.layout.spinner_item, null);
			}
			Calendar c = getItem(position);
			text = (TextView)convertView.findViewById(R.id.spinnerText);
			text.setText(c.getName()+"/"+c.getOwner());
			return convertView;
		}

		public long getItemId(int position) {
			return position;
		}

		public Calendar getItem(int position) {
			return mCalendars.get(position);
		}

		public int getCount() {
			return mCalendars.size();
		}
		
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {                       
                convertView = mInflator.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                // Padding is set only at inflation, and recycled dropdown views keep it.
                convertView.setPadding(10, 10, 10, 10);
			}
			Calendar c = getItem(position);
            text = (TextView)convertView.findViewById(android.R.id.text1);
            text.setText(c.getName()+"/"+c.getOwner());
            return convertView;
		}
		
	}

}

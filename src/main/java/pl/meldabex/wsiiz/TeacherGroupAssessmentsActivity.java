/*
 * Shows the stored assessments of one group for a given subject and class as a list, each row
 * holding two name fields, a bracketed album number, a position number, points and one line per
 * term grade. onCreate reads the term, group, subject and class ids from the intent extras and
 * fills mTeacherAssessmentList from the local database. When auto-update is on, the device is
 * allowed online and cache mode is off, it also sends a "get_oceny_prac" request through the
 * backend. The callback accepts only the response whose id matches that request, replaces the
 * stored assessments and their term grades for the same ids, and refreshes the adapter, which
 * reads the shared list field on every call.
 */
package pl.meldabex.wsiiz;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.TeacherAssessment;
import pl.meldabex.wsiiz.data.entities.TeacherTermGrade;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class TeacherGroupAssessmentsActivity extends BaseActivity {

	private ListView mAssessmentsListView;
	private List<TeacherAssessment> mTeacherAssessmentList;
	/**
	 * Holds the id returned by invokerRequest so the callback can ignore responses to other
	 * requests; it stays 0 until a request is sent.
	 */
	private int mTeachersGroupAssessementRequestId = 0;

	/* Local list adapter */
	private ListViewAdapter mListViewAdapter = null;
	/**
	 * Each id stays 0 when its extra is absent; the ids key the local query, the request arguments
	 * and the delete and save steps in the callback.
	 */
	private int mTermId = 0;
    private int mGrupaId = 0;
	private int mSPrzedmiotId = 0;
	private int mZajeciaId = 0;
	private TextView mNoData = null;
	
	/**
	 * Set when a connection report is shown and never reset here, so one activity instance shows
	 * at most one such report.
	 */
	private boolean internetConnectionErrorOccurs = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		/* Set the user layout for this activity */
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_assessments_for_group);

		/* Set the activity title */
		((TextView)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle)).setText(this.getString(R.string.TEACHER_ASSESSMENT_TITLE_ASSESEMNTS));
		
		/* Enable the up button in the action bar */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		/* Fetch the incoming arguments */
		try {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if(extras.containsKey("TERM_ID")) mTermId = extras.getInt("TERM_ID");
				if(extras.containsKey("GRUPA_ID")) mGrupaId = extras.getInt("GRUPA_ID");
				if(extras.containsKey("SPRZEDMIOT_ID")) mSPrzedmiotId = extras.getInt("SPRZEDMIOT_ID");
				if(extras.containsKey("ZAJECIA_ID")) mZajeciaId = extras.getInt("ZAJECIA_ID");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

 

		/* Initialize the adapter */
		mTeacherAssessmentList = new ArrayList<TeacherAssessment>();
		mAssessmentsListView = (ListView) findViewById(R.id.assessmentsListView);

		mListViewAdapter = new ListViewAdapter();
		// Assign adapter to ListView
		mAssessmentsListView.setAdapter(mListViewAdapter);
		mNoData = (TextView)findViewById(R.id.textViewNoData);
	
		/* Load teacher assessments from the local database */
		mTeacherAssessmentList = SQLUtils.getAllTeacherAssessements(TeacherGroupAssessmentsActivity.this, mGrupaId, mSPrzedmiotId, mZajeciaId);
		if (mTeacherAssessmentList.size() == 0){
			mNoData.setVisibility(View.VISIBLE);
		}else{ mNoData.setVisibility(View.GONE);}     
		
		// The "no data" report appears only when the cache is empty, the update-assessment flag is
		// false and auto-update is off, because in that case no download will follow.
		if(mTeacherAssessmentList.size() > 0){

			mListViewAdapter.notifyDataSetChanged();
		}else if(!Preferences.getUpdateAssessmentStatus()) {

			if(!Preferences.isAutoupdateOn()){

				Utils.report(TeacherGroupAssessmentsActivity.this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
			}
		}
		if(Preferences.isAutoupdateOn()){
			// With the Wi-Fi restriction set and Wi-Fi off, or with no connection at all, no
			// request is sent, and the report is shown only outside cache mode.
			if(Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(TeacherGroupAssessmentsActivity.this)){
				if(!Preferences.isCacheMode() && !internetConnectionErrorOccurs){
					
					internetConnectionErrorOccurs = true;
					
					Utils.reportNoInternetConnection(TeacherGroupAssessmentsActivity.this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
				}
			}else if(!Utils.isOnline(TeacherGroupAssessmentsActivity.this)){
				if(!Preferences.isCacheMode() && !internetConnectionErrorOccurs){

					internetConnectionErrorOccurs = true;
					
					Utils.reportNoInternetConnection(TeacherGroupAssessmentsActivity.this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
				}
			}else if(!Preferences.isCacheMode()) {
				try{

					// The request body is {"get_oceny_prac": {"id_grupy", "id_sprzedmiot",
					// "id_zajęcia", "lang"}}.
					final JSONObject reqArgs = new JSONObject();
					
					reqArgs.put("id_grupy", mGrupaId);
					reqArgs.put("id_sprzedmiot", mSPrzedmiotId);
					reqArgs.put("id_zajęcia", mZajeciaId);				
					
					/* set the server language */
					reqArgs.put("lang", Preferences.getLanguage());						
					
					JSONObject reqObj = new JSONObject();
					
					reqObj.put("get_oceny_prac", reqArgs);
					
					mTeachersGroupAssessementRequestId = Globals.getBackend().invokerRequest(reqObj, assessmentsCallback);
	
					// Show the activity indicator
					mActivityIndicator.setVisibility(View.VISIBLE);
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

  

	/*
	 * Inner private classes and interfaces
	 */

	/**
	 * Listview adapter class for assessments
	 */
	private class ListViewAdapter extends BaseAdapter {

		/** The layout inflater for list rows */
		private LayoutInflater mInflater;

		/** Public no-args constructor */
		public ListViewAdapter() {
			/* Acquire a reference to the system Layout Inflater */
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads the activity field on each call, so the count follows both the reassignment in
			// onCreate and the rebuild in the callback.
			return (mTeacherAssessmentList.size());
		}

		@Override
		public TeacherAssessment getItem(final int position) {
			return (mTeacherAssessmentList.get(position));
		}

		@Override
		public long getItemId(final int position) {
			// The row position serves as the id, so ids are not stable once the list is rebuilt.
			return (position);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			/* Get item data object for this position */
			final TeacherAssessment item = getItem(position);

			/* ViewHolder pattern */
			if (convertView == null) {
				/* Inflate the layout the first time we see the rows */
				convertView = mInflater.inflate(R.layout.teacher_assessments_list_item_for_group, parent, false);
				/*
				 * Create the ViewHolder object that holds references to the row views
				 */
				final ViewHolder holder = new ViewHolder();
				holder.TextViewLp = (TextView) convertView.findViewById(R.id.TextViewTeacherAssessementLp);
				holder.TextViewName = (TextView) convertView.findViewById(R.id.TextViewSubject);
				holder.TextViewForm = (TextView) convertView.findViewById(R.id.TextViewForm);
				holder.TextViewPointsTerm = (TextView) convertView.findViewById(R.id.TextViewPoints);
	 
				holder.list = (LinearLayout) convertView.findViewById(R.id.listOfStudentsTermGradeTeacherGroup);				
				// The holder is stored as the tag only for newly inflated rows; recycled rows
				// reuse the holder they already carry.
				convertView.setTag(holder);
			}

			/* Fill the row components with data */
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.TextViewName.setText(item.getFName()+" "+item.getName());
			holder.TextViewForm.setText("["+item.getAlbumNumber()+"]");
			holder.TextViewLp.setText(String.valueOf(item.getLpId()));
			holder.TextViewPointsTerm.setText(item.getPoints());
		
			/* Set the correct item's background according to its position */
			if (position % 2 == 0)
				convertView.setBackgroundResource(R.drawable.list_even_selector);
			else
				convertView.setBackgroundResource(R.drawable.list_odd_selector);
			
			// Recycled rows still hold the grade views of their previous item; without this call,
			// the grades of several students would pile up in one row.
			holder.list.removeAllViews();
			ViewGroup.LayoutParams params;

			for( int i = 0; i< item.getListOfGrages().size(); i++){
				// Each grade line is added as a new TextView with weight 1.0 and the text
				// "termName: grade". For example, a term named "Z" with grade "4.5" shows "Z:
				// 4.5".
				params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);   
				TextView tv = new TextView(TeacherGroupAssessmentsActivity.this);
				tv.setLayoutParams(params);
				tv.setPadding(5, 0, 0, 0);
	            tv.setTextColor(Color.BLACK);			
				tv.setText(item.getListOfGrages().get(i).getTermName() +": "+item.getListOfGrages().get(i).getTermGrade());
				holder.list.addView(tv);		
			}			
			
			return (convertView);
		}

		/** Holder class */
		private class ViewHolder {
			TextView TextViewLp;
			TextView TextViewName;
			TextView TextViewForm;
			TextView TextViewPointsTerm;
			LinearLayout list;
		}
	}

	/*
	 * Callback instances
	 */

	/** Raport group assessements callback listener */
	private Backend.Callback assessmentsCallback = new Backend.Callback() {
		@Override
		public void run(final int rid, final JSONObject result) {
			// The indicator is hidden for every response, including ones whose id does not match.
			mActivityIndicator.setVisibility(View.GONE);
			if (mTeachersGroupAssessementRequestId == rid) {

				try {
					// A "httperror" status shows a report and stops processing, while a
					// JSONException raised while reading Status is only printed, and the result is
					// still processed.
					if (!result.isNull("Status") && result.getString("Status").equals("httperror")) {
						Utils.report(TeacherGroupAssessmentsActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
						return;
					}
				} catch (final JSONException e) {
					e.printStackTrace();
				}
				if (!result.isNull("oceny_prac")) {
					try {
						// The raw array is kept in preferences under the same key before the list
						// is rebuilt.
						Preferences.setJSONDatabaseKey("oceny_prac", result.getJSONArray("oceny_prac"));
						mTeacherAssessmentList.clear();
						
						final JSONArray assessments = result.getJSONArray("oceny_prac");
						// The primary keys of the stored assessments for these ids are read first,
						// because their term grades are deleted by AssessementId before the
						// assessments themselves. For example, keys 4, 7 and 9 give the clause
						// "AssessementId IN (4,7,9)".
						List<Integer> assesToDelete = Globals.getSQLiteHandler(TeacherGroupAssessmentsActivity.this, TeacherAssessment.class)
								.loadPks("GrupaId = ? AND SPrzedmiotId= ? AND ZajeciaId= ?  ", new String[] { String.valueOf(mGrupaId), String.valueOf(mSPrzedmiotId), String.valueOf(mZajeciaId)}, null, null, null);
						
				        StringBuilder sb = new StringBuilder();
				        boolean first = true;
				        for (Integer item : assesToDelete) {
				            if (first) first = false; else sb.append(",");
				            sb.append(item);
				        }
				        
						Globals.getSQLiteHandler(TeacherGroupAssessmentsActivity.this, TeacherTermGrade.class)
						.delete("AssessementId IN (" + sb.toString() + ")", null);
						
						Globals.getSQLiteHandler(TeacherGroupAssessmentsActivity.this, TeacherAssessment.class).delete("GrupaId = ? AND SPrzedmiotId= ? AND ZajeciaId= ?  ", new String[] { String.valueOf(mGrupaId), String.valueOf(mSPrzedmiotId), String.valueOf(mZajeciaId)});
								
						// Each server element becomes a TeacherAssessment that is saved first.
						// registerGrades then receives the id read after that save, so the two
						// calls must keep this order.
						for (int i = 0; i < assessments.length(); i ++) {
							// Get the current list element
							final JSONObject assessment = assessments.getJSONObject(i);
							final TeacherAssessment serverTeacherAssesement = new TeacherAssessment(assessment, mTermId, mGrupaId, mSPrzedmiotId, mZajeciaId);

							Globals.getSQLiteHandler(TeacherGroupAssessmentsActivity.this, TeacherAssessment.class).save(serverTeacherAssesement);
							
							serverTeacherAssesement.registerGrades(TeacherGroupAssessmentsActivity.this, assessment, serverTeacherAssesement.getId());
							
							mTeacherAssessmentList.add(serverTeacherAssesement);							
						}

						if (mTeacherAssessmentList.size() == 0){
							mNoData.setVisibility(View.VISIBLE);
						}else{ mNoData.setVisibility(View.GONE);}
						// Called after the list has been fully rebuilt, so the ListView redraws
						// from the new contents.
						mListViewAdapter.notifyDataSetChanged();
					} catch (final JSONException e) {
						e.printStackTrace();
					}
				}
				 
			}
		}
	};

}

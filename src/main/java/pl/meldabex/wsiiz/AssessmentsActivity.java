/*
 * Shows the user's assessments for one term, picked from a spinner of terms. Terms and assessments
 * are first read from the local database through SQLUtils. When autoupdate is on, the device is
 * online (on WiFi if that is required) and cache mode is off, they are also requested through the
 * backend. The callbacks write each reply to the database and re-read it into mTermList or
 * mAssessmentList, which the two adapters display. Control runs from onCreate to termsCallback,
 * then reloadAssessments, then assessmentsCallback and finally updateAssessments, with request ids
 * guarding each callback against replies it no longer wants.
 */
package pl.meldabex.wsiiz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Assessment;
import pl.meldabex.wsiiz.data.entities.Term;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class AssessmentsActivity extends BaseActivity {

	private ListView mAssessmentsListView;
	private List<Assessment> mAssessmentList;
	
	/**
	 * Id returned by invokerRequest for the latest terms request; termsCallback acts only on a
	 * reply carrying this id.
	 */
	private int mTermsRequestId = 0;
	/**
	 * Id of the pending assessments request, matched by assessmentsCallback; reloadAssessments
	 * resets it to 0 before any new request.
	 */
	private int mAssessmentsRequestId = 0;
	private List<Term> mTermList;
	private TermsAdapter mTermsAdapter = null;
	private Spinner mTermsSpinner;
	/**
	 * Term whose assessments are shown and stored by assessmentsCallback; 0 means none chosen yet.
	 * It is kept across recreation through the instance state bundle.
	 */
	private int mCurrentTermId = 0;
	/**
	 * Last term passed to reloadAssessments; a repeated call for the same id does nothing, which
	 * also makes onItemSelected skip it.
	 */
	private int mLastTermLoadded = 0;	
	private ListViewAdapter mListViewAdapter = null;
	
	private TextView mNoData;
	private Typeface mRobotoFont;
	
	/**
	 * Set by the first no-WiFi or no-Internet dialog, so onCreate and reloadAssessments together
	 * show at most one such dialog per activity instance.
	 */
	private boolean internetConnectionErrorOccurs = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.assessments);
		
		ViewGroup header = (ViewGroup) findViewById(R.id.header);
		TextView headerTitle = (TextView) header.findViewById(R.id.pageTitle);
		headerTitle.setText(getString(R.string.ASSESSMENT_TITLE));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Loaded once and applied to the score view of each newly inflated assessment row.
		mRobotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

		// Both lists must exist before the adapters are attached, since getCount reads them.
		mAssessmentList = new ArrayList<Assessment>();
		mTermList = new ArrayList<Term>();
		
		mTermsSpinner = (Spinner) findViewById(R.id.spinnerTerms);
		mTermsAdapter = new TermsAdapter();
		mTermsSpinner.setAdapter(mTermsAdapter);
		
		mTermsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(
					AdapterView<?> arg0, View arg1,
					int pos, long id) {
				// The term already loaded (setSelection in termsCallback reports it too) keeps its
				// rows. Another term's old rows are cleared so they are not shown while it loads.
				if (mTermList.get(pos).getTermId() == mLastTermLoadded) return;
				mAssessmentList.clear();
				mListViewAdapter.notifyDataSetChanged();
				
				mCurrentTermId = mTermList.get(pos).getTermId();
				reloadAssessments(mCurrentTermId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		
		mAssessmentsListView = (ListView) findViewById(R.id.assessmentsListView);
		
		mListViewAdapter = new ListViewAdapter();
		mAssessmentsListView.setAdapter(mListViewAdapter);
		mAssessmentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	        	
	        	Intent intent = new Intent(AssessmentsActivity.this, AssessmentDetailsActivity.class);
	        	// The details screen receives only the assessment id, under "ASSESSMENT_ID".
	        	intent.putExtra("ASSESSMENT_ID", mAssessmentList.get(position).getId());
	    		
	    		startActivity(intent);
	    		// Zero resource ids turn off the enter and exit animations.
	    		overridePendingTransition(0, 0);
	        }
	    });
		
		mNoData = (TextView) findViewById(R.id.textViewNoData);
		
		// This replaces the list made above; TermsAdapter reads the field through
		// AssessmentsActivity.this on each call, so it sees the new list.
		mTermList = SQLUtils.getAllTerms(this, Preferences.getFieldOfStudyId());
		if (mTermList.size() > 0)
		{
			// The last term is preselected only when online; offline the spinner's own selection
			// reports its term to onItemSelected instead. Example: terms 5, 6, 7 give
			// mCurrentTermId 7 at position 2, and onItemSelected then loads 7, since 7 differs
			// from mLastTermLoadded 0.
			if (mCurrentTermId == 0 && Utils.isOnline(this))
			{
				Term lastTerm = mTermList.get(mTermList.size()-1);
				mCurrentTermId = lastTerm.getTermId();
				mTermsSpinner.setSelection(mTermList.size()-1);
			}
			mTermsAdapter.notifyDataSetChanged();
		} else {
			// With no local terms, the no-data message appears only when both preference flags are
			// false.
			if (!Preferences.getUpdateAssessmentStatus() && !Preferences.isAutoupdateOn())
	    	{
				Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
		    	mCurrentTermId = 0;
	    	}
		}
		
		if (Preferences.isAutoupdateOn())
		{
			// The checks run in order: WiFi requirement, then connectivity, then cache mode; a
			// request is sent only if all three pass.
			if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this))
        	{
        		// no WiFi
        		if (!Preferences.isCacheMode() && !internetConnectionErrorOccurs)
        		{
        			internetConnectionErrorOccurs = true;
        			Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
        		}
        	}
        	else
        	{
        		if (!Utils.isOnline(this))
        		{
        			// no Internet
        			if (!Preferences.isCacheMode() && !internetConnectionErrorOccurs)
            		{
                		internetConnectionErrorOccurs = true;
            			Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
            		}
        		}
        		else
        		{
        			//Autoupdate
        			if (!Preferences.isCacheMode())
            		{
                		try
       				 {
       					JSONObject params = new JSONObject();
       					// Asks the backend for the term list; the reply goes to termsCallback.
       					params.put("get_semestry", true);
       					
    					mTermsRequestId = Globals.getBackend().invokerRequest(params, termsCallback);
    					// mActivityIndicator is inherited; each callback hides it again.
    					mActivityIndicator.setVisibility(View.VISIBLE);
    					
       				 }
       				 catch(JSONException e)
       				 {
       					 e.printStackTrace();
       				 }
            		}
        		}
        	}
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onRestoreInstanceState under the same key.
        savedInstanceState.putInt("CURRENT_TERM_ID", this.mCurrentTermId);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// This runs after onCreate, so the id that onCreate reads is still 0 there. The restored id
    	// only takes effect in later selections and terms responses.
    	this.mCurrentTermId = savedInstanceState.getInt("CURRENT_TERM_ID");
    }
	
	/**
	 * Load assessments by term
	 * @param termId term id 
	 */
	private void reloadAssessments(int termId)
	{
		// check if the request is not repeated
		if (this.mLastTermLoadded != termId)
		{
			this.mLastTermLoadded = termId;
			// A reply still pending is for the term picked before; offline no new request
			// replaces it, so it is dropped here.
			this.mAssessmentsRequestId = 0;
			
			// Stored rows are shown at once, before any server reply. With none, the list keeps
			// its current contents and mNoData is not changed here.
			List<Assessment> assessments = SQLUtils.getAllAssessments(this, termId);
			if (assessments.size() > 0)
			{
				this.updateAssessments(assessments);
			} else {
				// Same condition as in onCreate for the no-data message.
				if (!Preferences.getUpdateAssessmentStatus() && !Preferences.isAutoupdateOn())
		    	{
					Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
		    	}
			}
			
			if (Preferences.isAutoupdateOn())
			{
				if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this))
	        	{
	        		// no WiFi
	        		if (!Preferences.isCacheMode() && !internetConnectionErrorOccurs)
	        		{
	        			internetConnectionErrorOccurs = true;
	        			Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
	        		}
	        	}
	        	else
	        	{
	        		if (!Utils.isOnline(this))
	        		{
	        			// no Internet
	        			if (!Preferences.isCacheMode() && !internetConnectionErrorOccurs)
	            		{
	                		internetConnectionErrorOccurs = true;
	            			Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
	            		}
	        		}
	        		else
	        		{
	        			//Autoupdate
	        			if (!Preferences.isCacheMode())
	            		{
	                		try
	    					{
	    						// The request is shaped {"get_oceny": {"semester": termId, "lang":
	    						// language}}; the reply goes to assessmentsCallback.
	    						JSONObject term = new JSONObject();
	    						term.put("semester", termId);
	    						term.put("lang", Preferences.getLanguage());
	    						JSONObject params = new JSONObject();
	    						params.put("get_oceny", term);
	    						
	    						mAssessmentsRequestId = Globals.getBackend().invokerRequest(params, assessmentsCallback);
	    						mActivityIndicator.setVisibility(View.VISIBLE);
	    					}
	    					catch(JSONException e)
	    					{
	    						e.printStackTrace();
	    					}
	            		}
	        		}
	        	}
			}
		}
	}
	
	/**
	 * Swaps in the given list or, when it is empty, clears the current one and shows mNoData.
	 * Either way it notifies the adapter and scrolls back to the first row.
	 */
	private void updateAssessments(List<Assessment> list)
	{
		if (list.size() > 0)
    	{
    		mNoData.setVisibility(View.GONE);
    		// The adapter reads mAssessmentList on each call, so replacing the reference is enough
    		// for it to see the new rows.
    		this.mAssessmentList = list;
    		this.mListViewAdapter.notifyDataSetChanged();
    	} else {
    		mNoData.setVisibility(View.VISIBLE);
    		this.mAssessmentList.clear();
    		this.mListViewAdapter.notifyDataSetChanged();
    	}
		this.mAssessmentsListView.setSelection(0);
	}
	/**
	 * Handles the response with assessments of the current term
	 */
	private Backend.Callback assessmentsCallback = new Backend.Callback()
	{
		@Override
		public void run(int rid, JSONObject result)
		{
			// The indicator is hidden for every reply, even one that then fails the id check.
			mActivityIndicator.setVisibility(View.GONE);

			if (mAssessmentsRequestId == rid)
			{
				try
		    	{
		        	// An "httperror" status ends handling with a message. A JSON error while
		        	// reading the status is only logged, and handling goes on.
		        	if (!result.isNull("Status") && result.getString("Status").equals("httperror"))
		        	{
		    			Utils.report(AssessmentsActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
		    			return;
		        	}
		    	}
		    	catch (JSONException e1)
		    	{
		    		e1.printStackTrace();
		    	}
				
				if (!result.isNull("oceny"))
				{
					try
					{
						// The reply is stored under mCurrentTermId. The list is then re-read from
						// the database so it shows the rows as saved, not the raw reply.
						Term term = SQLUtils.getTerm(AssessmentsActivity.this, mCurrentTermId);
						term.registerAssessments(AssessmentsActivity.this, result.getJSONObject("oceny"));
						
						List<Assessment> assessments = SQLUtils.getAllAssessments(AssessmentsActivity.this, mCurrentTermId);
						updateAssessments(assessments);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				
			}
		}
	};
	/**
	 * Handles the response with the list of terms
	 */
	private Backend.Callback termsCallback = new Backend.Callback()
	{
		@Override
		public void run(int rid, JSONObject result)
		{
			mActivityIndicator.setVisibility(View.GONE);
			
			if (mTermsRequestId == rid)
			{
				try
		    	{
		        	if (!result.isNull("Status") && result.getString("Status").equals("httperror"))
		        	{
		    			Utils.report(AssessmentsActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
		    			return;
		        	}
		    	}
		    	catch (JSONException e1)
		    	{
		    		e1.printStackTrace();
		    	}
				
				if (!result.isNull("semestry"))
				{
					try
					{
						// The raw term array is also kept in Preferences under "semestry".
						Preferences.setJSONDatabaseKey("semestry", result.getJSONArray("semestry"));
						
						// Cleared before the loop refills it, so the spinner shows exactly the
						// server's terms in server order.
						mTermList.clear();
						
						boolean isCurrentTermOnList = false;
						
						JSONArray list = result.getJSONArray("semestry");
						// Builds a quoted, comma-separated id list for a NOT IN clause. Example:
						// ids 5, 6, 7 give "'5', '6', '7'".
						String listOfTermsIds = "";
						
						int fieldofStudy = Preferences.getFieldOfStudyId();
						for (int i=0;i<list.length();i++)
						{
							JSONObject term = list.getJSONObject(i);
							Term serverTerm = new Term(term, fieldofStudy);
							Term termToSave = serverTerm;
							
							if (i == 0)
							{
								listOfTermsIds += "'";
								listOfTermsIds += String.valueOf(serverTerm.getTermId());
								listOfTermsIds += "'";
							} else {
								listOfTermsIds += ", '";
								listOfTermsIds += String.valueOf(serverTerm.getTermId());
								listOfTermsIds += "'";
							}
							
							// A term already stored is updated from the server copy and that
							// object is saved; otherwise the server term is saved as new.
							Term localTerm = SQLUtils.getTerm(AssessmentsActivity.this, serverTerm.getTermId());
							if (localTerm != null) {
								localTerm.copyFrom(serverTerm);
								
								termToSave = localTerm;
							}
							
							Globals.getSQLiteHandler(AssessmentsActivity.this, Term.class).save(termToSave);
							
							mTermList.add(termToSave);
							
							if (termToSave.getTermId() == mCurrentTermId) isCurrentTermOnList = true;
						}
						
						// An empty server array leaves the string empty, so no deletion runs; an
						// empty NOT IN clause would not be valid SQL.
						if (!listOfTermsIds.equals("")) {

							// delete removed terms
							List<Object> removedTermItems = Globals.getSQLiteHandler(AssessmentsActivity.this, Term.class).load("TermId NOT IN ( "+listOfTermsIds+" )  ", null, null, null, null);
							// Assessments of terms missing from the server list are deleted first,
							// while those terms can still be loaded, then the terms themselves.
							for (int i=0;i<removedTermItems.size();i++)
							{
								Term term = (Term) removedTermItems.get(i);
								Globals.getSQLiteHandler(AssessmentsActivity.this, Assessment.class).delete("TermId = ? ", new String[] {String.valueOf(term.getTermId())} );
							}
							Globals.getSQLiteHandler(AssessmentsActivity.this, Term.class).delete("TermId NOT IN ( "+listOfTermsIds+" )  ", null );
						}
						
						if (mTermList.size() > 0)
						{
							// The current term is kept if the server still lists it, otherwise the
							// last term is taken. Example: current 4 with server ids 5, 6, 7
							// becomes 7 at position 2.
							if (mCurrentTermId == 0 || !isCurrentTermOnList)
							{
								Term lastTerm = mTermList.get(mTermList.size()-1);
								mCurrentTermId = lastTerm.getTermId();
								mTermsSpinner.setSelection(mTermList.size()-1);
							}
							
							// setSelection above also fires onItemSelected for the same term, and
							// onItemSelected ignores that term, as it is already loaded.
							reloadAssessments(mCurrentTermId);
						}
						
						mTermsAdapter.notifyDataSetChanged();
						
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	};
	/**
	 * Spinner adapter over mTermList, labelling each term as number, semester name and year joined
	 * by spaces.
	 */
	private class TermsAdapter extends BaseAdapter {
		
		/**
		 * Holds only the label view of the row being bound; it carries no state between calls.
		 */
		private TextView text;
		private LayoutInflater mInflator;
		
		public TermsAdapter ()
		{
			super();
			mInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			View v = row;
        	if (v == null) {
                LayoutInflater vi = mInflator;
                v = vi.inflate(R.layout.spinner_item, null);
            }
        	Term t = getItem(position);
        	text = (TextView) v.findViewById(R.id.spinnerText);
            text.setText(t.getNumber()+" "+t.getSemesterName()+" "+t.getYear());
			return v;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, as terms can be reordered by each server reply.
			return position;
		}

		@Override
		public Term getItem(int position) {
			return AssessmentsActivity.this.mTermList.get(position);
		}

		@Override
		public int getCount() {
			return AssessmentsActivity.this.mTermList.size();
		}
		
		@Override
        public View getDropDownView(int position, View convertView,ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = mInflator;
                // Drop-down rows use the platform layout. Padding of 10 pixels is set only at
                // inflation, and reused rows keep it.
                row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                
                row.setPadding(10, 10, 10, 10);
            }
            
            Term t = getItem(position);
            
            text = (TextView) row.findViewById(android.R.id.text1);
            text.setText(t.getNumber()+" "+t.getSemesterName()+" "+t.getYear());
            
            return row;
        }
		
	}
	
	/**
	 * List adapter over mAssessmentList. A ViewHolder stored in each row's tag saves repeated
	 * findViewById calls when rows are reused.
	 */
	private class ListViewAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		private class ViewHolder
		{
			TextView courseNameTextView, textViewFinalTermRating, teacherTextView, textViewForm;
		}
	
		public ListViewAdapter()
		{
			super();
			
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		@Override
		public int getCount() {
			return mAssessmentList.size();
		}
	
		@Override
		public Assessment getItem(int position) {
			return mAssessmentList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;	
		} 
	
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			
			Assessment assessment = getItem(position);
	    	ViewHolder holder = null;
	    	
			if (row == null) {
				row = mInflater.inflate(R.layout.assessments_list_item, parent, false);
	        
			    holder = new ViewHolder();
	        
			    holder.courseNameTextView = (TextView) row.findViewById(R.id.courseNameTextView);
			    holder.textViewForm = (TextView) row.findViewById(R.id.textViewForm);
			    holder.textViewFinalTermRating = (TextView) row.findViewById(R.id.textViewFinalTermScore);
			    // The bold font is set only when a row is inflated, and reused rows keep it.
			    holder.textViewFinalTermRating.setTypeface(mRobotoFont);
			    holder.teacherTextView = (TextView) row.findViewById(R.id.teacherTextView);
	        	
			    row.setTag(holder);
	        }
			else {
				holder = (ViewHolder) row.getTag();
	        }
			
			String lastTermScore = assessment.getLastTermScore();
			// Scores may contain "<br />" breaks, which are shown as real line breaks.
			lastTermScore = lastTermScore.replace("<br />", "\n");
			holder.textViewFinalTermRating.setText(lastTermScore);
			
			// Color comes from a case-insensitive match against the localized ASSESSMENT_ZAL and
			// ASSESSMENT_NZAL strings: green for the first, red for the second, black otherwise.
			// Color is set on every bind because rows are reused.
			if (lastTermScore.toLowerCase().equals(getString(R.string.ASSESSMENT_ZAL).toLowerCase()))
			{
				holder.textViewFinalTermRating.setTextColor(getResources().getColor(R.color.green));
			} else if (lastTermScore.toLowerCase().equals(getString(R.string.ASSESSMENT_NZAL).toLowerCase())) {
				holder.textViewFinalTermRating.setTextColor(getResources().getColor(R.color.red_text));
			} else {
				holder.textViewFinalTermRating.setTextColor(getResources().getColor(R.color.black));
			}
	    	
			holder.courseNameTextView.setText(assessment.getSubject());
			holder.textViewForm.setText("["+assessment.getForm()+"]");
			
			// An empty teacher hides the view. Visibility is restored in the other branch because
			// a reused row may have been hidden.
			if (assessment.getTeacher().equals(""))
			{
				holder.teacherTextView.setVisibility(View.GONE);
			} else {
				holder.teacherTextView.setText(assessment.getTeacher());
				holder.teacherTextView.setVisibility(View.VISIBLE);
			}
			
			// Even and odd positions get alternating background selectors, reset on each bind for
			// reused rows.
			if (position%2 == 0) {
				row.setBackgroundResource(R.drawable.list_even_selector);
			}
			else {
				row.setBackgroundResource(R.drawable.list_odd_selector);
			}
			return row;
		}
	}
}

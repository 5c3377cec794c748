/*
 * Shows a teacher's terms in a spinner and the groups of the selected term in a list, each row
 * opening that group's assessments. Terms and groups are first read from the local SQLite store;
 * when auto-update is on and the network allows it, the backend is asked for terms, and
 * termsCallback syncs them into the database, picks a term and calls reloadTeachersGroups. That
 * method shows the stored groups at once and may request fresh ones, which groupsCallback
 * registers and reloads from the database. Both adapters read the two shared lists, and each
 * callback acts only on the reply whose request id it last stored.
 */
package pl.meldabex.wsiiz;

import android.content.Context;
import android.content.Intent;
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
import pl.meldabex.wsiiz.data.entities.TeacherAssessment;
import pl.meldabex.wsiiz.data.entities.TeacherGroup;
import pl.meldabex.wsiiz.data.entities.TeacherTerm;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class TeacherAssessmentsActivity extends BaseActivity {
	
	
	private Spinner mTermsSpinner;
	private ListView mAssessmentsListView;
	private TextView mNoData;
	
	/**
	 * Backing lists for the spinner and the group list; the adapters read them directly, so they
	 * must be changed before notifyDataSetChanged is called.
	 */
	private List<TeacherTerm> mTeacherTermList;
	private List<TeacherGroup> mTeacherGroupList;
	/**
	 * Ids returned by invokerRequest; a callback whose rid differs is ignored, and 0 marks no
	 * pending request.
	 */
	private int mTeachersTermsRequestId = 0;
	private int mTeachersGroupsRequestId = 0;
	
	private TermsAdapter mTermsAdapter = null;
	/**
	 * Encoded term id of the selected term: the 0x8000 bit holds the letni flag and the remaining
	 * bits the rok value (see reloadTeachersGroups).
	 */
	private int mCurrentTermId = 0;
	/**
	 * Term whose groups were last loaded, so a repeated selection of the same term does no reload.
	 */
	private int mLastTermLoadded = 0;
	private ListViewAdapter mListViewAdapter = null;
	
	/**
	 * Set after the first connection warning, so later checks in this activity do not show the
	 * dialog again.
	 */
	private boolean internetConnectionErrorOccurs = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.teacher_assessments);
		
		TextView titleTextView = (TextView)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle);
		titleTextView.setText(getString(R.string.TEACHER_ASSESSMENT_TITLE_GROUPS));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mTeacherGroupList = new ArrayList<TeacherGroup>();
		mTeacherTermList = new ArrayList<TeacherTerm>();
		
		mTermsSpinner = (Spinner) findViewById(R.id.spinnerTerms);
		mTermsAdapter = new TermsAdapter();
		mTermsSpinner.setAdapter(mTermsAdapter);
		mTermsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {		
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
				
				// Selecting an entry, whether by the user or through setSelection, is what loads
				// that term's groups.
				mCurrentTermId = mTeacherTermList.get(pos).getTermId();
				reloadTeachersGroups(mCurrentTermId);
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// The target activity gets the group's ids as extras under these keys.
				Intent intent = new Intent(TeacherAssessmentsActivity.this, TeacherGroupAssessmentsActivity.class);
				TeacherGroup group = mTeacherGroupList.get(position);
				intent.putExtra("TERM_ID", group.getTermId());
				intent.putExtra("GRUPA_ID", group.getGroupId());
				intent.putExtra("SPRZEDMIOT_ID", group.getSPrzedmiotId());
				intent.putExtra("ZAJECIA_ID", group.getZajeciaId());
			    startActivity(intent);
				overridePendingTransition(0,0);
			}
		});
		
	
		
		mNoData = (TextView) findViewById(R.id.textViewNoData);
		
		
		
		// Replaces the empty list made above with the stored terms; the adapter still reads this
		// field, so the new list is what the spinner shows.
		mTeacherTermList = SQLUtils.getAllTeacherTerms(this);
		
		if (mTeacherTermList.size() > 0) {
			
			// Only when online is the newest stored term, the last in the list, preselected; its
			// groups then load through the selection listener.
			if (mCurrentTermId == 0 && Utils.isOnline(this) ) {
				TeacherTerm lastTerm = mTeacherTermList.get(mTeacherTermList.size() - 1);
				mCurrentTermId = lastTerm.getTermId();
				mTermsSpinner.setSelection(mTeacherTermList.size() - 1);
			}
			
			mTermsAdapter.notifyDataSetChanged();
		} else {

			// With nothing stored and no update pending or automatic, the user is told there is no
			// data.
			if (!Preferences.getUpdateAssessmentStatus() && !Preferences.isAutoupdateOn()) {	
				Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
				mCurrentTermId = 0;
			}

		}
		
		/**********************************************************
		 * Pobierzanie danych
		 **********************************************************/
		
		if (Preferences.isAutoupdateOn()) {
			

				  
			// The Wi-Fi restriction is checked before general connectivity, so a connection other
			// than Wi-Fi still counts as unavailable while it is on.
			if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this)) { // Wifi!!!!
				if (!Preferences.isCacheMode() && internetConnectionErrorOccurs == false) {
					internetConnectionErrorOccurs = true;
					Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
							getString(R.string.AUTOUPDATE_WIFI_HELP));
				}

			} else if (!Utils.isOnline(this))  {// internet!!!!
				
				if (!Preferences.isCacheMode() && internetConnectionErrorOccurs == false) {					internetConnectionErrorOccurs = true;
					Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
							getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
				}

				
			} else { // InternetConnection 

				// In cache mode no request is sent and no warning is shown; only stored data is
				// used.
				if (Preferences.isCacheMode() == false) {
					
					try {
						
						JSONObject args = new JSONObject();
						args.put("get_pracownik_tok", true);
						// The reply arrives in termsCallback, which compares its rid with this id.
						mTeachersTermsRequestId = Globals.getBackend().invokerRequest(args, termsCallback);
						mActivityIndicator.setVisibility(View.VISIBLE);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
	
			}
						
		}
		
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Kept so that a recreated activity can stay on the term the user chose; termsCallback
        // keeps it if the server still lists it.
        savedInstanceState.putInt("CURRENT_TERM_ID", mCurrentTermId);
    }

	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentTermId = savedInstanceState.getInt("CURRENT_TERM_ID");       
    }

	
	/**
	 * Syncs the server's term list into the database and the spinner, then loads the groups of the
	 * kept or newest term.
	 */
	private Backend.Callback termsCallback = new Backend.Callback() {
		@Override
		public void run(int rid, JSONObject result) {
			
			
			// The indicator is hidden for any reply, even one for an older request.
			mActivityIndicator.setVisibility(View.GONE);
			
			if (mTeachersTermsRequestId == rid) {
				
				
				try {
					// An httperror status ends handling early, leaving lists and database as they
					// were; a failure reading the status is only logged.
					if (!result.isNull("Status")) {
						
				        if (result.getString("Status").equals("httperror")) {
				        	Utils.report(TeacherAssessmentsActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
				        	return;
				        }

					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
		
				if (!result.isNull("pracownik_tok")) {
					
					try {
						// The raw array is also kept in preferences under the same key.
						Preferences.setJSONDatabaseKey("pracownik_tok", result.getJSONArray("pracownik_tok"));
						
						// The list is rebuilt in server order, so the last entry is the server's
						// last term.
						mTeacherTermList.clear();
						
						boolean isCurrentTermOnList = false;
						
						JSONArray terms = result.getJSONArray("pracownik_tok");
						
						// Builds a quoted id list for the NOT IN clause; for ids 10 and 11 it
						// becomes "'10', '11'".
						String listOfTermsIds = "";
						
						for (int i = 0 ; i < terms.length(); i++) {
							JSONObject term = terms.getJSONObject(i);
							
							
							TeacherTerm serverTerm = new TeacherTerm(term);
							
							TeacherTerm termToSave = serverTerm;
							
				    		if (i ==0) {
				    			listOfTermsIds += ("'" + String.valueOf(serverTerm.getTermId()) + "'");
				    		} else {
				    			listOfTermsIds += (", '" + String.valueOf(serverTerm.getTermId()) + "'");
				    		}
				    		
							
				    		// An existing row is updated from the server term and saved, so the
				    		// stored object is reused rather than a new one added beside it.
				    		TeacherTerm localTerm = SQLUtils.getTeacherTerm(TeacherAssessmentsActivity.this, serverTerm.getTermId());
				    		if (localTerm != null) {
				    			localTerm.copyFrom(serverTerm);
				    			termToSave = localTerm;
				    		}
				    		
				    		Globals.getSQLiteHandler(TeacherAssessmentsActivity.this, TeacherTerm.class).save(termToSave);				    						    		
				    		mTeacherTermList.add(termToSave);
				    		
				    		// Records whether the restored or chosen term is still offered by the
				    		// server.
				    		if (termToSave.getTermId() == mCurrentTermId) {
				    			isCurrentTermOnList = true;
				    		}

						}
						
						
						// An empty server array leaves the id list empty, and then nothing is
						// deleted, which avoids a NOT IN clause with no values.
						if (listOfTermsIds.equals("") == false) {
						
							
							// Pobierz zbedne pozycje z bazy
							List<Object> removedTermItems = Globals.getSQLiteHandler(TeacherAssessmentsActivity.this, TeacherTerm.class)
									.load("TermId NOT IN ( " + listOfTermsIds + " )  ", null, null, null, null);
							
	
							// Groups and assessments of each term the server no longer lists are
							// deleted before the term rows themselves.
							for (int i =0; i <removedTermItems.size(); i++) {
								TeacherTerm term = (TeacherTerm) removedTermItems.get(i);
								Globals.getSQLiteHandler(TeacherAssessmentsActivity.this, TeacherGroup.class).delete("TermId = ? ", new String[]{ String.valueOf(term.getTermId()) });
								Globals.getSQLiteHandler(TeacherAssessmentsActivity.this, TeacherAssessment.class).delete("TermId = ? ", new String[]{ String.valueOf(term.getTermId()) });
							}
							
							Globals.getSQLiteHandler(TeacherAssessmentsActivity.this, TeacherTerm.class).delete("TermId NOT IN ( " + listOfTermsIds + " )  ", null);
							
						}
						
						if (mTeacherTermList.size() > 0) {
							
							// Falls back to the last term when none was chosen or the chosen one
							// was dropped; for example, a restored id that the server no longer
							// returns is replaced.
							if (mCurrentTermId == 0 || isCurrentTermOnList == false) { 
								TeacherTerm lastTerm = mTeacherTermList.get(mTeacherTermList.size() - 1);
								mCurrentTermId = lastTerm.getTermId();
								mTermsSpinner.setSelection(mTeacherTermList.size() - 1);
							}
							
							// Called directly as well because setSelection may not fire the
							// listener; the mLastTermLoadded guard keeps a second call from
							// reloading.
							reloadTeachersGroups(mCurrentTermId);
						} 
						
							
						
						mTermsAdapter.notifyDataSetChanged();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
						
				}
				
		
				
			}
		}
	};
	
	/**
	 * Registers the groups returned for the current term and shows them as reloaded from the
	 * database.
	 */
	private Backend.Callback groupsCallback = new Backend.Callback() {
		@Override
		public void run(int rid, JSONObject result) {
			mActivityIndicator.setVisibility(View.GONE);
			
			
			// Only the latest group request counts; reloadTeachersGroups resets this id whenever
			// the term changes.
			if (mTeachersGroupsRequestId == rid) {
				
				try {
					if (!result.isNull("Status")) {
						
				        if (result.getString("Status").equals("httperror")) {
				        	Utils.report(TeacherAssessmentsActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
				        	return;
				        }

					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				if (!result.isNull("grupy_prac")) {
					
					try {
						
						// Uses mCurrentTermId rather than anything in the reply, which matches
						// because stale replies are dropped by the id check; any exception here is
						// only logged.
						TeacherTerm term = SQLUtils.getTeacherTerm(TeacherAssessmentsActivity.this, mCurrentTermId);
						term.registerGroups(TeacherAssessmentsActivity.this, result);
						
						List<TeacherGroup> groups = SQLUtils.getAllTeacherGroups(TeacherAssessmentsActivity.this, mCurrentTermId);
						
						updateTeacherGroups(groups);
						
					
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
				}
				
			}
		}
	};
	
	/**
	 * A non-empty list replaces the backing list; an empty one clears the current list and shows
	 * the no-data label instead.
	 */
	private void updateTeacherGroups(List<TeacherGroup> list) {
		
		
		if (list.size() > 0) {
			mNoData.setVisibility(View.GONE);
			mTeacherGroupList = list;
			mListViewAdapter.notifyDataSetChanged();
		} else {	
			mNoData.setVisibility(View.VISIBLE);
			mTeacherGroupList.clear();
			mListViewAdapter.notifyDataSetChanged();
			
		}
		
	}
	
	

	
	
	private void reloadTeachersGroups(int termId) {
		
		// Same-term calls return at once, so neither the database read nor the network request is
		// repeated.
		if (mLastTermLoadded != termId) {
			mLastTermLoadded = termId;
			// A reply still pending is for the term picked before; offline no new request
			// replaces it, so it is dropped here.
			mTeachersGroupsRequestId = 0;
			List<TeacherGroup> teacherGroups = SQLUtils.getAllTeacherGroups(this, termId);
			
			// Shown even when empty, so the previous term's groups are not left on the list.
			updateTeacherGroups(teacherGroups);
			// Empty stored groups trigger the no-data report only when no update will follow.
			if (teacherGroups.size() == 0) {
				if (!Preferences.getUpdateAssessmentStatus() && !Preferences.isAutoupdateOn()) {
					Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
				}
			}
			
			// The same Wi-Fi, connectivity and cache-mode checks as in onCreate decide whether a
			// request is sent.
			if (Preferences.isAutoupdateOn()) {
				 
					
				if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this)) { 
					if (!Preferences.isCacheMode() && internetConnectionErrorOccurs == false) {
						internetConnectionErrorOccurs = true;
						Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
								getString(R.string.AUTOUPDATE_WIFI_HELP)); 
					}
					
				} else if (!Utils.isOnline(this))  {
					if (!Preferences.isCacheMode() && internetConnectionErrorOccurs == false) {
						internetConnectionErrorOccurs = true;
						Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
								getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));		
					}
				} else {
					if (Preferences.isCacheMode() == false) {
						try {
							JSONObject term = new JSONObject();
							
							// Splits the encoded id; for 34780, 34780 & 0x8000 is 32768, so letni
							// is true, and 34780 & ~0x8000 gives rok 2012.
							Boolean letni = ((termId & 0x8000) > 0); //letni
							int year = (termId & ~0x8000); // rok
							term.put("rok", year);
							term.put("letni", letni);
							term.put("lang", Preferences.getLanguage());
								
							JSONObject args = new JSONObject();
							
							
							args.put("get_grupy_prac", term);
							
							// Storing the new id makes any earlier group reply be ignored in
							// groupsCallback.
							mTeachersGroupsRequestId = Globals.getBackend().invokerRequest(args, groupsCallback);
							
							mActivityIndicator.setVisibility(View.VISIBLE);
							
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
					
		}
		
			
	}
	
	/**
	 * Draws one row per group in mTeacherGroupList, reusing recycled rows through a ViewHolder
	 * kept in the view tag.
	 */
	private class ListViewAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public ListViewAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}	
		
		@Override
		public int getCount() {
			return mTeacherGroupList.size();
		}
		
		@Override
		public TeacherGroup getItem(int position) {
			return mTeacherGroupList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Positions serve as ids, as the list has no stable group ids.
			return position ;
		}
		
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			
			TeacherGroup group = getItem(position);
			 
			ViewHolder holder;
			
			// Only new rows are inflated and have their views looked up; recycled rows already
			// carry their holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.teacher_assessments_list_item, parent, false);
				holder = new ViewHolder();
				holder.TextViewSubject = (TextView)convertView.findViewById(R.id.TextViewSubject);
				holder.TextViewForm = (TextView)convertView.findViewById(R.id.TextViewForm);
				holder.TextViewDirecion = (TextView)convertView.findViewById(R.id.TextViewDirection);
				holder.TextViewType = (TextView)convertView.findViewById(R.id.TextViewType);
				holder.TextViewSemestrNumber = (TextView)convertView.findViewById(R.id.TextViewSemNumber);
				holder.TextViewGroup = (TextView)convertView.findViewById(R.id.TextViewGroup);
				convertView.setTag(holder);

			} 
			
			holder = (ViewHolder)convertView.getTag(); 
			
			holder.TextViewSubject.setText(group.getSubject());
			holder.TextViewForm.setText("[" + group.getForm() + "]");
			holder.TextViewDirecion.setText(group.getDirection());
			holder.TextViewType.setText(group.getType());
			holder.TextViewSemestrNumber.setText("Nr. sem.:" + group.getSemesterNumber());
			holder.TextViewGroup.setText(group.getGroupName());
			
			// Alternates row backgrounds by position parity, even rows with one selector and odd
			// rows with the other.
			if (position %2 == 0) {
				convertView.setBackgroundResource(R.drawable.list_even_selector);
			} else {
				convertView.setBackgroundResource(R.drawable.list_odd_selector);
			}
			
			
			return convertView;


		}
		
		/**
		 * Caches the row's text views so getView avoids repeated findViewById calls.
		 */
		private class ViewHolder {
		  	TextView TextViewSubject;
		  	TextView TextViewForm;	
		  	TextView TextViewDirecion;
		  	TextView TextViewType;
		  	TextView TextViewGroup;
		  	TextView TextViewSemestrNumber;
		
		}
	}

	
	
	/**
	 * Feeds the spinner from mTeacherTermList, labelling each term as its year followed by its
	 * semester type name.
	 */
	private class TermsAdapter extends BaseAdapter {
		
		private LayoutInflater mInflator;
		/**
		 * Shared by both view methods and overwritten on each call, so it holds only the last
		 * label that was set.
		 */
		private TextView text;

		
		public TermsAdapter() {
			 mInflator = (LayoutInflater)TeacherAssessmentsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.spinner_item, null);
			}
			TeacherTerm t = getItem(position);
			
			text = (TextView) convertView.findViewById(R.id.spinnerText);
			text.setText(t.getYear() + " - " + t.getNameOfSemesterType()  );
			
		 
			return convertView;
		 
		}
	 
		@Override
		public long getItemId(int position) {
			return position;
		}
	 
		
		@Override
		public TeacherTerm getItem(int position) {
			return mTeacherTermList.get(position);
		}
	 
		@Override
		public int getCount() {
			return mTeacherTermList.size();
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflator.inflate(android.R.layout.simple_spinner_dropdown_item, null);
				// Padding is set only when a dropdown row is inflated; recycled rows keep it.
				convertView.setPadding(10,10,10,10);
			}
			
			TeacherTerm t = getItem(position);

			text = (TextView) convertView.findViewById(android.R.id.text1);
			text.setText(t.getYear() + " - " + t.getNameOfSemesterType()  );
			
		 
			return convertView;
		
		}
	}

	

	

}

/*
 * Lets a student pick one field of study from a list held by Globals, sends the choice to the
 * backend, and on success stores it, syncs the local FieldOfStudy table and opens MainActivity.
 * onCreate builds one radio button per JSON entry, tags each with its "przyn" id, and keeps a
 * parallel FieldOfStudy list. The check listener and onResume both write mChoosenFieldOfStudyId.
 * The choose button sends that id, and chooseCallback later persists it. mRequestId ties the
 * backend reply to the last request sent, and the chosen id survives activity recreation through
 * the saved-instance bundle.
 */
package pl.meldabex.wsiiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.FieldOfStudy;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class ChooseFieldOfStudyActivity extends Activity {
	
	private Button mButtonChoose;
	private RadioGroup mRadioGroupFieldOfStudy;
	/**
	 * Wraps the Globals array under "choose_przyn" so the check listener can re-read it. If
	 * Globals returns null, org.json's put removes the key, so isNull is true and no buttons are
	 * built.
	 */
	private JSONObject mAvaliableFieldsOfStudy = null;
	/**
	 * Zero means nothing chosen yet: the click handler only sends positive ids, and onResume
	 * treats zero as "preselect the first button".
	 */
	private int mChoosenFieldOfStudyId = 0;
	/**
	 * Id returned by the last invokerRequest; chooseCallback ignores replies whose rid differs, so
	 * a stale reply cannot act.
	 */
	private int mRequestId = 0;
	
	/*
	 * list of all possible fields of study for any student
	 */
	private List<FieldOfStudy> mFieldsOfStudyList = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_field_of_study);
        
        ViewGroup header=(ViewGroup)findViewById(R.id.header);
        TextView pageTitle=(TextView)header.findViewById(R.id.pageTitle);
        pageTitle.setText(getString(R.string.FIELD_OF_STUDY_TITLE));
        
        mFieldsOfStudyList = new ArrayList<FieldOfStudy>();
    	
    	mRadioGroupFieldOfStudy = (RadioGroup)findViewById(R.id.radioGroupFieldOfStudy);
    	
    	mButtonChoose = (Button)findViewById(R.id.buttonChoose);
    	// Stays off until a radio button is checked or onResume preselects one.
    	mButtonChoose.setEnabled(false);
    	mButtonChoose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if (mChoosenFieldOfStudyId>0) {
					// Kept disabled while the request is pending so the choice cannot be sent
					// twice; chooseCallback re-enables it on an HTTP error or a rejection.
					mButtonChoose.setEnabled(false);
					/*
					 * send to backend chosen field of study id
					 */
					JSONObject args = new JSONObject();
					try {
						args.put("choose_przyn", mChoosenFieldOfStudyId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The reply arrives later in chooseCallback, which compares its rid with this
					// stored id.
					mRequestId = Globals.getBackend().invokerRequest(args, chooseCallback);
				
				}
				
			}
    		
    	});
    	
    	// loading avaliable fields of study from Globals class
    	try {
			mAvaliableFieldsOfStudy = new JSONObject();
			mAvaliableFieldsOfStudy.put("choose_przyn", Globals.getJSONFieldsOfStudy());
			if (!mAvaliableFieldsOfStudy.isNull("choose_przyn")) {
	    		JSONArray avaliableFieldsOfStudy = mAvaliableFieldsOfStudy.getJSONArray("choose_przyn");
	    		LayoutInflater inflater = (LayoutInflater)	getSystemService(LAYOUT_INFLATER_SERVICE);
	    		LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
	    		                 RadioGroup.LayoutParams.MATCH_PARENT,
	    		                 RadioGroup.LayoutParams.WRAP_CONTENT);
	    		mFieldsOfStudyList.clear();
			
				for (int i=0; i<avaliableFieldsOfStudy.length(); i++) {
					JSONObject fieldOfStudy = avaliableFieldsOfStudy.getJSONObject(i);
					// Inflated without a parent, so the layout params are supplied when the button
					// is added to the group.
					RadioButton button = (RadioButton)inflater.inflate(R.layout.radio_button, null);
					button.setText(fieldOfStudy.getString("name"));
					// The tag holds the server id as an Integer; onResume reads it back to find
					// the button matching mChoosenFieldOfStudyId.
					button.setTag(new Integer(fieldOfStudy.getInt("przyn")));
					// Parallel list that chooseCallback uses after success to prune and upsert the
					// local FieldOfStudy rows.
					mFieldsOfStudyList.add(new FieldOfStudy(fieldOfStudy));
					mRadioGroupFieldOfStudy.addView(button, layoutParams);
				}
			}
			
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	mRadioGroupFieldOfStudy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
		        try {
					JSONArray avaliableFieldsOfStudy = mAvaliableFieldsOfStudy.getJSONArray("choose_przyn");
					for (int i=0; i<avaliableFieldsOfStudy.length(); i++) {
						JSONObject fieldOfStudy = avaliableFieldsOfStudy.getJSONObject(i);			
						
						// Matches by displayed name, not by tag, and does not stop at the first
						// hit. If two entries share a name, for example with ids 3 and 7, the id
						// ends up as 7.
						if (checkedRadioButton.getText().toString().equals(fieldOfStudy.getString("name"))) {
							// enabling button 'choose'
							mButtonChoose.setEnabled(true);
							
							// setting fieldofstudy in temp variable
							mChoosenFieldOfStudyId = fieldOfStudy.getInt("przyn");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    	});
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// choosing proper radio button
    	for (int i=0; i<mRadioGroupFieldOfStudy.getChildCount(); i++) {
			
			RadioButton checkedButton = (RadioButton)mRadioGroupFieldOfStudy.getChildAt(i); 
			int currentFieldOfStudyId = (int)((Integer)checkedButton.getTag());
			
			// With no prior choice, the first button is checked and its id taken: buttons tagged 5
			// and 9 give id 5. Otherwise the loop checks the button whose tag equals the restored
			// id. setChecked also fires the check listener.
			if (mChoosenFieldOfStudyId==0) {
				checkedButton.setChecked(true);
				mButtonChoose.setEnabled(true);
				mChoosenFieldOfStudyId = currentFieldOfStudyId;
				break;
			} else {
				if (currentFieldOfStudyId==mChoosenFieldOfStudyId) {
					checkedButton.setChecked(true);
					mButtonChoose.setEnabled(true);
					break;
				}
			}
			
		}
	}
	
	private Backend.Callback chooseCallback = new Backend.Callback() {

		public void run(int rid, JSONObject result) {
			/*
			 * here we receive the server's answer to the chosen field of study
			 */
			if (mRequestId==rid) {
				try {
					// checking if response was ok
					if (!result.isNull("Status")) {
						// An "httperror" status means the request itself failed; the user is told
						// and the button comes back so they can retry.
						if (result.getString("Status").equals("httperror")) {
							// some serverside error
					        Utils.report(ChooseFieldOfStudyActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
					        mButtonChoose.setEnabled(true);
					        return;
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// Any reply lacking "OK" that is not an httperror counts as a rejection and falls
				// to the else branch.
				if (!result.isNull("OK")) {
					// changing preferences and passing to other activity
					
					// setting field of study id
					Preferences.setFieldOfStudyId(mChoosenFieldOfStudyId);
					
					// cleaning not existing field of study from local sqlite database
					String listOfFieldsOfStudy = "";
					// Builds a quoted, comma-separated id list for the NOT IN clause, for example
					// ids 4 and 12 give "'4', '12'".
					int i;
					for (i=0; i<mFieldsOfStudyList.size(); i++) {
						if (i==0) {
							listOfFieldsOfStudy += "'"+String.valueOf(mFieldsOfStudyList.get(i).getFieldOfStudyId())+"'";
						} else {
							listOfFieldsOfStudy += ", '"+String.valueOf(mFieldsOfStudyList.get(i).getFieldOfStudyId())+"'";
						}
					}
					// With no fields the delete is skipped, so no NOT IN clause with an empty list
					// is ever built.
					if (!listOfFieldsOfStudy.equals("")) {
						// deleting from local sqlite database
						Globals.getSQLiteHandler(ChooseFieldOfStudyActivity.this, FieldOfStudy.class).delete("FieldOfStudyId NOT IN ( "+listOfFieldsOfStudy+" )", null);
					}
					
					// saving current fields of study
					for (i=0; i<mFieldsOfStudyList.size(); i++) {
						FieldOfStudy serverFS = mFieldsOfStudyList.get(i);
						// Upserts by server id: rows not found locally are inserted, and found
						// rows get the server's id and name and are saved back.
						FieldOfStudy localFS = SQLUtils.getFieldOfStudyByServerId(ChooseFieldOfStudyActivity.this, serverFS.getFieldOfStudyId());
						if (localFS==null) {
							// no this field of study in local database, inserting new entry
							Globals.getSQLiteHandler(ChooseFieldOfStudyActivity.this, FieldOfStudy.class).save(serverFS);
						} else {
							// field of study exist, updating name probably
							localFS.setFieldOfStudyId(serverFS.getFieldOfStudyId());
							localFS.setName(serverFS.getName());
							Globals.getSQLiteHandler(ChooseFieldOfStudyActivity.this, FieldOfStudy.class).save(localFS);
						}
					}
					
					// deciding if database must be cleared, it can be done if different user logs in or different field of study
					if (Globals.getStudentPersonalData()!=null) {
						// The local JSON database is kept only when cached personal data exists
						// and matches both the current login and the chosen field of study.
						if ((!Globals.getStudentPersonalData().getAlbumNumber().equals(Preferences.getLogin())) ||
							(Globals.getStudentPersonalData().getFieldOfStudyId()!=mChoosenFieldOfStudyId)){
								// clearing old json database, in effect downloading all again from server
								Preferences.setJSONDatabase("");
						}
					} else {
						// clearing old json database, in effect downloading all again from server
						Preferences.setJSONDatabase("");
					}
	        		
	        		// starting main activity (with menu items)
			       	Intent intent = new Intent(ChooseFieldOfStudyActivity.this, MainActivity.class);
					startActivity(intent);
			    	// finish drops this screen from the back stack; overridePendingTransition(0,
			    	// 0) right after the switch turns off the transition animation.
			    	finish();
			    	overridePendingTransition(0, 0);
			    	
				} else {
					Utils.report(ChooseFieldOfStudyActivity.this, getString(R.string.CHOOSE_ERROR));
					mButtonChoose.setEnabled(true);
				}
			}
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("CHOOSEN_FIELD_OF_STUDY_ID", mChoosenFieldOfStudyId);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs before onResume, so onResume rechecks the restored button
		// rather than the first one.
		mChoosenFieldOfStudyId = savedInstanceState.getInt("CHOOSEN_FIELD_OF_STUDY_ID");
	}
}

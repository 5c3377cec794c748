/*
 * Lists information records cached in local SQLite and can refresh them from the backend. Each
 * onResume reads the database. If autoupdate is on and no fetch has yet succeeded, it also sends a
 * "get_informacje" request and keeps the returned id. mDataLoaded tracks that success and survives
 * instance-state save and restore. The callback applies only the latest request's response: it
 * replaces every stored record with the received array, re-reads them and refreshes the list.
 * Tapping a row opens the details screen with that record's id.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Information;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class InformationsListActivity extends BaseActivity {
	private List<Information> mInformationList;
	private TextView mNoData;
	private ListView mInformationListView;
	private int mInformationsRequestId = 0;
	private ListViewAdapter mListViewAdapter = null;
	private boolean mDataLoaded = false;
	/**
	 * Hides the activity indicator on every response, even one from a superseded request.
	 */
	private Backend.Callback informationsCallback = new Backend.Callback() {
		@Override
		public void run(int rid, JSONObject result) {
			mActivityIndicator.setVisibility(View.GONE);
			// Each reloadInformations call overwrites mInformationsRequestId, so a reply to an
			// earlier request carries a different rid and is ignored.
			if (mInformationsRequestId == rid) {
				try {
					// A JSONException while reading Status is only printed, and processing still
					// goes on to the "informacje" check.
					if (!result.isNull("Status")) {
						if (result.getString("Status").equals("httperror")) {
							Utils.report(InformationsListActivity.this, InformationsListActivity.this.getString(R.string.SERVER_NOT_RESPONDING));
							return;
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (!result.isNull("informacje")) {
					try {
						// Passing null for both arguments clears the whole table before inserting,
						// so the stored set matches this response. If parsing throws partway
						// through, the records saved so far stay and the list is not refreshed.
						Globals.getSQLiteHandler(InformationsListActivity.this, Information.class).delete(null, null);
						JSONArray arr = result.getJSONArray("informacje");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject jInfo = arr.getJSONObject(i);
							Information information = new Information(jInfo);
							Globals.getSQLiteHandler(InformationsListActivity.this, Information.class).save(information);
						}
						// Once set, later onResume calls skip the network request and only read
						// the database.
						mDataLoaded = true;
						// Re-reading from the database means the list holds the stored records,
						// whose getId values the click handler passes on.
						mInformationList = SQLUtils.getAllInformations(InformationsListActivity.this);
						updateInformations();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informations_list);
		
		ViewGroup header = (ViewGroup)findViewById(R.id.header);
		
		TextView pageTitle = (TextView)header.findViewById(R.id.pageTitle);
		pageTitle.setText(getString(R.string.INFORMATIONS_TITLE));
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mInformationList = new ArrayList<>();
		mNoData = (TextView) findViewById(R.id.textViewNoData);

		mInformationListView = (ListView) findViewById(R.id.informationsListView);
		mListViewAdapter = new ListViewAdapter();
		mInformationListView.setAdapter(mListViewAdapter);
		mInformationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(InformationsListActivity.this, InformationDetailsActivity.class);
				// The position indexes mInformationList, the same list the adapter draws from. The
				// key must match the one InformationDetailsActivity reads.
				intent.putExtra("DETAILS_PK_ID", mInformationList.get(position).getId());
				startActivity(intent);
				// Zero resources turn off the activity transition animation.
				overridePendingTransition(0, 0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadInformations();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	      super.onSaveInstanceState(savedInstanceState);
	      // Saving the flag keeps a recreated activity, for example after rotation, from fetching
	      // again.
	      savedInstanceState.putBoolean("IS_DATA_LOADED", mDataLoaded);
	}
  
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	      super.onRestoreInstanceState(savedInstanceState);
	      mDataLoaded = savedInstanceState.getBoolean("IS_DATA_LOADED");
	}

	private void reloadInformations(){
		mInformationList = SQLUtils.getAllInformations(this);
		// On an empty result the adapter is refreshed, but mNoData's visibility is left as it was.
		if (mInformationList.size() > 0) {
			updateInformations();
		} else {
			mListViewAdapter.notifyDataSetChanged();
			// The no-data dialog appears only when both preference checks are false. With
			// autoupdate off, no request follows below.
			if (! Preferences.getUpdateInformationStatus()) {
				if (!Preferences.isAutoupdateOn()) {
					Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
				}
			}
		}
		
	      // A request goes out on every resume until one response stores data.
	      if (!mDataLoaded) {
		        if (Preferences.isAutoupdateOn()) {
				    try {
		        		JSONObject args = new JSONObject();
		        		JSONObject params = new JSONObject();
		        		params.put("lang", Preferences.getLanguage());
		        		params.put("b64img", false);
		        		args.put("get_informacje", params);
						// The indicator is shown only after invokerRequest returns. A
						// JSONException while building the arguments skips both steps.
						mInformationsRequestId = Globals.getBackend().invokerRequest(args, informationsCallback);
				        mActivityIndicator.setVisibility(View.VISIBLE);
				    } catch (JSONException e) {
						e.printStackTrace();
					}
		        }
	      }
	}
	
	/**
	 * Refreshes the list, then shows mNoData only when the list is empty.
	 */
	private void updateInformations() {
		mListViewAdapter.notifyDataSetChanged();
		if (mInformationList.size() > 0) {
			mNoData.setVisibility(View.GONE);
		} else {
			mNoData.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Reads mInformationList directly, so replacing that field and calling notifyDataSetChanged is
     * enough to show new data.
     */
    private class ListViewAdapter extends BaseAdapter {
    	private LayoutInflater mInflater = (LayoutInflater) InformationsListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
		@Override
		public int getCount() {
			return mInformationList.size();
		}
		
		@Override
		public Information getItem(int position) {
			return mInformationList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The item id is just the position. Record ids come from getId on the list item.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Information info = getItem(position);
			
			// A new row is inflated only when no recycled view is given. Its holder is stored in
			// the tag so later calls skip findViewById.
			if (convertView == null) {
                convertView = mInflater.inflate(R.layout.informations_list_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.searchFirstLine = (TextView) convertView.findViewById(R.id.searchFirstLine);
                holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                convertView.setTag(holder);
			}
		
			ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.searchFirstLine.setText(info.getTitle());
            // The icon is hidden on every row.
            holder.imageViewIcon.setVisibility(View.GONE);
            
    		// The background is set on every call because a recycled view may carry the other
    		// parity. Positions 0, 2 and 4 get the even selector; positions 1 and 3 get the odd
    		// one.
    		if (position % 2 == 0) {
    			convertView.setBackgroundResource(R.drawable.list_even_selector);
    		} else {
    			convertView.setBackgroundResource(R.drawable.list_odd_selector);
    		}
    		
            return convertView;
		}
		
	    private class ViewHolder {
	    	TextView searchFirstLine;
	        ImageView imageViewIcon;
	    }

    }
	
}

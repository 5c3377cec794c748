/*
 * Searches for rooms by name, first in the local database and then, if nothing matches and
 * settings allow, through the backend's get_sale request. Edits in the search field feed
 * autocomplete suggestions through textChecker and searchSuggestionRoomCallback. The search
 * button, or text passed in the launching intent, drives makeSearchRequest; a voice result only
 * fills the field. Local hits and backend answers (via searchRoomCallback) both end in
 * catchSearchResult, which fills mResultList, the shared list ListViewAdapter draws from. Tapping
 * a result, or getting exactly one, stores the room locally if absent and opens MapActivity with
 * its key.
 */
package pl.meldabex.wsiiz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class SearchRoomActivity extends BaseActivity
{

	/**
	 * Request code for the speech recognition activity; onActivityResult ignores results carrying
	 * any other code.
	 */
	private static final int REQUEST_CODE = 1236;
	private ArrayAdapter<String> autoCompleteAdapter;
	private ListView mSearchListView;
	private ArrayList<Room> mResultList;
	private AutoCompleteTextView mSearchText;
	private ImageButton mSearchButton;
	private ImageButton mVoiceButton;
	private String mSearchedTextString = "";
	/**
	 * Id the backend returned for the latest suggestion request; searchSuggestionRoomCallback
	 * compares it with the response id, so answers to older keystrokes are dropped.
	 */
	private int mSearchRoomSuggestionRequestId = 0;
	/**
	 * True once the launching intent supplied SEARCHED_TEXT; onCreate then runs the search at
	 * once, and a button search sets it back to false.
	 */
	private boolean mTextFromParent = false;
	/**
	 * Id of the latest full search request, matched against responses in searchRoomCallback in the
	 * same way.
	 */
	private int mSearchRequestId = 0;
	private TextView mNoData;
	private ListViewAdapter mListViewAdapter = null;

	final TextWatcher textChecker = new TextWatcher()
	{
		// Fills the autocomplete adapter with short names of local rooms matching the text; only
		// when there are none does it ask the backend for matches.
		public void afterTextChanged(Editable s)
		{
			// Runs after every edit. If there are no local matches and no request is sent
			// (autoupdate off, offline, Wi-Fi required but off, or cache mode), the adapter keeps
			// the suggestions it already had.
			List<Room> rooms = SQLUtils.getRoomsByName(SearchRoomActivity.this, s.toString());
			if (rooms.size() > 0)
			{
				autoCompleteAdapter.clear();
				for (int i = 0; i < rooms.size(); i++)
				{
					Room room = rooms.get(i);
					autoCompleteAdapter.add(room.getRoomShortName());
				}
				autoCompleteAdapter.notifyDataSetChanged();
			}
			else
			{
				if (Preferences.isAutoupdateOn())
				{
					// The last clause blocks the request only when Wi-Fi restrictions are on and
					// Wi-Fi is off; with restrictions off the Wi-Fi state is not checked.
					if (Utils.isOnline(SearchRoomActivity.this) && !Preferences.isCacheMode()
							&& !(Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(SearchRoomActivity.this)))
					{
						// calling a rest
						JSONObject args = new JSONObject(); // Params for a Request
						// setting request params
						try
						{
							final JSONObject params = new JSONObject();
							// The request body is {"get_sale": {"nazwa": <text>}}, the same shape
							// makeSearchRequest sends.
							params.put("nazwa", s.toString());
							args.put("get_sale", params);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						// Storing the new id makes any response still pending from a previous
						// keystroke stale.
						mSearchRoomSuggestionRequestId = Globals.getBackend().invokerRequest(args, searchSuggestionRoomCallback);
						mActivityIndicator.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	};

	// Response callback for search suggestion request
	private Backend.Callback searchSuggestionRoomCallback = new Backend.Callback()
	{

		public void run(int rid, JSONObject result)
		{
			// The indicator is hidden for every response, stale ones included.
			mActivityIndicator.setVisibility(View.GONE);
			// only handle the response to the latest request
			if (mSearchRoomSuggestionRequestId == rid)
			{
				try
				{
					if (!result.isNull("Status"))
					{
						// An httperror status reports the server as not responding and leaves the
						// current suggestions untouched.
						if (result.getString("Status").equals("httperror"))
						{
							Utils.report(SearchRoomActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
							return;
						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				// A response without a sale key, and without an httperror status, changes nothing
				// on screen.
				if (!result.isNull("sale"))
				{
					JSONArray searchResult;
					try
					{
						searchResult = result.getJSONArray("sale");

						autoCompleteAdapter.clear();

						for (int i = 0; i < searchResult.length(); i++)
						{
							JSONObject room = searchResult.getJSONObject(i);
							// Entries without SkrotSali are skipped, so the suggestion count can
							// be smaller than the array length.
							if (!room.isNull("SkrotSali"))
							{
								Log.i("dbg", "dodaje sale " + room.getString("SkrotSali"));
								autoCompleteAdapter.add(room.getString("SkrotSali"));
							}
						}

						autoCompleteAdapter.notifyDataSetChanged();

					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

	};

	private Backend.Callback searchRoomCallback = new Backend.Callback()
	{

		public void run(int rid, JSONObject result)
		{
			mActivityIndicator.setVisibility(View.GONE);
			// only handle the response to the latest request
			if (mSearchRequestId == rid)
			{
				try
				{
					if (!result.isNull("Status"))
					{
						if (result.getString("Status").equals("httperror"))
						{
							Utils.report(SearchRoomActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
							return;
						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				if (!result.isNull("sale"))
				{
					JSONArray searchResult;
					try
					{
						List<Room> rooms = new ArrayList<Room>();
						searchResult = result.getJSONArray("sale");
						for (int i = 0; i < searchResult.length(); i++)
						{
							// Each array element becomes a Room through its JSON constructor; a
							// JSONException part way through discards the whole batch, because
							// catchSearchResult is then never reached.
							rooms.add(new Room(searchResult.getJSONObject(i)));
						}
						catchSearchResult(rooms);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_room);

		// changing header title
		TextView headerTitle = (TextView) ((ViewGroup) findViewById(R.id.header)).findViewById(R.id.pageTitle);
		headerTitle.setText(getString(R.string.SEARCH_ROOM_TITLE));

		// adding back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mResultList = new ArrayList<Room>();
		mSearchListView = (ListView) findViewById(R.id.searchListView);

		mListViewAdapter = new ListViewAdapter();
		mSearchListView.setAdapter(mListViewAdapter);

		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A room unknown locally is saved to the local database before MapActivity opens;
				// the ROOM_PK_ID extra carries the stored copy's id when one exists, otherwise the
				// id of the clicked object.
				Room localRoom = SQLUtils.getRoom(SearchRoomActivity.this, mResultList.get(position).getRoomId());
				if (localRoom == null)
				{
					Globals.getSQLiteHandler(SearchRoomActivity.this, Room.class).save(mResultList.get(position));
				}

				Intent intent = new Intent(SearchRoomActivity.this, MapActivity.class);

				intent.putExtra("ROOM_PK_ID", localRoom != null ? localRoom.getId() : mResultList.get(position).getId());

				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});

		try
		{
			// Without any extras getExtras() returns null, and the resulting exception skips the
			// next line, leaving mTextFromParent false.
			mSearchedTextString = getIntent().getExtras().getString("SEARCHED_TEXT");
			mTextFromParent = true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		mVoiceButton = (ImageButton) findViewById(R.id.voiceButton);
		// Check to see if a recognition activity is present
		PackageManager pm = getPackageManager();
		// Asks the package manager whether any activity handles speech recognition; with none, the
		// voice button is disabled.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0)
		{
			mVoiceButton.setEnabled(false);
		}

		mVoiceButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				startVoiceRecognitionActivity();
			}
		});

		// Suggestion list shared by the local lookup in textChecker and the backend callback; each
		// clears and refills it.
		autoCompleteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		mSearchText = (AutoCompleteTextView) findViewById(R.id.searchText);

		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					setSearchEditTextCusrsorVisibility(true);
				}
				else
				{
					setSearchEditTextCusrsorVisibility(false);
				}
				// Requests the soft keyboard on every focus change, whether focus is gained or
				// lost.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		});

		mSearchText.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				setSearchEditTextCusrsorVisibility(true);
			}
		});

		mSearchText.setAdapter(autoCompleteAdapter);
		// From here on every change to the field, including setText from the voice result or the
		// intent text, runs textChecker.
		mSearchText.addTextChangedListener(textChecker);

		mSearchButton = (ImageButton) findViewById(R.id.searchButton);

		mSearchButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				setSearchEditTextCusrsorVisibility(false);
				// An empty field shows an error on the field instead of searching; a non-empty one
				// becomes the new query and the keyboard is hidden.
				if (mSearchText.getText().toString().length() > 0)
				{
					mTextFromParent = false;
					mSearchedTextString = mSearchText.getText().toString();
					makeSearchRequest();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
				}
				else
				{
					mSearchText.setError(getString(R.string.SEARCH_ERROR_NO_TEXT));
				}
			}
		});

		mNoData = (TextView) findViewById(R.id.textViewNoData);

		// With text from the launching intent the keyboard stays hidden and the search starts at
		// once; setting the text afterwards also fires textChecker, filling suggestions for the
		// same query.
		if (mTextFromParent)
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			makeSearchRequest();
			mSearchText.setText(mSearchedTextString);
		}
	}

	private void setSearchEditTextCusrsorVisibility(boolean visible)
	{
		mSearchText.setCursorVisible(visible);
	}

	/**
	 * Local matches go straight to catchSearchResult. Otherwise, with autoupdate off, a dialog
	 * offers the settings screen; with Wi-Fi required but off, or no connection, a message is
	 * shown; else a get_sale request is sent. Cache mode silences both messages and the request,
	 * so nothing happens then.
	 */
	private void makeSearchRequest()
	{
		List<Room> rooms = SQLUtils.getRoomsByName(this, mSearchedTextString);
		if (rooms.size() > 0)
		{
			catchSearchResult(rooms);
		}
		else
		{
			if (Preferences.isAutoupdateOn())
			{
				if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this))
				{
					if (!Preferences.isCacheMode())
					{
						Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
					}
				}
				else if (!Utils.isOnline(this))
				{
					if (!Preferences.isCacheMode())
					{
						Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
					}
				}
				else
				{
					if (!Preferences.isCacheMode())
					{
						// calling a rest
						JSONObject args = new JSONObject(); // Params for a Request
						// setting request params
						try
						{
							final JSONObject params = new JSONObject();
							params.put("nazwa", mSearchedTextString);
							args.put("get_sale", params);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						// Replacing the id makes responses to earlier searches stale in
						// searchRoomCallback.
						mSearchRequestId = Globals.getBackend().invokerRequest(args, searchRoomCallback);
						mActivityIndicator.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(getString(R.string.AUTOUPDATE_NO_DATA));
				adb.setMessage(getString(R.string.AUTOUPDATE_TURN_ON_AUTOUPDATE));
				AlertDialog ad = adb.create();
				ad.setCancelable(true);

				// The positive button opens SettingsActivity, where autoupdate can be switched on.
				ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.BUTTON_WIFI_CONFIGURATION), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						Intent intent = new Intent(SearchRoomActivity.this, SettingsActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				});

				ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.BUTTON_CANCEL), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				try
				{
					ad.show();

				} catch (Exception e)
				{

				}
			}
		}
	}

	/**
	 * Copies the results into mResultList and updates the view. Zero results show the no-data
	 * label; exactly one is saved locally if absent and opened in MapActivity at once, as a list
	 * tap would do; two or more are only listed.
	 */
	private void catchSearchResult(List<Room> searchResult)
	{
		mActivityIndicator.setVisibility(View.GONE);

		mResultList.clear();

		for (int i = 0; i < searchResult.size(); i++)
		{
			mResultList.add(searchResult.get(i));
		}

		if (mResultList.size() == 0)
		{
			mNoData.setVisibility(View.VISIBLE);
		}
		else if (mResultList.size() == 1)
		{
			mNoData.setVisibility(View.GONE);
			Room localRoom = SQLUtils.getRoom(SearchRoomActivity.this, mResultList.get(0).getRoomId());
			if (localRoom == null)
			{
				Globals.getSQLiteHandler(this, Room.class).save(mResultList.get(0));
			}

			Intent intent = new Intent(this, MapActivity.class);
			intent.putExtra("ROOM_PK_ID", localRoom != null ? localRoom.getId() : mResultList.get(0).getId());

			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		else
		{
			mNoData.setVisibility(View.GONE);
		}

		// Called in every case, so the list also refreshes after a single result or empties after
		// zero.
		mListViewAdapter.notifyDataSetChanged();
	}

	private void startVoiceRecognitionActivity()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.SEARCH_VOICE_TITLE));
		// The recogniser's answer comes back to onActivityResult under REQUEST_CODE.
		startActivityForResult(intent, REQUEST_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				// Put the best recognition match into the search field
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Only the top match is used; writing it into the field runs textChecker for
				// suggestions but does not start a search.
				if (matches.size() > 0)
				{
					mSearchText.setText(matches.get(0));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adapter for the result list; it reads mResultList directly, so it must be notified after
	 * each change to that list.
	 */
	private class ListViewAdapter extends BaseAdapter
	{

		private LayoutInflater mInflater;

		public ListViewAdapter()
		{
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return mResultList.size();
		}

		public Room getItem(int position)
		{
			return mResultList.get(position);
		}

		public long getItemId(int position)
		{
			// The position doubles as item id, so ids are not stable across result changes.
			return position;
		}

		private class ViewHolder
		{
			TextView searchFirstLine;
			TextView searchSecondLine;

		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final Room searchItem = getItem(position);

			ViewHolder holder;

			// A row is inflated only when no recycled view is offered; its ViewHolder is kept as
			// the tag so recycled rows skip the findViewById lookups.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.search_room_result_item, parent, false);
				holder = new ViewHolder();

				holder.searchFirstLine = (TextView) convertView.findViewById(R.id.searchFirstLine);
				holder.searchSecondLine = (TextView) convertView.findViewById(R.id.searchSecondLine);

				convertView.setTag(holder);
			}

			// Even and odd positions get different background selectors, giving alternating row
			// backgrounds.
			if (position % 2 == 0)
			{
				convertView.setBackgroundResource(R.drawable.list_even_selector);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.list_odd_selector);
			}

			holder = (ViewHolder) convertView.getTag();
			holder.searchFirstLine.setText(searchItem.getRoomShortName());
			holder.searchSecondLine.setText(searchItem.getBuildingName());

			return convertView;
		}
	}
}

/*
 * Shows the stored buildings in a list, lets the user open a building's floor map or its external
 * map address, and offers room suggestions and voice input for a search that is handed to
 * SearchRoomActivity. onCreate builds the views and loads buildings from SQLite through SQLUtils.
 * When preferences and connectivity allow, it also sends a "get_budynki" request, and
 * buildingsCallback merges the returned buildings and floors into the database, deletes rows the
 * server no longer lists and reloads mBuildingList. Typing searches stored rooms first and sends a
 * "get_sale" request only when nothing matches. Each callback compares its request id with the id
 * saved when the request was sent and ignores any other reply.
 */
package pl.meldabex.wsiiz;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Building;
import pl.meldabex.wsiiz.data.entities.BuildingFloor;
import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

/**
 * BuildingsListActivity responsible for displaying list of all Buildings, possibility of
 * suggesting search query while user is typing or using voice
 * 
 */
public class BuildingsListActivity extends BaseActivity
{

	/**
	 * Passed to startActivityForResult for speech recognition; onActivityResult reads results only
	 * when they carry this code.
	 */
	private static final int REQUEST_CODE = 1235;
	private ListViewAdapter mListViewAdapter = null;
	/**
	 * Suggestion source for mSearchText, holding room short names taken from either the local
	 * database or the server reply.
	 */
	private ArrayAdapter<String> autoCompleteAdapter;

	private ImageButton mSearchButton;
	private ImageButton mVoiceButton;
	private AutoCompleteTextView mSearchText;
	private List<Building> mBuildingList;
	private ListView mBuildingListView;
	
	/**
	 * Id the backend returned for the latest buildings request. It stays 0 until onCreate sends
	 * one, and buildingsCallback drops replies with any other id.
	 */
	private int mBuildingsRequestId = 0;
	/**
	 * Overwritten by every edit that triggers a server lookup, so only the reply to the newest
	 * query can change the suggestions.
	 */
	private int mSearchRoomSuggestionRequestId = 0;

	/**
	 * Only afterTextChanged does work; the other two callbacks are required by the interface.
	 */
	final TextWatcher textChecker = new TextWatcher()
	{

		public void afterTextChanged(Editable s)
		{
			// Runs after every edit, including the text that onActivityResult sets from voice
			// input, so spoken queries get suggestions too.
			List<Room> rooms = SQLUtils.getRoomsByName(BuildingsListActivity.this,
					s.toString());

			// A local match wins: suggestions come from the database and no request is sent. For
			// example, text that matches two stored rooms yields exactly those two short names.
			if (rooms.size() > 0)
			{
				autoCompleteAdapter.clear();
				for (int i = 0; i < rooms.size(); i++)
				{
					Room room = rooms.get(i);
					autoCompleteAdapter.add(room.getRoomShortName());
				}
				autoCompleteAdapter.notifyDataSetChanged();
			} else if (Preferences.isAutoupdateOn() && Utils.isOnline(BuildingsListActivity.this)
					&& !Preferences.isCacheMode()
					&& !(Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(BuildingsListActivity.this)))
			{
				// Reached only when autoupdate is on, the device is online and cache mode is off,
				// and when the Wi-Fi-only restriction is either off or met by Wi-Fi being enabled.
				// In every other case an unmatched query leaves the previous suggestions in place.
				JSONObject args = new JSONObject();
				try
				{
					JSONObject queryParams = new JSONObject();
					queryParams.put("nazwa", s.toString());
					args.put("get_sale", queryParams);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Saving the new id makes any earlier pending suggestion request stale.
				mSearchRoomSuggestionRequestId = Globals.getBackend()
						.invokerRequest(args, searchSuggestionRoomCallback);
				// The callback hides this indicator again when any reply arrives.
				mActivityIndicator.setVisibility(View.VISIBLE);

			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	};

	/**
	 * Receives replies to suggestion requests sent by textChecker.
	 */
	private Backend.Callback searchSuggestionRoomCallback = new Backend.Callback()
	{

		@Override
		public void run(int rid, JSONObject result)
		{
			// Hidden for every reply, before the id is compared.
			mActivityIndicator.setVisibility(View.GONE);
			if (mSearchRoomSuggestionRequestId == rid)
			{
				try
				{
					// A "Status" of "httperror" marks a failed request. The user is told the
					// server is not responding, and the reply is not parsed further.
					if (!result.isNull("Status")
							&& result.getString("Status").equals("httperror"))
					{
						Utils.report(BuildingsListActivity.this,
								getString(R.string.SERVER_NOT_RESPONDING));
						return;
					}
				} catch (JSONException e)
				{

					e.printStackTrace();
				}
				JSONArray searchResult = null;
				// The suggestions are replaced only when the reply carries a "sale" array. Entries
				// without "SkrotSali" are skipped.
				if (!result.isNull("sale"))
				{
					try
					{
						searchResult = result.getJSONArray("sale");
						autoCompleteAdapter.clear();
						for (int i = 0; i < searchResult.length(); i++)
						{
							JSONObject room = searchResult.getJSONObject(i);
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
	/**
	 * Receives the reply to the buildings request from onCreate and synchronises the local
	 * Building and BuildingFloor tables with it.
	 */
	private Backend.Callback buildingsCallback = new Backend.Callback()
	{

		@Override
		public void run(int rid, JSONObject result)
		{
			mActivityIndicator.setVisibility(View.GONE);

			// Replies whose id differs from mBuildingsRequestId are ignored, apart from hiding the
			// indicator.
			if (rid == mBuildingsRequestId)
			{
				try
				{
					if (!result.isNull("Status")
							&& result.getString("Status").equals("httperror"))
					{
						Utils.report(BuildingsListActivity.this,
								getString(R.string.SERVER_NOT_RESPONDING));
						return;
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Cleared before parsing; the full list is reloaded from storage after the sync, or
				// after a parse error with what is stored.
				mBuildingList.clear();
				try
				{
					// A reply without a "budynki" array throws here and falls to the catch, which
					// reloads the stored list.
					JSONArray arr = result.getJSONArray("budynki");
					// Collects the server's building ids as SQL-escaped literals for the NOT IN
					// clauses below. For example, ids 3 and 7 give '3', '7'.
					String blist = "";
					for (int i = 0; i < arr.length(); i++)
					{
						JSONObject o = arr.getJSONObject(i);
						Building serverBuilding = new Building(o);
						Building localBuilding = serverBuilding;
						if (i == 0)
						{
							blist += DatabaseUtils.sqlEscapeString(String
									.valueOf(serverBuilding.getBuildingId()));
						} else
						{
							blist += ", "
									+ DatabaseUtils.sqlEscapeString(String
											.valueOf(serverBuilding.getBuildingId()));
						}

						// A building already stored is updated with copyFrom and saved again;
						// otherwise the object parsed from the server is saved as new.
						Building currentLocalstorageBuilding = SQLUtils.getBuilding(
								BuildingsListActivity.this, serverBuilding.getBuildingId());
						if (currentLocalstorageBuilding != null)
						{
							currentLocalstorageBuilding.copyFrom(serverBuilding);
							localBuilding = currentLocalstorageBuilding;
						}
						if (Globals.getSQLiteHandler(BuildingsListActivity.this,
								Building.class).save(localBuilding))
						{
							// Floors are synced only when the building was saved and its entry has
							// a "pietra" array.
							if (!o.isNull("pietra"))
							{

								JSONArray buildingFloors = o.getJSONArray("pietra");
								// Same scheme as blist, but for the floor ids of this one
								// building.
								String flist = "";
								for (int j = 0; j < buildingFloors.length(); j++)
								{
									JSONObject floorJson = buildingFloors.getJSONObject(j);
									BuildingFloor floorFromServer = new BuildingFloor(
											floorJson);
									if (j == 0)
									{
										flist += DatabaseUtils.sqlEscapeString(String
												.valueOf(floorFromServer.getFloorId()));
									} else
									{
										flist += ", "
												+ DatabaseUtils.sqlEscapeString(String
														.valueOf(floorFromServer.getFloorId()));
									}
									BuildingFloor floorFromLocalStorage = SQLUtils
											.getBuildingFloor(BuildingsListActivity.this,
													floorFromServer.getFloorId());
									BuildingFloor localFloor = floorFromServer;
									if (floorFromLocalStorage != null)
									{
										floorFromLocalStorage.copyFrom(floorFromServer);
										localFloor = floorFromLocalStorage;
									}

									Globals.getSQLiteHandler(BuildingsListActivity.this,
											BuildingFloor.class).save(localFloor);
								}
								// Deletes this building's stored floors whose ids the server did
								// not send. An empty "pietra" array leaves flist empty, so no
								// floors are deleted.
								if (!flist.equals(""))
								{
									Globals.getSQLiteHandler(BuildingsListActivity.this,
											BuildingFloor.class).delete(
											"FloorId NOT IN ( " + flist + " ) AND BuildingId = ? ",
											new String[] { String.valueOf(localBuilding
													.getBuildingId()) });
								}
							}
						}
					}

					// When the server sent no buildings, blist is empty and nothing is deleted.
					if (!blist.equals(""))
					{
						// Buildings missing from the reply are loaded first, so their floors can
						// be deleted by BuildingId before the buildings themselves are removed.
						List<Object> buildingsToDelete = Globals.getSQLiteHandler(
								BuildingsListActivity.this, Building.class).load(
								"BuildingId NOT IN ( " + blist + " )  ", null, null, null,
								null);
						for (int i = 0; i < buildingsToDelete.size(); i++)
						{
							Building b = (Building) buildingsToDelete.get(i);
							Globals.getSQLiteHandler(BuildingsListActivity.this,
									BuildingFloor.class).delete("BuildingId = ? ",
									new String[] { String.valueOf(b.getBuildingId()) });
						}
						Globals.getSQLiteHandler(BuildingsListActivity.this, Building.class)
								.delete("BuildingId NOT IN ( " + blist + " )  ", null);
					}
					// Marks that a sync has completed; onCreate checks this flag before showing
					// the no-data message.
					Preferences.setUpdateBuildingtStatus(true);
					// The adapter reads mBuildingList on every call, so reassigning the field and
					// notifying is enough to refresh the list.
					mBuildingList = SQLUtils.getAllBuildings(BuildingsListActivity.this);
					mListViewAdapter.notifyDataSetChanged();

				} catch (JSONException e)
				{
					e.printStackTrace();
					// After a parse error the list shows what is in storage, which may include
					// rows saved before the error.
					mBuildingList = SQLUtils.getAllBuildings(BuildingsListActivity.this);
					mListViewAdapter.notifyDataSetChanged();
				}

			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buildings);
		((TextView) ((ViewGroup) findViewById(R.id.header)).findViewById(R.id.pageTitle))
				.setText(getString(R.string.BUILDING_TITLE));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mVoiceButton = (ImageButton) findViewById(R.id.voiceButton);

		// Check to see if a recognition activity is present
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// With no speech-recognition activity installed, the voice button is disabled, although it
		// still receives its listener below.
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
		// Starts empty; textChecker and searchSuggestionRoomCallback fill it.
		autoCompleteAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);

		mSearchText = (AutoCompleteTextView) findViewById(R.id.searchText);
		// The cursor shows while the field has focus or is tapped, and the search button hides it.
		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (hasFocus)
				{
					setSearchEditTextCusrsorVisibility(true);
				} else
				{
					setSearchEditTextCusrsorVisibility(false);
				}
			}
		});
		mSearchText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{

				setSearchEditTextCusrsorVisibility(true);

			}
		});
		mSearchText.setAdapter(autoCompleteAdapter);
		mSearchText.addTextChangedListener(textChecker);
		mSearchButton = (ImageButton) findViewById(R.id.searchButton);
		mSearchButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				setSearchEditTextCusrsorVisibility(false);
				// Empty text puts an error on the field instead of opening the search.
				if (mSearchText.getText().toString().length() > 0)
				{
					Intent toSearchIntent = new Intent(BuildingsListActivity.this,
							SearchRoomActivity.class);
					toSearchIntent.putExtra("SEARCHED_TEXT", mSearchText
							.getText().toString());
					startActivity(toSearchIntent);
					// Passing 0, 0 turns off the transition animation.
					overridePendingTransition(0, 0);
					InputMethodManager imm = (InputMethodManager) BuildingsListActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
				} else
				{
					mSearchText.setError(getString(R.string.SEARCH_ERROR_NO_TEXT));
				}
			}
		});

		// An empty list gives the adapter valid data until the stored buildings are loaded below.
		mBuildingList = new ArrayList<Building>();
		mBuildingListView = (ListView) findViewById(R.id.buildingsListView);
		mListViewAdapter = new ListViewAdapter();
		mBuildingListView.setAdapter(mListViewAdapter);
		mBuildingListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				Building b = mBuildingList.get(position);
				// Only buildings with at least one stored floor open MapActivity; the others show
				// a toast. The extra carries the row's getId value, not its BuildingId.
				if (b.getFloors(BuildingsListActivity.this).size() > 0)
				{
					Intent toMapIntent = new Intent(BuildingsListActivity.this,
							MapActivity.class);
					toMapIntent
							.putExtra("BUILDING_PK_ID", mBuildingList.get(position)
									.getId());
					startActivity(toMapIntent);
					overridePendingTransition(0, 0);
				} else
				{
					Toast.makeText(BuildingsListActivity.this,
							getString(R.string.BUILDING_NO_FLOOR), Toast.LENGTH_LONG).show();
				}

			}
		});
		// Replaces the placeholder list with every stored building.
		mBuildingList = SQLUtils.getAllBuildings(this);

		// The no-data message appears only when nothing is stored, no sync has ever completed and
		// autoupdate is off.
		if (mBuildingList.size() > 0)
		{
			mListViewAdapter.notifyDataSetChanged();
		} else if (!Preferences.getUpdateBuildingtStatus() && !Preferences.isAutoupdateOn())
		{
			Utils.report(BuildingsListActivity.this, getString(R.string.NO_DATA_TITLE),
					getString(R.string.NO_DATA_MESSAGE));
		}
		// The Wi-Fi restriction is checked before general connectivity. In cache mode both
		// warnings are skipped and no request is sent.
		if (Preferences.isAutoupdateOn())
		{
			if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this))
			{
				if (!Preferences.isCacheMode())
				{
					Utils.reportNoInternetConnection(
							BuildingsListActivity.this,
							getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
							getString(R.string.AUTOUPDATE_WIFI_HELP));
				}
			} else if (!Utils.isOnline(this))
			{
				if (!Preferences.isCacheMode())
				{
					Utils.reportNoInternetConnection(
							BuildingsListActivity.this,
							getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
							getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
				}
			} else if (!Preferences.isCacheMode())
			{
				try
				{
					JSONObject args = new JSONObject();
					args.put("get_budynki", true);
					// buildingsCallback compares this saved id with the id of each reply.
					mBuildingsRequestId = Globals.getBackend().invokerRequest(args,
							buildingsCallback);

					mActivityIndicator.setVisibility(View.VISIBLE);

				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			}

		}
	}

	private void setSearchEditTextCusrsorVisibility(boolean visibility)
	{
		mSearchText.setCursorVisible(visibility);
	}

	/**
	 * Launches a free-form recognizer with a prompt; its results come back to onActivityResult
	 * under REQUEST_CODE.
	 */
	private void startVoiceRecognitionActivity()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.SEARCH_VOICE_TITLE));
		startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Only the first recognition result is used. Setting it as text triggers textChecker exactly
	 * as typing would.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK)
		{
			ArrayList<String> thingsYouSaid = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (thingsYouSaid.size() > 0)
			{
				mSearchText.setText(thingsYouSaid.get(0));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads straight from the activity's mBuildingList field, so it follows each reassignment of
	 * that field.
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
			return mBuildingList.size();
		}

		@Override
		public Building getItem(int position)
		{
			return mBuildingList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position serves as the id, and the item click handler indexes mBuildingList
			// by position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Building building = getItem(position);
			ViewHolder viewHolder = null;
			// The holder and the map-button listener are created only when a row is inflated;
			// recycled rows reuse both.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.building_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.buildingName = (TextView) convertView
						.findViewById(R.id.buildingName);
				viewHolder.campusName = (TextView) convertView.findViewById(R.id.campusName);
				viewHolder.mapButton = (ImageButton) convertView.findViewById(R.id.map_btn);
				// The map address is read from the button's tag at click time
				viewHolder.mapButton.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if ((v.getTag() != null) && (v.getTag().toString().length() > 0))
						{
							Intent i = new Intent(Intent.ACTION_VIEW)
									.setData(Uri.parse(v.getTag().toString()));
							startActivity(i);
						}
					}
				});

				convertView.setTag(viewHolder);
			}

			// The background is set on every bind, because a recycled row may come back at a
			// position of the other parity.
			if ((position % 2) == 0)
			{

				convertView.setBackgroundResource(R.drawable.list_even_selector);
			} else
			{
				convertView.setBackgroundResource(R.drawable.list_odd_selector);
			}

			viewHolder = (ViewHolder) convertView.getTag();
			// The button's tag is rewritten on every bind, so the shared listener opens the
			// address of the building now in the row. With no address the button is hidden.
			if (building.getURLAddress() == null)
			{
				viewHolder.mapButton.setVisibility(View.GONE);
			} else
			{
				viewHolder.mapButton.setVisibility(View.VISIBLE);
				viewHolder.mapButton.setTag(building.getURLAddress());
			}
			viewHolder.buildingName.setText(building.getName());
			// Visibility is reset on each bind, because a recycled row may have hidden the campus
			// line for an earlier building.
			if (building.getCampusName().equals(""))
			{
				viewHolder.campusName.setVisibility(View.GONE);
			} else
			{
				viewHolder.campusName.setVisibility(View.VISIBLE);
				viewHolder.campusName.setText(building.getCampusName());
			}

			return convertView;
		}

		/**
		 * Stored in the row's tag so that findViewById runs only when a row is first inflated.
		 */
		private class ViewHolder
		{
			TextView buildingName;
			TextView campusName;
			ImageButton mapButton;
		}
	}

}

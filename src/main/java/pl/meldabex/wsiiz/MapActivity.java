/*
 * Shows a building floor plan, or a single room, on a MapView. Intent extras drive the setup:
 * BUILDING_PK_ID loads a building and starts on its first floor, ROOM_PK_ID switches to that
 * room's floor and zooms in on it, and SHOW_ROOM_DETAILS then opens the room's details. The
 * current floor, floor id, map size and floor list are shared by onCreate, the floor spinner's
 * listener and FloorAdapter. Tapping a point of interest on the map opens that room's details.
 */
package pl.meldabex.wsiiz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Building;
import pl.meldabex.wsiiz.data.entities.BuildingFloor;
import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.lib.PoisItemClickListener;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.views.MapView;

public class MapActivity extends BaseActivity implements PoisItemClickListener {

	private Building mBuilding = null;
	private Room mRoom = null;
	/**
	 * Starts at 1 and keeps that value when neither a building nor a room extra resolves.
	 */
	private int mFloorId = 1;

	private BuildingFloor mBuildingFloor = null;
	private List<BuildingFloor> mFloorList;

	private FloorAdapter mFloorAdapter = null;
	
	private boolean mGoToPlace = false;
	private boolean mShowDetails = false;
	
	/**
	 * These defaults hold until a floor or room supplies its own size; the size is used to centre
	 * the overview.
	 */
	private int mMapWidth = Constants.DEFAULT_MAP_WIDTH;
	private int mMapHeight = Constants.DEFAULT_MAP_HEIGHT;

	private MapView mapView;
	private Spinner mSpinnerFloor;
	private ArrayList<Room> mRoomList;

	private Button mgoWWW = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map);

		((TextView)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle)).setText(getString(R.string.MAP_TITLE));
		// The button stays hidden unless the loaded building has a non-empty URL address.
		mgoWWW = (Button)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.buttonBuildingURL);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mapView = (MapView)findViewById(R.id.mapView);
		mFloorList = new ArrayList<BuildingFloor>();
		mRoomList = new ArrayList<Room>();
		
		mgoWWW.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mBuilding!=null && mBuilding.getURLAddress()!=null && mBuilding.getURLAddress().length()>0){
					String url = mBuilding.getURLAddress();
					
					if (! mBuilding.getURLAddress().startsWith("http://")  && ! mBuilding.getURLAddress().startsWith("https://"))
					    url = "http://" + url;
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			}
		});

		mSpinnerFloor = (Spinner) findViewById(R.id.spinnerFloor);
		// With no extras, the call below throws and is caught, and the screen goes on with an
		// empty floor list and the defaults.
		try{
			Bundle extras = getIntent().getExtras();

			if (extras.getInt("BUILDING_PK_ID") > 0){
				mBuilding = (Building) Globals.getSQLiteHandler(this, Building.class).load(extras.getInt("BUILDING_PK_ID"));

				if (mBuilding!=null && mBuilding.getURLAddress()!=null && mBuilding.getURLAddress().length()>0){
					mgoWWW.setVisibility(View.VISIBLE);
				}

				// This is always null at this point, so the loop takes the building's first floor
				// and breaks; that floor's size and id become the starting view.
				if (mBuildingFloor == null){
					for(BuildingFloor f: mBuilding.getFloors(this)){
						mBuildingFloor = f;

						mMapHeight = mBuildingFloor.getMapHeight();
						mMapWidth = mBuildingFloor.getMapWidth();

						mFloorId = mBuildingFloor.getFloorId();

						break;
					}
				}

				mFloorList = mBuilding.getFloors(this);
			}	  
		}catch (Exception e){
			e.printStackTrace();
		}

		// With a single floor there is nothing to choose; an empty list leaves the spinner enabled
		// with no items.
		if (mFloorList.size()==1)
			mSpinnerFloor.setEnabled(false);


		try{
			Bundle extras = getIntent().getExtras();

			// A room extra overrides the building's choice, so the floor id, floor record and map
			// size all come from the room.
			if (extras.getInt("ROOM_PK_ID") > 0){
				mRoom = (Room) Globals.getSQLiteHandler(this, Room.class).load(extras.getInt("ROOM_PK_ID"));

				mFloorId = mRoom.getFloorId();

				mBuildingFloor = SQLUtils.getBuildingFloor(this, mRoom.getFloorId());
				
				// The size here comes from Globals.getMapSize by floor id, not from the floor
				// record.
				mMapHeight = Globals.getMapSize(mFloorId).getHeight();
				mMapWidth = Globals.getMapSize(mFloorId).getWidth();

				// The spinner is hidden, which fixes the view to the room's floor.
				mSpinnerFloor.setVisibility(View.GONE);
			
				String headerText = String.format("%s: %s, %s: %d, %s: %s", 
						getString(R.string.SEARCH_ROOM_BUILDING), mRoom.getBuildingShortName(),
						getString(R.string.SEARCH_ROOM_FLOOR), mRoom.getFloorNumber(),
						getString(R.string.SEARCH_ROOM_ROOM), mRoom.getRoomShortName());
				
				((TextView)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle)).setText(headerText);

				mGoToPlace = true;

				// The map receives a list holding only this room.
				mRoomList.clear();
				mRoomList.add(mRoom);

			}	  
		}catch (Exception e){
			e.printStackTrace();
		}
		
		try{
		// getBoolean gives false for a missing key; missing extras throw and are caught, which
		// also leaves it false.
		mShowDetails = getIntent().getExtras().getBoolean("SHOW_ROOM_DETAILS");
		}catch (Exception e){
			e.printStackTrace();
		}
		
		// The floor can still be null here when neither a building nor a room resolved.
		mapView.setBuildingFloor(mBuildingFloor, mFloorId);

		if (mGoToPlace && mRoom != null) {
			mapView.updateRooms(mRoomList);
			// Zooms in to 1.0 on the room, against 0.3 for the general overview below.
			mapView.goToRoom(mRoom, 1.0);
			
			if (mShowDetails){				
				Intent intent = new Intent(MapActivity.this, RoomDetailsActivity.class);
				intent.putExtra("ROOM_PK_ID", mRoom.getId());
				startActivity(intent);

				overridePendingTransition(0,0);
			}

		} else {
			// Uses integer halves of the size, so a 1000x700 map centres on 500,350 at zoom 0.3.
			mapView.goToPlace(mMapWidth/2, mMapHeight/2, 0.3);
		}

		mFloorAdapter = new FloorAdapter();
		mSpinnerFloor.setAdapter(mFloorAdapter);

		mSpinnerFloor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {

				// The position indexes mFloorList directly because the adapter's items are that
				// list, in order.
				mBuildingFloor = mFloorList.get(pos);

				if (mBuildingFloor!=null){
					mMapHeight = mBuildingFloor.getMapHeight();
					mMapWidth = mBuildingFloor.getMapWidth();
				}
				
				mFloorId = mBuildingFloor.getFloorId();

				mapView.setBuildingFloor(mBuildingFloor, mFloorId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// Taps on points of interest are routed to OnPoisItemClicked below.
		mapView.setPoisItemClickListener(this);
	}

	@Override
	public void OnPoisItemClicked(Room room) {
		// Opens details for the tapped room using its database id, under the same extra as the
		// SHOW_ROOM_DETAILS path.
		Intent intent = new Intent(MapActivity.this, RoomDetailsActivity.class);
		intent.putExtra("ROOM_PK_ID", room.getId());
		startActivity(intent);
		overridePendingTransition(0,0);
	}

	/**
	 * Reads mFloorList on every call, so the count and labels follow the list as it currently
	 * stands.
	 */
	private class FloorAdapter extends BaseAdapter {

		private LayoutInflater mInflator;
		private TextView text;

		public FloorAdapter() {
			super();
			mInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				// A new row is inflated only when no recycled view is passed, but the label is set
				// on every call.
				view = mInflator.inflate(R.layout.spinner_item, null);
			}

			BuildingFloor f = getItem(position);

			text = (TextView) view.findViewById(R.id.spinnerText);
			text.setText(f.getName());

			return view;
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the position.
			return position;
		}

		@Override
		public BuildingFloor getItem(int position) {
			return mFloorList.get(position);
		}

		@Override
		public int getCount() {
			return mFloorList.size();
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = mInflator.inflate(android.R.layout.simple_spinner_dropdown_item, null);
				// Padding is set only on newly inflated rows; recycled rows keep what they had.
				view.setPadding(10, 10, 10, 10);
			}

			BuildingFloor f = getItem(position);

			text = (TextView) view.findViewById(android.R.id.text1);
			text.setText(f.getName());

			return view;
		}
	}
}

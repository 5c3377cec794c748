/*
 * Shows one room's campus, building, name and short name, loaded by the ROOM_PK_ID extra. A button
 * opens MapActivity for that room. The map button stays visible only when the room loaded, has a
 * floor id above zero, and the caller passed SHOW_GO_TO_MAP_BUTTON as true. Each of these checks
 * can only hide the button.
 */
package pl.meldabex.wsiiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.singletons.Globals;

public class RoomDetailsActivity extends Activity {

	private TextView mTextViewCampusName;
	private TextView mTextViewBuildingName;
	private TextView mTextViewRoomName;
	private TextView mTextViewShotName;
	private Room mRoom = null;
	private boolean mShowMapButton = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_details);
		// Missing extras or a failed load throw inside this try. The exception is caught, mRoom
		// stays null, and the screen shows empty fields with no map button.
		try {
			Bundle extras = getIntent().getExtras();
			// Ids of zero or below, including the 0 getInt returns for a missing key, skip the
			// database load.
			if (extras.getInt("ROOM_PK_ID") > 0)
				mRoom = (Room)
					Globals.getSQLiteHandler(this, Room.class).load(
							extras.getInt("ROOM_PK_ID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mTextViewCampusName = (TextView)findViewById(R.id.textViewCampusName);
		mTextViewBuildingName = (TextView)findViewById(R.id.textViewBuildingName);
		mTextViewRoomName = (TextView)findViewById(R.id.textViewRoomName);
		mTextViewShotName = (TextView)findViewById(R.id.textViewShotName);
		Button buttonShowOnMap = (Button)findViewById(R.id.buttonShowOnMap);
		buttonShowOnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(RoomDetailsActivity.this, MapActivity.class);
				// mRoom is non-null here because the button is hidden whenever the room failed to
				// load.
				i.putExtra("ROOM_PK_ID", mRoom.getId());
				startActivity(i);
				overridePendingTransition(0, 0);
			}
		});
		
		if (mRoom != null) {
			mTextViewCampusName.setText(mRoom.getCampusName());
			mTextViewBuildingName.setText(mRoom.getBuildingName());
			mTextViewRoomName.setText(mRoom.getRoomName());
			mTextViewShotName.setText(mRoom.getRoomShortName());
			
			// jesli sala nie ma przypisanego piętra, nie wstawiamy przycisku przejścia do mapy
			if (mRoom.getFloorId() <= 0)
				buttonShowOnMap.setVisibility(View.GONE);
		} else {
			buttonShowOnMap.setVisibility(View.GONE);
		}
		
		Button closeButton = (Button)findViewById(R.id.buttonCancel);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RoomDetailsActivity.this.finish();
			}
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("SHOW_GO_TO_MAP_BUTTON"))
			mShowMapButton = extras.getBoolean("SHOW_GO_TO_MAP_BUTTON");
		// mShowMapButton defaults to false, so without the extra set to true the button is hidden
		// even for a room with a floor.
		if (!mShowMapButton)
			buttonShowOnMap.setVisibility(View.GONE);
	}
}

/*
 * Shows the details of one teacher timetable entry. The launching intent's extras supply the
 * subject, group, date-time and subject form, plus an optional room key whose room is loaded from
 * the local SQLite store to fill the location text views. A map button opens MapActivity for that
 * room. The button stays visible only when a room was loaded, that room has a positive floor id
 * and the caller passed SHOW_GO_TO_MAP_BUTTON as true; if any of these fails, it is hidden.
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

public class TeacherTimetableDetailsActivity extends Activity{
    /**
     * Stays null when the intent has no positive ROOM_PK_ID. The null check below relies on this
     * to skip the room text and hide the map button.
     */
    private Room mRoom = null;
    /**
     * Defaults to false, so a caller that omits SHOW_GO_TO_MAP_BUTTON never gets the map button.
     */
    private boolean mShowMapButton = false;
    /**
     * Empty-string defaults survive only if reading the extras fails. Bundle.getString returns
     * null for an absent key, and TextView shows null as empty text.
     */
    private String mSubject = "";
    private String mGroup = "";
    private String mDateTime = "";
    private String mSubjectForm = "";

    private TextView mTextViewCampusName;
    private TextView mTextViewBuildingName;
    private TextView mTextViewRoomName;
    private TextView mTextViewShotName;
    private TextView mTextViewSubjectName;
    private TextView mTextViewSubjectFormName;
    private TextView mTextViewGrouName;
    private TextView mTextViewDate;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_timetable_details);

        // Any exception while reading extras or loading the room, including a missing extras
        // bundle, is printed and swallowed. Fields keep whatever values were set before the
        // failure.
        try {
            Bundle extras = getIntent().getExtras();

            // getInt returns 0 for an absent key, so a missing ROOM_PK_ID skips the database
            // lookup entirely.
            if(extras.getInt("ROOM_PK_ID") > 0) {
                mRoom = (Room) Globals.getSQLiteHandler(this, Room.class).load(extras.getInt("ROOM_PK_ID"));
            }

            mSubject = extras.getString("SUBJECT");
            mGroup = extras.getString("GROUP");
            mDateTime = extras.getString("DATETIME");
            mSubjectForm = extras.getString("SUBJECTFORM");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        mTextViewCampusName = (TextView) findViewById(R.id.textViewCampusName);
        mTextViewBuildingName = (TextView) findViewById(R.id.textViewBuildingName);
        mTextViewRoomName = (TextView) findViewById(R.id.textViewRoomName);
        mTextViewShotName = (TextView) findViewById(R.id.textViewShotName);
        mTextViewSubjectName = (TextView) findViewById(R.id.textViewSubjectName);
        mTextViewSubjectFormName = (TextView) findViewById(R.id.textViewSubjectForm);
        mTextViewGrouName = (TextView) findViewById(R.id.textViewGroup);
        mTextViewDate = (TextView) findViewById(R.id.textViewDate);

        Button buttonShowOnMap = (Button) findViewById(R.id.buttonShowOnMap);
        // Only reachable with a non-null mRoom, because every path that leaves mRoom null hides
        // this button below.
        buttonShowOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TeacherTimetableDetailsActivity.this,MapActivity.class);
                intent.putExtra("ROOM_PK_ID", mRoom.getId());
                startActivity(intent);

                // Zero for both the enter and exit animations, so the map appears without a
                // transition.
                TeacherTimetableDetailsActivity.this.overridePendingTransition(0,0);
            }
        });

        if(mRoom != null) {
            mTextViewCampusName.setText(mRoom.getCampusName());
            mTextViewBuildingName.setText(mRoom.getBuildingName());
            mTextViewRoomName.setText(mRoom.getRoomName());
            mTextViewShotName.setText(mRoom.getRoomShortName());

            // A floor id of zero or less leaves nothing to show on the map. The button is hidden
            // even though the room's text is still filled in.
            if (mRoom.getFloorId() <= 0) {
                buttonShowOnMap.setVisibility(View.GONE);
            }
        }
        else{
            buttonShowOnMap.setVisibility(View.GONE);
        }

        mTextViewSubjectName.setText(mSubject);
        mTextViewGrouName.setText(mGroup);
        mTextViewSubjectFormName.setText(mSubjectForm);
        mTextViewDate.setText(mDateTime);


        Button closeButton = (Button) findViewById(R.id.buttonCancel);
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                TeacherTimetableDetailsActivity.this.finish();
            }
        });

        // Extras are read again outside the try, so this explicit null check is what guards
        // against a missing bundle here.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("SHOW_GO_TO_MAP_BUTTON"))
           mShowMapButton = extras.getBoolean("SHOW_GO_TO_MAP_BUTTON");

        // Runs last, so this flag can only hide the button; it cannot bring back a button already
        // hidden by the room checks.
        if(!mShowMapButton)
            buttonShowOnMap.setVisibility(View.GONE);
    }
}

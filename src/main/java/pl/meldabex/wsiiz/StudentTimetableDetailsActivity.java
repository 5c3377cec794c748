/*
 * Shows the details of one timetable entry and its room, both loaded by primary key from the local
 * SQLite store, with the keys passed as intent extras. onCreate does all the work: it loads the
 * two records, fills the text views from whichever record was found, and wires a close button and
 * a button that opens MapActivity for the room. The map button stays visible only when a room was
 * loaded, that room has a positive floor id, and the caller passed SHOW_GO_TO_MAP_BUTTON as true.
 */
package pl.meldabex.wsiiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.data.entities.StudentTimetable;
import pl.meldabex.wsiiz.singletons.Globals;

public class StudentTimetableDetailsActivity extends Activity {
    private TextView mTextViewCampusName;
    private TextView mTextViewBuildingName;
    private TextView mTextViewRoomName;
    private TextView mTextViewShotName;
    private TextView mTextViewSubjectName;
    private TextView mTextViewInstructorName;
    private TextView mTextViewSubjectFormName;
    private TextView mTextViewDate;
    /**
     * Stays null when no positive ROOM_PK_ID extra was passed or the load failed; the map button
     * is hidden in that case so its click handler never runs without a room.
     */
    private Room mRoom = null;
    /**
     * Defaults to false, so the map button is hidden unless the caller asks for it explicitly.
     */
    private boolean mShowMapButton = false;
    private StudentTimetable mStudentTimetable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_timetable_details);

        // getInt returns 0 for a missing key, so the > 0 checks skip loading when an id is absent.
        // If there are no extras at all, the resulting exception is caught here, and both records
        // stay null.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras.getInt("ROOM_PK_ID") > 0) {
                mRoom = ((Room) Globals.getSQLiteHandler(this,Room.class).load(extras.getInt("ROOM_PK_ID")));
            }
            if (extras.getInt("STUDENT_TIMETABLE_ITEM_ID") > 0) {
                mStudentTimetable = ((StudentTimetable) Globals.getSQLiteHandler(this,StudentTimetable.class)
                        .load(extras.getInt("STUDENT_TIMETABLE_ITEM_ID")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mTextViewCampusName = (TextView) findViewById(R.id.textViewCampusName);
        mTextViewBuildingName = (TextView) findViewById(R.id.textViewBuildingName);
        mTextViewRoomName = (TextView) findViewById(R.id.textViewRoomName);
        mTextViewShotName = (TextView) findViewById(R.id.textViewShotName);
        mTextViewSubjectName = (TextView) findViewById(R.id.textViewSubjectName);
        mTextViewSubjectFormName = (TextView) findViewById(R.id.textViewSubjectForm);
        mTextViewInstructorName = (TextView) findViewById(R.id.textViewInstructor);
        mTextViewDate = (TextView) findViewById(R.id.textViewDate);

        Button buttonShowOnMap = (Button) findViewById(R.id.buttonShowOnMap);
        // Reads mRoom when clicked, not when created. The visibility checks below make the button
        // reachable only when mRoom is non-null.
        buttonShowOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StudentTimetableDetailsActivity.this, MapActivity.class);
                intent.putExtra("ROOM_PK_ID", mRoom.getId());
                startActivity(intent);
                // Passing 0 for both animations turns off the window transition when switching to
                // the map.
                overridePendingTransition(0, 0);
            }
        });

        if (mRoom != null) {
            mTextViewCampusName.setText(mRoom.getCampusName());
            mTextViewBuildingName.setText(mRoom.getBuildingName());
            mTextViewRoomName.setText(mRoom.getRoomName());
            mTextViewShotName.setText(mRoom.getRoomShortName());
            // A room with no positive floor id cannot be shown on the map, so the button is hidden
            // even when the room itself loaded.
            if (mRoom.getFloorId() <= 0) {
                buttonShowOnMap.setVisibility(View.GONE);
            }
        } else {
            buttonShowOnMap.setVisibility(View.GONE);
        }

        if (mStudentTimetable != null) {
            mTextViewSubjectName.setText(mStudentTimetable.getSubject());
            mTextViewInstructorName.setText(mStudentTimetable.getTeacher());
            mTextViewSubjectFormName.setText(mStudentTimetable.getForm());
            // Joins the date and hours into one line in the form "<date> <from> - <to>".
            mTextViewDate.setText(mStudentTimetable.getOriginalTimetableDate() + " " + mStudentTimetable.getHourFrom() + " - " + mStudentTimetable.getHourTo());
        }

        Button closeButton = (Button) findViewById(R.id.buttonCancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Extras are read again with a null check, separately from the loading block, so this flag
        // is still honoured if loading failed.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("SHOW_GO_TO_MAP_BUTTON")) {
            mShowMapButton = extras.getBoolean("SHOW_GO_TO_MAP_BUTTON");
        }

        // Applied last, so a false or missing flag hides the button regardless of the room checks
        // above.
        if (!mShowMapButton) {
            buttonShowOnMap.setVisibility(View.GONE);
        }
    }


}

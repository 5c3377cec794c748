/*
 * Shows one assessment's subject, teacher, form, ECTS, points and per-term grades. It finds the
 * assessment either by the id in "ASSESSMENT_PIP_ID" or by the row id in "ASSESSMENT_ID". When the
 * pip id is not in the local database, it shows a wait dialog, asks UpdateActivity to refresh
 * terms, and then listens for "pl.wu.SendUpdateDone" broadcasts. Each finished terms or
 * assessments update drives the next step: stored terms are loaded once, then assessments are
 * requested term by term until the id turns up or the terms run out. The receiver is registered
 * only between onResume and onPause, so broadcasts that arrive while paused are not seen.
 */
package pl.meldabex.wsiiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.Assessment;
import pl.meldabex.wsiiz.data.entities.Term;
import pl.meldabex.wsiiz.model.ProfileInfoElement;
import pl.meldabex.wsiiz.singletons.Globals;

public class AssessmentDetailsActivity extends Activity {

    /**
     * The assessment on screen. It stays null when neither key matched or the lookup failed, and
     * updateView then leaves the layout untouched.
     */
    private Assessment mDetails = null;
    /**
     * Set only on the pip-id path. The receiver repeats the lookup with it, and
     * onSaveInstanceState writes it back into the intent.
     */
    private Integer mAssesmentId = null;
    /**
     * Created only when the pip-id lookup misses. The receiver takes a non-null dialog as the sign
     * that this screen started the download.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Null until the first terms broadcast. After that it holds the Term rows still to try, and
     * searchNextTerm removes one per request.
     */
    private List<Object> mTermsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assessment_details);
        Button closeButton = (Button) findViewById(R.id.buttonCancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // sprobuj wyciagnac szczegoly z intenta; jesli ich nie ma w bazie, pobierz je z internetu
        try {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // The two keys are alternatives and the pip id is checked first, so an intent
                // carrying both uses only the pip id.
                if (extras.containsKey("ASSESSMENT_PIP_ID")) {
                    // jesli ASSESSMENT_PIP_ID
                    mDetails = SQLUtils.getAssessmentByAssessmentId(this, extras.getInt("ASSESSMENT_PIP_ID"));
                    mAssesmentId = extras.getInt("ASSESSMENT_PIP_ID");
                    // The key is removed once read, so this intent's lookup and download run only
                    // once; onSaveInstanceState puts it back for a recreated screen.
                    getIntent().removeExtra("ASSESSMENT_PIP_ID");

                    // On a miss the details stay empty until the broadcast chain fills them. The
                    // dialog is cancelable, but cancelling does not clear mProgressDialog, so the
                    // chain still goes on.
                    if (mDetails == null){
                        mProgressDialog = new ProgressDialog(this);
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.setMessage(this.getString(R.string.WAIT));
                        mProgressDialog.show();
                        UpdateActivity up = new UpdateActivity(getApplicationContext());
                        // Terms are refreshed first. The assessments request for a term follows
                        // only after the TERMS broadcast arrives.
                        up.UpdateElem(UpdateActivity.UpdateElements.TERMS, null);
                    }
                } else
                if (extras.containsKey("ASSESSMENT_ID")) {
                    // jesli ASSESSMENT_ID
                    mDetails = (Assessment) Globals.getSQLiteHandler(this, Assessment.class).load(extras.getInt("ASSESSMENT_ID"));

                    if (mDetails != null) {
                        // Attaches the per-term grades, loaded by the assessment's row id, which
                        // updateView lists below the details.
                        mDetails.setListOfGrages(SQLUtils.getAllTermGradesForAssessment(this,mDetails.getId()));
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading extras or loading is only printed. updateView still runs
            // with whatever mDetails holds, possibly null.
            e.printStackTrace();
        }
        updateView(mDetails);
    }

    /**
     * Reads the field mDetails rather than the parameter. Every caller passes mDetails as details,
     * so the two are the same.
     */
    private void updateView(Assessment details) {
        if (mDetails != null) {
            TextView subjectTitle = (TextView) findViewById(R.id.textViewSubjectTitle);
            subjectTitle.setText(mDetails.getSubject());

            TextView textViewTeacher = (TextView) findViewById(R.id.textViewTeacher);
            textViewTeacher.setText(mDetails.getTeacher());

            TextView textViewType = (TextView) findViewById(R.id.textViewType);
            textViewType.setText(mDetails.getForm());

            TextView textViewECTS = (TextView) findViewById(R.id.textViewECTS);
            textViewECTS.setText(mDetails.getECTS());

            TextView textViewPoints = (TextView) findViewById(R.id.textViewPoints);
            textViewPoints.setText(mDetails.getPoints());

            ArrayList<ProfileInfoElement> attrs = new ArrayList<ProfileInfoElement>();

            int i;
            // Adds one label/value pair per term grade, with the term name as the label and the
            // grade as the value. For example, two grades give two rows.
            for (i = 0; i < mDetails.getListOfGrages().size(); i++) {
                attrs.add( new ProfileInfoElement(mDetails.getListOfGrages().get(i).getTermName(), mDetails.getListOfGrages().get(i).getTermGrade()));
            }

            ProfileAttrListAdapter adapter = new ProfileAttrListAdapter(attrs);
            LinearLayout list = (LinearLayout) findViewById(R.id.listOfStudentsTermGrade);

            // Rows are added straight into a LinearLayout, not through a ListView. getView gets no
            // recycled view, so each row is freshly inflated.
            for (i = 0; i < mDetails.getListOfGrages().size(); i++) {
                View vi = adapter.getView(i, null, list);
                list.addView(vi);
            }
            // With no grades, the heading above the grade list is hidden.
            if (attrs.size() <= 0)
                ((TextView) findViewById(R.id.textViewASSESSMENT_DETAILS_ASSESSMENTS)).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A screen recreated from this intent (e.g. on rotation) reads the id again.
        if (mAssesmentId != null)
            getIntent().putExtra("ASSESSMENT_PIP_ID", mAssesmentId);
    }

    /**
     * An ERROR extra is only shown as a toast, and no next step is requested after it. Other
     * broadcasts are routed by the ordinal stored in "UPDATE_ELEMENT".
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.getString("ERROR") != null) {
                    Toast.makeText(AssessmentDetailsActivity.this,
                            bundle.getString("ERROR"), Toast.LENGTH_LONG).show();
                }else
                // Only a screen whose lookup started (it shows the wait dialog) goes on from here.
                if(mProgressDialog != null && bundle.getInt("UPDATE_ELEMENT") == UpdateActivity.UpdateElements.TERMS.ordinal()) {
                    // Terms are read from the database only once. Later TERMS broadcasts reuse the
                    // shrinking list, so a term already tried is not requested again.
                    if (mTermsList == null)
                        mTermsList = Globals.getSQLiteHandler(AssessmentDetailsActivity.this, Term.class).load();
                    searchNextTerm();
                }else
                // Assessments done before this screen's own terms step belong to another update.
                if(mTermsList != null && bundle.getInt("UPDATE_ELEMENT") == UpdateActivity.UpdateElements.ASSESSMENTS.ordinal()) {
                    // After each term's assessments arrive, the id is looked up again. A hit fills
                    // the view and closes the dialog, and a miss moves to the next earlier term.
                    // For example, with terms [A, B, C], C is requested first, then B, then A,
                    // then the not-found toast appears.
                    mDetails = SQLUtils.getAssessmentByAssessmentId(AssessmentDetailsActivity.this, mAssesmentId);
                    if (mDetails != null) {
                        updateView(mDetails);
                        mProgressDialog.dismiss();
                    } else {
                        searchNextTerm();
                    }
                }
            }
        }
    };

    /**
     * Requests the assessments of the last term not tried yet. It is removed afterwards so each
     * term is requested at most once, working toward the front of the list. With no term left
     * (or none stored), the assessment is not found and the wait ends.
     */
    private void searchNextTerm() {
        if (mTermsList.size() > 0) {
            Term semestr = (Term) mTermsList.get(mTermsList.size()-1);
            // sciagnij oceny
            UpdateActivity up = new UpdateActivity(getApplicationContext());
            // The request runs before the term is taken off the list, so the reply's ASSESSMENTS
            // broadcast finds mTermsList already non-null.
            up.UpdateElem(UpdateActivity.UpdateElements.ASSESSMENTS, semestr);
            mTermsList.remove(semestr);
        } else {
            Toast.makeText(AssessmentDetailsActivity.this,
                    AssessmentDetailsActivity.this.getString(R.string.NOTIFICATION_DEPRECATED), Toast.LENGTH_LONG).show();
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens on the "pl.wu.SendUpdateDone" action only while this screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("pl.wu.SendUpdateDone"));
    }

    @Override
    protected void onPause() {
        try {
            // Errors from unregistering are swallowed, so onPause always reaches super.onPause.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        }catch (Exception e){}
        super.onPause();
    }

    /**
     * Used only to build the grade row views that updateView adds to the LinearLayout by hand.
     */
    private class ProfileAttrListAdapter extends ArrayAdapter<ProfileInfoElement> {

        public ProfileAttrListAdapter(List<ProfileInfoElement> items) {
            super(AssessmentDetailsActivity.this, R.layout.term_grade_list_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = convertView;
            if (listItem == null) {
                LayoutInflater inflater = (LayoutInflater) AssessmentDetailsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listItem = inflater.inflate(R.layout.term_grade_list_item, parent, false);
            }

            TextView textAttrName = (TextView) listItem.findViewById(R.id.ProfileAttrName);
            TextView textAttrValue = (TextView) listItem.findViewById(R.id.ProfAttrValue);
            ProfileInfoElement item = getItem(position);

            if (item != null) {
                textAttrName.setText(item.Name);
                // The value is rewritten in place, turning each "<br />" into a newline. For
                // example, "5.0<br />4.0" is shown on two lines.
                item.Value = item.Value.replace("<br />", "\n");
                textAttrValue.setText(item.Value);
            }
            return listItem;
        }
    }

}

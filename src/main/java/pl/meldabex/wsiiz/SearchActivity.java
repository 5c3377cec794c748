/*
 * Provides a search screen that sends the typed text to the backend as either a teacher query or a
 * student query, depending on the radio group, and lists the matches. The keyboard search action
 * and the search button run the same sequence: check for non-empty text, check connectivity, build
 * a one-key JSON argument and store the request id the backend returns. Each callback compares the
 * reply's id and the current mode before refilling mResultList, which the inner adapter reads to
 * draw rows. Tapping a row opens a teacher or student timetable for that row's id. Voice input
 * only fills the text field and does not start a search.
 */
package pl.meldabex.wsiiz;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.entities.SearchItem;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

/**
 * mActivityIndicator is not declared here, so it is inherited from the superclass chain; it is
 * shown when a request is sent and hidden when a reply arrives.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Ties the speech request to its result; onActivityResult ignores results with any other code
     * and only passes them to super.
     */
    private static final int REQUEST_CODE = 1234;

    private ImageButton mVoiceButton;
    private ImageButton mSearchButton;
    private EditText mSearchText;
    private ListView mSearchListView;

    /**
     * Overwritten by every teacher search, so only the newest reply passes the id check in
     * searchTeacherCallback; an older reply that arrives later is dropped.
     */
    private int mSearchRequestId = 0;
    private RadioGroup mRadioGroupType;
    /**
     * True for teacher mode, false for student mode; the radio listener sets it and the callbacks,
     * row taps and adapter all read it.
     */
    private boolean mSearchTeacher = true;
    /**
     * Shared by both callbacks, which clear and refill it, by the radio listener, which clears it,
     * and by the adapter and row-click listener, which index into it.
     */
    private ArrayList<SearchItem> mResultList;
    private ListViewAdapter mListViewAdapter = null;
    private TextView mNoData;

    /**
     * Kept apart from mSearchRequestId so a student reply is matched only against the latest
     * student request.
     */
    private int mSearchStudentRequestId = 0;

    /**
     * Handles a teacher search reply. The reply is shown only if it belongs to the most recent
     * teacher request and teacher mode is still chosen.
     */
    private Backend.Callback searchTeacherCallback = new Backend.Callback() {
        @Override
        public void run(int rid, JSONObject result) {
            // Hidden for every reply, including ones the check below drops.
            mActivityIndicator.setVisibility(View.GONE);
            if (mSearchTeacher && mSearchRequestId == rid) {
                // Cleared before parsing, so a reply without "dydaktycy" or one that fails to
                // parse leaves the list empty; mNoData keeps its previous visibility in those
                // cases.
                mResultList.clear();

                try {
                    // isNull is true both for a missing key and for a JSON null value.
                    if (!result.isNull("dydaktycy")) {
                        JSONArray searchResult = result.getJSONArray("dydaktycy");
                        for (int i = 0; i < searchResult.length(); i++) {
                            // The second argument is true here and false in the student callback.
                            SearchItem si = new SearchItem(searchResult.getJSONObject(i), true);
                            mResultList.add(si);
                        }
                        // The no-data label appears only when the array is present but empty, e.g.
                        // "dydaktycy": [] shows it, while an array of three entries hides it.
                        if (mResultList.size() == 0) {
                            mNoData.setVisibility(View.VISIBLE);
                        } else {
                            mNoData.setVisibility(View.GONE);
                        }
                    } else {
                        // Only the "httperror" status is reported to the user; any other status is
                        // ignored silently.
                        if (!result.isNull("Status") && result.getString("Status").equals("httperror"))
                            Utils.report(SearchActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch (JSONException e) {
                    // Rows parsed before the failure stay in the list, e.g. if element 2 of 5
                    // fails, elements 0 and 1 are still shown.
                    e.printStackTrace();
                }
                // Runs after success and after failure alike, so the ListView always reflects the
                // cleared or refilled list.
                mListViewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Same as searchTeacherCallback, but reads the "studenci" array and checks it against
     * mSearchStudentRequestId and student mode.
     */
    private Backend.Callback searchStudentCallback = new Backend.Callback() {
        @Override
        public void run(int rid, JSONObject result) {
            mActivityIndicator.setVisibility(View.GONE);
            // Replies that arrive after the user switched to teacher mode, or that belong to an
            // older student request, are ignored.
            if (!mSearchTeacher && mSearchStudentRequestId == rid) {
                mResultList.clear();

                try {
                    if (!result.isNull("studenci")) {
                        JSONArray searchResult = result.getJSONArray("studenci");
                        for (int i = 0; i < searchResult.length(); i++) {
                            // false marks the entry as a student, matching the "studenci" array
                            // read here.
                            SearchItem si = new SearchItem(searchResult.getJSONObject(i), false);
                            mResultList.add(si);
                        }
                        if (mResultList.size() == 0) {
                            mNoData.setVisibility(View.VISIBLE);
                        } else {
                            mNoData.setVisibility(View.GONE);
                        }
                    } else {
                        // As in the teacher callback, only "httperror" produces a message.
                        if (!result.isNull("Status") && result.getString("Status").equals("httperror"))
                            Utils.report(SearchActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mListViewAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);
        // Created before the adapter because getCount reads this list as soon as the adapter is
        // attached.
        mResultList = new ArrayList<SearchItem>();
        TextView pageTitle = (TextView) ((ViewGroup) findViewById(R.id.header)).findViewById(R.id.pageTitle);
        pageTitle.setText(getString(R.string.SEARCH_TITLE));
        // Shows the up arrow in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSearchListView = (ListView) findViewById(R.id.searchListView);
        mListViewAdapter = new ListViewAdapter();
        mSearchListView.setAdapter(mListViewAdapter);
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The mode is read at tap time. The radio listener clears the list on every mode
                // change, and replies to the other mode are dropped, so the rows match the current
                // mode.
                if (mSearchTeacher) {
                    Intent intent = new Intent(SearchActivity.this, TeacherTimetableActivity.class);
                    // The clicked position indexes mResultList directly, which is consistent
                    // because getItemId returns the position.
                    intent.putExtra("TEACHER_ID", mResultList.get(position).mId);
                    startActivity(intent);
                    // Passing 0 for both animations switches off the activity transition.
                    overridePendingTransition(0, 0);
                } else {
                    Intent intent = new Intent(SearchActivity.this, StudentTimetableActivity.class);
                    intent.putExtra("STUDENT_ID", mResultList.get(position).mId);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        });

        // Check to see if a recognition activity is present
        mVoiceButton = (ImageButton) findViewById(R.id.voiceButton);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // With no activity to handle the speech intent the button is disabled; the listener below
        // is still set, but a disabled button delivers no clicks.
        if (activities.size() == 0) {
            mVoiceButton.setEnabled(false);
        }
        mVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceRecognitionActivity();
            }
        });

        mSearchText = (EditText) findViewById(R.id.searchText);
        // The cursor follows focus; the search button and radio listener hide it while the field
        // may keep focus.
        mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setSearchEditTextCusrsorVisibility(true);
                } else {
                    setSearchEditTextCusrsorVisibility(false);
                }
            }
        });

        // Tapping an already focused field fires no focus change, so this listener brings back a
        // cursor hidden by the search button or radio change.
        mSearchText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSearchEditTextCusrsorVisibility(true);
            }
        });

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled and consumed; other actions return
                // false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the text is checked, so it closes even when
                    // the field is empty.
                    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

                    // Length is checked without trimming, so text of only spaces still counts as a
                    // query.
                    if (mSearchText.getText().toString().length() > 0) {
                        // When offline no request is sent and the indicator stays hidden; the
                        // message is skipped in cache mode.
                        if (Utils.isOnline(SearchActivity.this)) {
                            mActivityIndicator.setVisibility(View.VISIBLE);

                            if (mSearchTeacher) {
                                JSONObject args = new JSONObject();
                                try {
                                    // The request carries a single key whose name picks the
                                    // teacher search; the student branch uses "szukaj_studenta"
                                    // instead.
                                    args.put("szukaj_dydaktyka", mSearchText.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The returned id is stored so searchTeacherCallback can tell this
                                // reply from older ones.
                                mSearchRequestId = Globals.getBackend().invokerRequest(args,
                                        searchTeacherCallback);
                            } else {
                                JSONObject args = new JSONObject();
                                try {
                                    args.put("szukaj_studenta", mSearchText.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Only the student id changes here, so a teacher request still
                                // pending keeps its own id.
                                mSearchStudentRequestId = Globals.getBackend().invokerRequest(args,
                                        searchStudentCallback);
                            }
                        } else {
                            if (!Preferences.isCacheMode()) {
                                Utils.reportNoInternetConnection(
                                        SearchActivity.this,
                                        getString(R.string.NO_INTERNET_CONNECTION),
                                        getString(R.string.NO_INTERNET_CONNECTION_HELP));
                            }
                        }
                    } else {
                        mSearchText.setError(getString(R.string.SEARCH_ERROR_NO_TEXT));
                    }
                    return true;
                }
                return false;
            }
        });

        // Runs the same search as the keyboard action, except it hides the cursor first and hides
        // the keyboard only when there is text.
        mSearchButton = (ImageButton) findViewById(R.id.searchButton);
        mSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSearchEditTextCusrsorVisibility(false);

                if (mSearchText.getText().toString().length() > 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

                    if (Utils.isOnline(SearchActivity.this)) {
                        mActivityIndicator.setVisibility(View.VISIBLE);
                        if (mSearchTeacher) {
                            JSONObject args = new JSONObject();
                            try {
                                args.put("szukaj_dydaktyka", mSearchText.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mSearchRequestId = Globals.getBackend().invokerRequest(args,
                                    searchTeacherCallback);
                        } else {
                            JSONObject args = new JSONObject();
                            try {
                                args.put("szukaj_studenta", mSearchText.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mSearchStudentRequestId = Globals.getBackend().invokerRequest(args,
                                    searchStudentCallback);
                        }
                    } else {
                        if (!Preferences.isCacheMode()) {
                            Utils.reportNoInternetConnection(
                                    SearchActivity.this,
                                    getString(R.string.NO_INTERNET_CONNECTION),
                                    getString(R.string.NO_INTERNET_CONNECTION_HELP));
                        }
                    }

                } else {
                    mSearchText.setError(getString(R.string.SEARCH_ERROR_NO_TEXT));
                }
            }
        });

        mRadioGroupType = (RadioGroup) findViewById(R.id.searchType);
        mRadioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clearing on every mode change keeps rows of one mode from being tapped and
                // opened as the other mode.
                mResultList.clear();
                mListViewAdapter.notifyDataSetChanged();
                RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
                // The mode is decided by comparing the checked button's label with the teacher
                // string; any other label selects student mode.
                if (checkedRadioButton.getText().toString().equals(getString(R.string.SEARCH_TEACHER))) {
                    mSearchTeacher = true;
                } else {
                    mSearchTeacher = false;
                }
                setSearchEditTextCusrsorVisibility(false);
            }
        });

        mNoData = (TextView) findViewById(R.id.textViewNoData);
    }

    /**
     * Called from the focus, click, search-button and radio listeners to show or hide the cursor
     * without touching focus.
     */
    private void setSearchEditTextCusrsorVisibility(boolean visible) {
        mSearchText.setCursorVisible(visible);
    }

    private void startVoiceRecognitionActivity() {
        // The free-form model and the prompt string are passed to whichever recognizer activity
        // handles the intent.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.SEARCH_VOICE_TITLE));
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Handle the results from the recognition activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled recognition or a different request code leaves the text field unchanged;
        // super is called in every case.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // Put the best match the recognizer returned into the search field
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first match is used; an empty list changes nothing, and no search starts
            // until the user submits.
            if (matches.size() > 0) {
                mSearchText.setText(matches.get(0));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Draws rows from mResultList and reads mSearchTeacher at draw time, so a mode switch changes
     * the row layout on the next refresh.
     */
    private class ListViewAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ListViewAdapter() {

            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return mResultList.size();
        }

        @Override
        public SearchItem getItem(int position) {
            return mResultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because SearchItem supplies no id to the adapter
            // here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchItem searchItem = getItem(position);
            ViewHolder holder;

            // A new row is inflated once and its child views are cached in the tag; recycled rows
            // reuse the cached references instead of looking them up again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.search_result_item, parent, false);
                holder.photo = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                holder.searchFirstLine = (TextView) convertView.findViewById(R.id.searchFirstLine);
                holder.searchSecondLine = (TextView) convertView.findViewById(R.id.searchSecondLine);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows alternate backgrounds, e.g. positions 0 and 2 use the even selector and 1 and 3
            // the odd one.
            if (position % 2 == 0)
                convertView.setBackgroundResource(R.drawable.list_even_selector);
            else
                convertView.setBackgroundResource(R.drawable.list_odd_selector);

            if (mSearchTeacher) {
                // Teacher rows hide the photo, so a recycled student row does not show its old
                // picture.
                holder.photo.setVisibility(View.GONE);
                holder.searchFirstLine.setText(searchItem.mTytul + " " + searchItem.mImie + " "
                        + searchItem.mNazwisko);
                holder.searchSecondLine.setText(searchItem.mEmail);
            } else {
                // The placeholder is set on every bind, replacing whatever picture a recycled row
                // last showed.
                holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.person_holder));
                holder.photo.setVisibility(View.VISIBLE);
                holder.searchFirstLine.setText(searchItem.mImie + " " + searchItem.mNazwisko + " (" +
                        searchItem.mNumerAlbumu + ")");
                holder.searchSecondLine.setText(searchItem.mSemestr + " " +
                        searchItem.mKierunek);

                // A download starts only for a non-null, non-empty photo path, which is appended
                // to Constants.BACKEND_URL to form the address.
                if (searchItem.mPhotoUrl != null && !searchItem.mPhotoUrl.equals("")) {
                    ImageDownloader imageDownloader = new ImageDownloader(Constants.BACKEND_URL + searchItem.mPhotoUrl, holder.photo);
                    imageDownloader.start();
                }
            }
            return convertView;
        }

        /**
         * Holds the three child views of one row so getView can reuse them through the row's tag.
         */
        private class ViewHolder {

            public TextView searchFirstLine;
            public TextView searchSecondLine;
            public ImageView photo;
        }
    }
}

/*
 * A shared base screen that sets up the custom top bar (title, progress indicator, no-connection
 * button), loads the signed-in user's personal data once, and retries the login when the app is
 * running from its offline cache. onCreate inflates the bar and, unless in demo mode or opened to
 * log out or close, requests student or teacher personal data if Globals has none cached. onResume
 * fills the title, calls checkIfWeShouldReLogin and syncs the offline icon with the cache-mode
 * preference. Backend responses arrive through callbacks that act only when their request id
 * matches the id stored last, so stale replies are dropped. The options menu routes logout, close,
 * login and settings items to other screens.
 */
package pl.meldabex.wsiiz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.singletons.ClientSpecificConstants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class BaseActivity extends SherlockFragmentActivity {

    /**
     * Protected so subclasses can show or hide the top-bar spinner while they load data.
     */
    protected ProgressBar mActivityIndicator;
    /**
     * Shown while Preferences reports cache mode; it is hidden again once a re-login succeeds.
     */
    private ImageButton mNoInternetConnectionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent because the action bar adopts it as its custom view on the
        // following lines.
        final View topBarView = getLayoutInflater().inflate(R.layout.top_bar, null);
        getSupportActionBar().setIcon(R.drawable.action_bar_logo);
        getSupportActionBar().setCustomView(topBarView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.top_bar_background_color)));

        mNoInternetConnectionButton = (ImageButton)topBarView.findViewById(R.id.imageButtonNOWiFi);
        // Tapping the offline icon explains cache mode and offers a shortcut to the system
        // wireless settings.
        mNoInternetConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(BaseActivity.this);
                adb.setMessage(getString(R.string.NO_INTERNET_CONNECTION_IN_CACHE_MODE));
                AlertDialog ad = adb.create();
                ad.setCancelable(true);
                ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.BUTTON_CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Dismisses first, then opens the platform wireless settings screen as a separate
                // activity.
                ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.BUTTON_WIFI_CONFIGURATION), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });
                // An exception thrown while showing the dialog is caught and ignored, so the click
                // does not propagate it.
                try {
                    ad.show();
                } catch (Exception e) {
                }
            }
        });

        // Subclasses set this through setBarTitle rather than touching the view directly.
        mBarTitle = (TextView)topBarView.findViewById(R.id.barTitle);
        mActivityIndicator = (ProgressBar)topBarView.findViewById(R.id.activityIndicator);

        if (!Preferences.isDemoMode()) {
            final Bundle extras = getIntent().getExtras();
            // The LOGOUT and CLOSE extras are set by onOptionsItemSelected when the home screen is
            // reopened to sign out or exit, so no profile fetch is started then.
            if (extras == null || (!extras.containsKey("LOGOUT") && !extras.containsKey("CLOSE"))) {
                // Only the exact string "stud" takes the student branch; any other user type
                // fetches teacher data.
                if (Preferences.getUserType().equals("stud")) {
                    if (Globals.getStudentPersonalData() == null)
                        updateStudentPersonalData();
                } else {
                    if (Globals.getTeacherPersonalData() == null)
                        updateTeacherPersonalData();
                }
            }
        }
    }

    /**
     * Public so other code can reflect connectivity changes; GONE removes the button from the
     * bar's layout rather than leaving a gap.
     */
    public void displayNoInternetConnectionIcon(boolean status) {
        if (status)
            mNoInternetConnectionButton.setVisibility(View.VISIBLE);
        else
            mNoInternetConnectionButton.setVisibility(View.GONE);
    }

    /**
     * Runs only when all hold: cache mode is on, the device is online, the Wi-Fi-only restriction
     * (if enabled) is met, and remember-me is set, because the stored login and password are
     * reused.
     */
    private void checkIfWeShouldReLogin() {
        if (!Preferences.isCacheMode() || !Utils.isOnline(this) || (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this)) || !Preferences.getRememberMeStatus())
            return;

        JSONObject args = new JSONObject();
        try {
            args.put("login", Preferences.getLogin());
            args.put("password", Preferences.getPassword());
            args.put("type", Preferences.getUserType());
            args.put("app_id", ClientSpecificConstants.APP_ID);
            // The returned id is kept so the callback can tell whether it still belongs to the
            // latest login attempt.
            mTryToLoginRequestId = Globals.getBackend().login(args, new Backend.Callback() {
                @Override
                public void run(int rid, JSONObject result) {
                    Log.d("dbg1", result.toString());
                    if (rid == mTryToLoginRequestId) { // if I'm still the consumer of this
                        // A non-null "OK" means the server accepted the credentials, so the app
                        // leaves cache mode and hides the offline icon.
                        if (!result.isNull("OK")) {
                            Preferences.setCacheMode(false);
                            mNoInternetConnectionButton.setVisibility(View.GONE);
                            Toast.makeText(BaseActivity.this, getString(R.string.ONLINE_STATUS), Toast.LENGTH_LONG).show();
                        }

                        // When the reply carries "choose_przyn", a follow-up request sends the
                        // stored field-of-study id; overwriting mTryToLoginRequestId makes only
                        // that follow-up's reply count.
                        if (!result.isNull("choose_przyn")) {
                            final JSONObject args = new JSONObject();
                            try {
                                args.put("choose_przyn", Preferences.getFieldOfStudyId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mTryToLoginRequestId = Globals.getBackend().invokerRequest(args, new Backend.Callback() {
                                @Override
                                public void run(int rid, JSONObject result) {
                                    Log.d("dbg2", result.toString());
                                    // Same success handling as the login reply, gated on the
                                    // follow-up request id.
                                    if ((mTryToLoginRequestId == rid) && !result.isNull("OK")) { // if I'm still the consumer of this
                                        Preferences.setCacheMode(false);
                                        mNoInternetConnectionButton.setVisibility(View.GONE);
                                        Toast.makeText(BaseActivity.this, getString(R.string.ONLINE_STATUS), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shared by the login callback and its follow-up; each new request replaces it, so older
     * replies fail the id check.
     */
    private int mTryToLoginRequestId;


    @Override
    protected void onResume() {
        super.onResume();

        if (Preferences.isDemoMode())
            setBarTitle(getString(R.string.university_name));
        else {
            // The title shows name, surname and album number for students, or the teacher's own
            // bar text; it stays unchanged if the data has not arrived yet.
            if (Preferences.getUserType().equals("stud")) {
                if (Globals.getStudentPersonalData() != null)
                    setBarTitle(Globals.getStudentPersonalData().getName() + " " + Globals.getStudentPersonalData().getSurname() + ", " + Globals.getStudentPersonalData().getAlbumNumber());
            } else {
                if (Globals.getTeacherPersonalData() != null) {
                    setBarTitle(Globals.getTeacherPersonalData().getTitleBarText());
                }
            }
        }

        // The re-login callback can hide the offline icon on its own when its request succeeds.
        checkIfWeShouldReLogin();

        // The icon state is read from the cache flag as it stands at this point in onResume.
        if (Preferences.isCacheMode())
            mNoInternetConnectionButton.setVisibility(View.VISIBLE);
        else
            mNoInternetConnectionButton.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        // The "prac" comparison ignores case; non-teachers get the demo menu or the regular menu
        // depending on demo mode.
        if (Preferences.getUserType().equalsIgnoreCase("prac"))
            inflater.inflate(R.menu.teacher_main_menu, menu);
        else
            if (Preferences.isDemoMode())
                inflater.inflate(R.menu.main_menu_demo, menu);
            else
                inflater.inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // No break here: after logging out, control falls into the close case so both share
            // the navigation, and the extra becomes LOGOUT because the item id is not
            // menu_item_close.
            case R.id.menu_item_logout:
                Preferences.logout(this);
            case R.id.menu_item_close: {
                // Teachers ("prac", any case) return to TeacherMainActivity; everyone else returns
                // to MainActivity.
                final Intent intent = new Intent(this, Preferences.getUserType().equalsIgnoreCase("prac") ? TeacherMainActivity.class : MainActivity.class);
                intent.putExtra(item.getItemId() == R.id.menu_item_close ? "CLOSE" : "LOGOUT", true);
                // If the user's home screen is already in the back stack, the activities above it are
                // finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                // Passing 0 for both animations makes the switch to the home screen happen without
                // a transition.
                overridePendingTransition(0, 0);
                break;
            }
            // Always targets MainActivity with LOGOUT set, after clearing the stored session
            // through Preferences.logout.
            case R.id.menu_item_login: {
                Preferences.logout(this);
                final Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("LOGOUT", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.menu_item_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                itemHandled = super.onOptionsItemSelected(item);
                break;
        }

        return itemHandled;
    }


    /**
     * One id serves both the student and teacher requests; the two callbacks compare against it so
     * only the most recent profile request updates the title.
     */
    private int mProfileRequestId;

    private TextView mBarTitle;

    public void setBarTitle(String title) {
        mBarTitle.setText(title);
    }


    /**
     * Sends a request flagged with get_dane_personalne_stud; studentProfileCallback handles the
     * reply.
     */
    private void updateStudentPersonalData() {
        final JSONObject args = new JSONObject();
        try {
            args.put("get_dane_personalne_stud", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mProfileRequestId = Globals.getBackend().invokerRequest(args, studentProfileCallback);
    }

    private Backend.Callback studentProfileCallback = new Backend.Callback() {
        @Override
        public void run(int rid, JSONObject result) {
            // Replies from superseded requests are ignored.
            if (mProfileRequestId == rid) {
                try {
                    // An "httperror" status reports the server as unreachable and returns without
                    // touching the title; a JSONException here is only logged and processing
                    // continues.
                    if (!result.isNull("Status") && result.getString("Status").equals("httperror")) {
                        Utils.report(BaseActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Stays empty when the reply lacks the data key or parsing fails, so the title is
                // cleared in those cases.
                String title = "";
                if (!result.isNull("dane_personalne_stud")) {
                    try {
                        // The personal data is stored under its key first, and the next line reads
                        // the name, surname and album number back through Globals.
                        Preferences.setJSONDatabaseKey("dane_personalne_stud", result.getJSONObject("dane_personalne_stud"));
                        title = Globals.getStudentPersonalData().getName() + " " + Globals.getStudentPersonalData().getSurname() + ", " + Globals.getStudentPersonalData().getAlbumNumber();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                setBarTitle(title);
            }
        }
    };

    /**
     * Teacher counterpart of updateStudentPersonalData, using the get_dane_personalne_prac flag.
     */
    private void updateTeacherPersonalData() {
        final JSONObject args = new JSONObject();
        try {
            args.put("get_dane_personalne_prac", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mProfileRequestId = Globals.getBackend().invokerRequest(args, teacherProfileCallback);
    }


    /**
     * Mirrors studentProfileCallback, including the id check, the httperror report and the
     * empty-title fallback.
     */
    private Backend.Callback teacherProfileCallback = new Backend.Callback() {
        @Override
        public void run(int rid, JSONObject result) {
            if (mProfileRequestId == rid) {
                try {
                    if (!result.isNull("Status") && result.getString("Status").equals("httperror")) {
                        Utils.report(BaseActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String title = "";
                if (!result.isNull("dane_personalne_prac")) {
                    try {
                        // Stores the teacher data first so the title text can then be read from
                        // Globals.
                        Preferences.setJSONDatabaseKey("dane_personalne_prac", result.getJSONObject("dane_personalne_prac"));
                        title = Globals.getTeacherPersonalData().getTitleBarText();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs even when the data key is missing, which leaves an empty title.
                setBarTitle(title);
            }
        }
    };
}

/*
 * Shows one news item's title, author, date and HTML body, and lets the user hide that item on the
 * server. The item comes from one of two intent extras. "NEWS_PK_ID" is loaded from the local
 * database at once. "NEWS_PIP_ID" starts a news update, and the screen fills itself when the local
 * broadcast "pl.wu.SendUpdateDone" reports the NEWS element done. That receiver is registered only
 * between onResume and onPause. The hide button sends a backend request, and hideCallback, after
 * matching the request id, deletes the local row and finishes with result code 1 and the row id in
 * "N_ID".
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
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.News;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Utils;

public class NewsDetailsActivity extends Activity {

  /**
   * Created and shown only on the "NEWS_PIP_ID" path, and the receiver dismisses it only when
   * mNEWS_PIP_ID is set, so the two are always set together.
   */
  private ProgressDialog mProgressDialog;

  private News mNews = null;
  private WebView mWebView = null;
  /**
   * Id returned by the backend for the latest hide request; hideCallback ignores any result whose
   * id differs from it.
   */
  private int mHideRequestId = 0;

  private TextView mNewsTitle = null;
  private TextView mAuthorName = null;
  private TextView mNewsDate = null;

  /**
   * Non-null only when the screen was opened with "NEWS_PIP_ID"; it tells the receiver to wait for
   * the news update and then look the item up by this id.
   */
  private Integer mNEWS_PIP_ID = null;

  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        // An "ERROR" string in the broadcast takes precedence and is only shown as a toast;
        // otherwise only an update of the NEWS element is acted on.
        if (bundle.getString("ERROR") != null) {
          Toast.makeText(NewsDetailsActivity.this, bundle.getString("ERROR"), Toast.LENGTH_LONG).show();
        } else if (bundle.getInt("UPDATE_ELEMENT") == UpdateActivity.UpdateElements.NEWS
              .ordinal()) {
          if (mNEWS_PIP_ID != null) {
            mProgressDialog.dismiss();

            // Read again from the database after the update; a null result means the item is not
            // stored, which is reported as a deprecated notification.
            mNews = SQLUtils.getNewsById(NewsDetailsActivity.this, mNEWS_PIP_ID);
            if (mNews != null) {
              mNewsTitle.setText(mNews.getTitle());
              mAuthorName.setText(mNews.getAuthor());
              mNewsDate.setText(mNews.getCreateDate());

              // The asset base URL lets relative references in the HTML resolve to files bundled
              // with the app, and "about:blank" is used as the history URL.
              mWebView.loadDataWithBaseURL("file:///android_asset/", mNews.getHTMLContent(),
                  "text/html", "utf-8", "about:blank");
            } else {
              Toast.makeText(NewsDetailsActivity.this,
                    getString(R.string.NOTIFICATION_DEPRECATED),
                    Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.news_details);

    Button closeButton = (Button) findViewById(R.id.buttonCancel);
    closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    Button buttonHide = (Button) findViewById(R.id.buttonHide);
    buttonHide.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (mNews != null) {
          JSONObject args = new JSONObject();
          try {
            // The server takes the news id as an integer under "ukryj_ogloszenie", while getNewsId
            // returns a string, hence the parse.
            args.put("ukryj_ogloszenie", Integer.parseInt(mNews.getNewsId()));
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The id is kept so that hideCallback can tell this request's result from others.
          mHideRequestId = Globals.getBackend().invokerRequest(args, hideCallback);
        }
      }
    });

    mWebView = (WebView) findViewById(R.id.detailsWebView);
    mNewsTitle = (TextView) findViewById(R.id.newsTitle);
    mAuthorName = (TextView) findViewById(R.id.authorName);
    mNewsDate = (TextView) findViewById(R.id.newsDate);

    try {
      Bundle extras = getIntent().getExtras();
      if ((extras != null) && extras.containsKey("NEWS_PIP_ID")) {
        mNEWS_PIP_ID = extras.getInt("NEWS_PIP_ID");
        // Removing the extra means later reads of this intent no longer see it.
        getIntent().removeExtra("NEWS_PIP_ID");

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(getString(R.string.WAIT));
        mProgressDialog.show();

        // The update's completion arrives as a broadcast to mMessageReceiver, which is registered
        // in onResume, after onCreate has returned.
        UpdateActivity up = new UpdateActivity(getApplicationContext());
        up.UpdateElem(UpdateActivity.UpdateElements.NEWS, null);
      } else if ((extras != null) && extras.containsKey("NEWS_PK_ID")) {
        // Loads the row synchronously by its local primary key, the value NewsListActivity passes.
        mNews = (News) Globals.getSQLiteHandler(NewsDetailsActivity.this, News.class)
            .load(extras.getInt("NEWS_PK_ID"));
        getIntent().removeExtra("NEWS_PK_ID");

        mNewsTitle.setText(mNews.getTitle());
        mAuthorName.setText(mNews.getAuthor());
        mNewsDate.setText(mNews.getCreateDate());

        mWebView.loadDataWithBaseURL("file:///android_asset/", mNews.getHTMLContent(), "text/html",
            "utf-8", "about:blank");
      }
    } catch (Exception e) {
      // Any failure on either path is only printed, and the screen keeps whatever fields were
      // already set.
      e.printStackTrace();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Broadcasts are handled only while the screen is in the foreground, so an update that
    // finishes while paused is not seen here.
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        new IntentFilter("pl.wu.SendUpdateDone"));
  }

  @Override
  protected void onPause() {
    try {
      // Exceptions from unregistering are swallowed so that super.onPause is still reached.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    } catch (Exception exc) {
    }

    super.onPause();
  }

  private Backend.Callback hideCallback = new Backend.Callback() {
    public void run(final int rid, final JSONObject result) {
      // Results for other request ids are ignored.
      if (mHideRequestId == rid) {
        try {
          // An "httperror" status reports that the server is not responding and stops. A
          // JSONException here is only printed, and the "OK" check below still runs.
          if (!result.isNull("Status") && result.getString("Status").equals("httperror")) {
            Utils.report(NewsDetailsActivity.this,
                getString(R.string.SERVER_NOT_RESPONDING));
            return;
          }
        } catch (JSONException e1) {
          e1.printStackTrace();
        }
        // A non-null "OK" member counts as success; anything else shows the hide error toast.
        if (!result.isNull("OK")) {
          Globals.getSQLiteHandler(NewsDetailsActivity.this, News.class).delete(mNews.getId());
          Toast.makeText(NewsDetailsActivity.this,
              getString(R.string.NEWS_HIDE_SUCCESS), Toast.LENGTH_LONG).show();

          Intent intent = new Intent();
          intent.putExtra("N_ID", mNews.getId());
          // Result code 1 is what NewsListActivity.onActivityResult checks before removing the row
          // whose local id is in "N_ID".
          NewsDetailsActivity.this.setResult(1, intent);
          NewsDetailsActivity.this.finish();
          // Passing 0 for both animations, called right after finish, turns off the closing
          // transition.
          NewsDetailsActivity.this.overridePendingTransition(0, 0);

        } else {
          Toast.makeText(NewsDetailsActivity.this,
              getString(R.string.NEWS_HIDE_ERROR), Toast.LENGTH_LONG).show();
        }
      }
    }
  };

}

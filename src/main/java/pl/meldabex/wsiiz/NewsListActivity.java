/*
 * Lists the news stored in the local database and keeps it in step with the server. On every
 * resume it reloads all rows and shows them. When auto-update is on, the connection rules allow it
 * and cache mode is off, it also requests the full list from the backend. newsCallback clears the
 * table, saves the received items and reloads the list. Tapping a row opens NewsDetailsActivity
 * with the row's primary key, and a result code 1 from there removes the hidden item from the list
 * without a reload. mNewsList is the data the adapter reads, so each change to it is followed by
 * updateNews to refresh the view.
 */
package pl.meldabex.wsiiz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.data.SQLUtils;
import pl.meldabex.wsiiz.data.entities.News;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class NewsListActivity extends BaseActivity {

  /**
   * Reassigned by reloadNews and newsCallback; the adapter reads this field on every call, so the
   * new list is used after notifyDataSetChanged.
   */
  private List<News> mNewsList;
  private ListView mNewsListView;
  private TextView mNoData;

  /**
   * Id of the latest news request; newsCallback acts only on a result with this id.
   */
  private int mNewsRequestId = 0;

  private ListViewAdapter mListViewAdapter = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.news_list);

    ViewGroup titleViewGroup = (ViewGroup) findViewById(R.id.header);
    TextView textViewTitle = (TextView) titleViewGroup.findViewById(R.id.pageTitle);
    textViewTitle.setText(getString(R.string.NEWS_TITLE));

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mNewsList = new ArrayList<News>();
    mNoData = (TextView) findViewById(R.id.textViewNoData);
    mNewsListView = (ListView) findViewById(R.id.newsListView);

    mListViewAdapter = new ListViewAdapter();
    mNewsListView.setAdapter(mListViewAdapter);

    mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(NewsListActivity.this, NewsDetailsActivity.class);
        // Passes the local primary key, not the server news id, which the details screen loads
        // directly.
        intent.putExtra("NEWS_PK_ID", mNewsList.get(position).getId());
        // Request code 0 is not checked in onActivityResult, which looks only at the result code.
        startActivityForResult(intent, 0);
        overridePendingTransition(0, 0);
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Also runs after returning from the details screen, so the list is read again from the
    // database each time.
    reloadNews();
  }

  private void reloadNews() {
    mNewsList = SQLUtils.getAllNews(this);

    if (mNewsList.size() > 0) {
      updateNews();
    } else if ((!Preferences.getUpdateNewsStatus()) && (!Preferences.isAutoupdateOn())) {
      Utils.report(this, getString(R.string.NO_DATA_TITLE),
          getString(R.string.NO_DATA_MESSAGE));
    }

    // Three cases follow: Wi-Fi-only updates without Wi-Fi, no connection at all, or online. In
    // cache mode nothing is reported or requested in any of them.
    if (Preferences.isAutoupdateOn()) {
      if ((Preferences.getWiFiREstrictions() == true) && (!Utils.isWiFiEnabled(this))) {
        if (!Preferences.isCacheMode()) {
          Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
              getString(R.string.AUTOUPDATE_WIFI_HELP));
        }
      } else if (!Utils.isOnline(this)) {
        if (!Preferences.isCacheMode()) {
          Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
              getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
        }
      } else {
        if (!Preferences.isCacheMode()) {
          try {
            JSONObject args = new JSONObject();
            args.put("get_ogloszenia", false);

            mNewsRequestId = Globals.getBackend().invokerRequest(args, newsCallback);
            // Shown here and hidden by newsCallback when any backend result arrives.
            mActivityIndicator.setVisibility(View.VISIBLE);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Shows the no-data label when the list is empty and hides it otherwise, then tells the adapter
   * to redraw.
   */
  private void updateNews() {
    if (mNewsList.size() > 0) {
      mNoData.setVisibility(View.GONE);
      mListViewAdapter.notifyDataSetChanged();
    } else {
      mNoData.setVisibility(View.VISIBLE);
      mNewsList.clear();
      mListViewAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // result code 1 means the details screen hid the news item
    if (resultCode == 1) {
      // A missing extra gives 0, which the check below skips. If no row matches, news stays null
      // and remove(null) changes nothing unless the list holds a null entry.
      int newsId = data.getIntExtra("N_ID", 0);
      News news = null;
      if (newsId > 0) {
        for (News n : mNewsList) {
          if (n.getId() == newsId) {
            news = n;
            break;
          }
        }
      }

      mNewsList.remove(news);
      // Calling updateNews here shows the no-data label if the hidden item was the last one.
      updateNews();
    }
  }

  private class ListViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    public ListViewAdapter() {
      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      return mNewsList.size();
    }

    @Override
    public News getItem(int position) {
      return mNewsList.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the row id.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      News news = getItem(position);

      // Inflation and view lookups happen only for a new row view; recycled views carry their
      // ViewHolder in the tag.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.news_list_item, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.newsTitle = (TextView) convertView.findViewById(R.id.informationsTitle);
        holder.authorName = (TextView) convertView.findViewById(R.id.authorName);
        holder.newsDate = (TextView) convertView.findViewById(R.id.newsDate);

        convertView.setTag(holder);
      }

      ViewHolder holder = (ViewHolder) convertView.getTag();

      holder.newsTitle.setText(news.getTitle());
      holder.authorName.setText(news.getAuthor());
      holder.newsDate.setText(news.getCreateDate());

      // Rows alternate by position parity, so row 0 gets the even selector and row 1 the odd one.
      // It is set on every bind because a recycled view may still carry the other background.
      if ((position % 2) == 0) {
        convertView.setBackgroundResource(R.drawable.list_even_selector);
      } else {
        convertView.setBackgroundResource(R.drawable.list_odd_selector);
      }

      return convertView;
    }

    private class ViewHolder {
      TextView newsTitle;
      TextView authorName;
      TextView newsDate;
    }
  }

  private Backend.Callback newsCallback = new Backend.Callback() {
    public void run(final int rid, final JSONObject result) {
      // Hidden for every result, including results whose id does not match the current request.
      mActivityIndicator.setVisibility(View.GONE);
      if (mNewsRequestId == rid) {
        try {
          if (!result.isNull("Status") && result.getString("Status").equals("httperror")) {
            Utils.report(NewsListActivity.this,
                getString(R.string.SERVER_NOT_RESPONDING));
            return;
          }
        } catch (JSONException e1) {
          e1.printStackTrace();
        }
        if (!result.isNull("ogloszenia")) {
          try {
            // Called with no selection before the loop, so the table is rebuilt from the received
            // "ogloszenia" array.
            Globals.getSQLiteHandler(NewsListActivity.this, News.class).delete(null, null);

            JSONArray arr = result.getJSONArray("ogloszenia");
            for (int i = 0; i < arr.length(); i++) {
              JSONObject jNews = arr.getJSONObject(i);

              News newsToSave = new News(jNews);

              // When a stored row with the same server news id is found, the received values are
              // copied onto it and that object is saved, so the existing record is updated rather
              // than duplicated.
              News localNews = SQLUtils.getNews(NewsListActivity.this, newsToSave.getNewsId());
              if (localNews != null) {
                localNews.copyFrom(newsToSave);
                newsToSave = localNews;
              }

              Globals.getSQLiteHandler(NewsListActivity.this, News.class).save(newsToSave);
            }

            // Recording a successful update keeps reloadNews from showing the no-data message
            // later.
            Preferences.setUpdateNewsStatus(true);
            mNewsList = SQLUtils.getAllNews(NewsListActivity.this);

            updateNews();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }
  };

}

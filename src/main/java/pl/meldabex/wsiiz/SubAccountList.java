/*
 * Lists the sub-accounts passed in the ACCOUNTS_LIST intent extra, showing each account's name and
 * number in a ListView. An inner BaseAdapter reads the activity's mAccountList directly, so
 * replacing that field and calling notifyDataSetChanged is how the list is refreshed.
 * Long-pressing a row opens a yes/no dialog. Choosing yes copies that row's account number to the
 * system clipboard, using the API that matches the device's SDK level.
 */
package pl.meldabex.wsiiz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wsiiz.model.AccountN;

public class SubAccountList extends BaseActivity {
	private ListView mAccountListView;
	/**
	 * Shared with the adapter, which reads it for count, items and views. It must be non-null
	 * before the adapter is attached, because getCount calls size() on it.
	 */
	private List<AccountN> mAccountList;
	private ListViewAdapter mListViewAdapter = null;
	private Typeface mRobotoFont;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_account_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ArrayList<AccountN> listSubAccounts = (ArrayList<AccountN>) getIntent().getSerializableExtra("ACCOUNTS_LIST");

		// Starts as an empty list, so the adapter shows nothing when the extra is missing or
		// empty.
		mAccountList = new ArrayList<AccountN>();

		mRobotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		mAccountListView = (ListView) findViewById(R.id.subAccountListView);
		mListViewAdapter = new ListViewAdapter();
        mAccountListView.setAdapter(mListViewAdapter);

		// This listener is on the ListView as a whole. Copying for an individual row is handled by
		// the long-click listener that getView attaches to each row.
		mAccountListView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ShowCopyAlert(view);
                return false;
            }
        });

		updateAccounts(listSubAccounts);
	}
	
	private void updateAccounts(List<AccountN> accountList) {
		// The list field is replaced only when the input has items. For null or empty input the
		// existing list is kept, and the adapter is still notified in both branches.
		if (accountList != null && accountList.size() > 0) {
			mAccountList = accountList;
			mListViewAdapter.notifyDataSetChanged();
		} else {
			mListViewAdapter.notifyDataSetChanged();
		}

        // Scrolls back to the first row after each update.
        mAccountListView.setSelection(0);
	}


	/**
	 * The view must be a row that contains an R.id.accountNumber TextView. If it does not, the
	 * lookup returns null and an empty string is copied.
	 */
	public void ShowCopyAlert(final View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ACCOUNT_COPY).setPositiveButton(R.string.BUTTON_YES,
                new AlertDialog.OnClickListener() {
                    @SuppressLint("NewApi")
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                        String accountNumber = "";

                        TextView tv = (TextView)view.findViewById(R.id.accountNumber);

                        if (tv != null)
                            accountNumber = (String)tv.getText();

                        // Below Honeycomb only the older android.text.ClipboardManager exists.
                        // From Honeycomb on, the text is wrapped in a plain-text ClipData. The
                        // SuppressLint above covers this second branch, which uses newer APIs.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {

                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                                    getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(accountNumber);


                        } else {

                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                    getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", accountNumber);
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                }).setNegativeButton(R.string.BUTTON_NO,
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }


	private class ListViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListViewAdapter() {

			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			// Reads the shared list on every call, so the count reflects whichever list
			// updateAccounts last assigned.
			return mAccountList.size();
		}

		@Override
		public AccountN getItem(int position) {
			return mAccountList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the row position as the id, because the accounts carry no id of their own here.
			return position;
		}

		/**
		 * Caches the two text views on each row's tag, so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView AccountNumber;
			TextView AccountName;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final AccountN account = getItem(position);
            ViewHolder holder;
            // Listeners are attached only when a new row is inflated. Recycled rows keep theirs,
            // and only their text and background are rebound below.
            if (convertView == null)

            {
                convertView = mInflater.inflate(R.layout.account_list_item, parent, false);
                holder = new ViewHolder();
                holder.AccountNumber = (TextView) convertView.findViewById(R.id.accountNumber);
                holder.AccountName = (TextView) convertView.findViewById(R.id.accountName);

                convertView.setTag(holder);


                convertView.setLongClickable(true);

                convertView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        ShowCopyAlert(v);
                        // Returning false leaves the long press unconsumed, so other handlers may
                        // still receive it.
                        return false;
                    }

                });

                convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    }
                });
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }


            holder.AccountName.setText(account.AccountName);
            holder.AccountNumber.setText(account.AccountNumber);

            // Alternates row backgrounds: position 0 gets the even selector, position 1 the odd
            // one, and so on. The background is set on every bind because recycled rows may come
            // from the other parity.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.list_even_selector);
            } else {
                convertView.setBackgroundResource(R.drawable.list_odd_selector);
            }

            return convertView;
        }


	}


}

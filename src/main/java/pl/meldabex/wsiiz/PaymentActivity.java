/*
 * Shows the signed-in student's financial data: bank name, account number, optional sub-accounts
 * and four balance figures. In onResume, when nothing is loaded and auto-update is on, it checks
 * Wi-Fi rules, connectivity and cache mode, then may send a backend request. It always reads the
 * stored payments through Globals.getPayments() and draws them with refreshUI. paymentsCallback
 * keeps only the reply to the latest request, stores its "dane_finansowe" object and redraws.
 * mPayments is the state they share, and it survives recreation as a JSON string in the
 * instance-state bundle.
 */
package pl.meldabex.wsiiz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.backend.Backend;
import pl.meldabex.wsiiz.model.AccountN;
import pl.meldabex.wsiiz.singletons.ClientSpecificConstants;
import pl.meldabex.wsiiz.singletons.Globals;
import pl.meldabex.wsiiz.singletons.Preferences;
import pl.meldabex.wsiiz.singletons.Utils;

public class PaymentActivity extends BaseActivity {
	private TextView mTextViewBankName;
	private TextView mTextViewAccountNumber;
	private TextView mTextViewBalance;
	private TextView mTextViewTotalBalance;
	private TextView mTextViewTotalBalancePlusInterest;
	private TextView mTextViewUnsettledPayments;
	private TextView mTextViewSubAccountNumber;
	private LinearLayout overallBalanceLayout;
	private LinearLayout overallBalanceWithIntLayout;
	/**
	 * Sub-account list built by the latest refreshUI. It is null until data with "numer_subkonta"
	 * has been shown, and it is what the sub-account button passes to SubAccountList.
	 */
	private ArrayList<AccountN> mAccountList;
	
	/**
	 * Id of the latest backend request. paymentsCallback compares it against the reply id, so a
	 * reply to an earlier request is ignored.
	 */
	private int mPaymentRequestId = 0;
	/**
	 * Payments JSON currently shown. While it is null, onResume may start a backend request.
	 */
	private JSONObject mPayments = null;
	Button subAccountButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment);
		
		TextView title = (TextView)((ViewGroup)findViewById(
				R.id.header)).findViewById(R.id.pageTitle);
		title.setText(getString(R.string.PYMENT_TITLE));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTextViewBankName = (TextView) findViewById(R.id.textViewBankName);
		mTextViewAccountNumber = (TextView) findViewById(R.id.textViewAccountNumber);
		mTextViewBalance = (TextView) findViewById(R.id.textViewBalance);
		mTextViewTotalBalance = (TextView) findViewById(R.id.textViewTotalBalance);
		mTextViewTotalBalancePlusInterest = (TextView) findViewById(R.id.textViewTotalBalancePlusInterest);
		mTextViewUnsettledPayments = (TextView) findViewById(R.id.textViewUnsettledPayments);
		
		overallBalanceLayout= (LinearLayout) findViewById(R.id.OverallBalanceLayout);
		overallBalanceWithIntLayout= (LinearLayout) findViewById(R.id.OverallBalanceWithIntLayout);
		// With hideBalance set, both total-balance rows are hidden, but refreshUI still fills
		// their text views.
		if(ClientSpecificConstants.hideBalance){
			overallBalanceLayout.setVisibility(View.GONE);
			overallBalanceWithIntLayout.setVisibility(View.GONE);
		}
		
		mTextViewAccountNumber.setLongClickable(true);
		mTextViewAccountNumber.setOnLongClickListener(new View.OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {
	        	ShowCopyAlert(v);
	            // Returning false leaves the long press unconsumed, so other long-click handling
	            // still runs after the dialog opens.
	            return false;
	        }
		});
		
		
		subAccountButton  = (Button)findViewById(R.id.subButtonPayments);
		// Stays hidden until refreshUI finds a "numer_subkonta" value.
		subAccountButton.setVisibility(View.GONE);
		subAccountButton.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PaymentActivity.this, SubAccountList.class);
				i.putExtra("ACCOUNTS_LIST", mAccountList);
				startActivity(i);
				overridePendingTransition(0, 0);
			}
		});
		
		// The font is loaded from the app's assets folder, so startup fails if "fonts/pip.ttf" is
		// not bundled there.
		Typeface mPipFont = Typeface.createFromAsset(getAssets(),"fonts/pip.ttf");
		subAccountButton.setTypeface(mPipFont);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	@Override
	public void onResume() {
		super.onResume();
		// A new download is considered only while nothing is held yet. Data restored from the
		// instance state therefore skips the request.
		if (mPayments == null && Preferences.isAutoupdateOn()) {
			// The Wi-Fi restriction is checked first, so a user limited to Wi-Fi gets the Wi-Fi
			// help text even when mobile data is online.
			if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this)) {
				// In cache mode no dialog is shown; the stored data is read below.
				if (Preferences.isCacheMode()) {
					// tryb "Korzytaj z danych cache i nie pytaj o uruchamianie Wi-Fi"
				} else {
					Utils.reportNoInternetConnection(
							this, 
							getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
							getString(R.string.AUTOUPDATE_WIFI_HELP));
				}
			} else if (!Utils.isOnline(this)) {
				if (Preferences.isCacheMode()) {
					// tryb "Korzytaj z danych cache i nie pytaj o uruchamianie Wi-Fi"
				} else {
					Utils.reportNoInternetConnection(
							this, 
							getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
							getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
				}
			} else {
				// pobierz dane
				try {
					// In cache mode no request is sent even when online, so only the stored data
					// is shown.
					if (!Preferences.isCacheMode()) {
						final JSONObject args = new JSONObject();
						args.put("get_dane_finansowe", true);
						mPaymentRequestId = Globals.getBackend().invokerRequest(args, paymentsCallback);
						// The indicator is hidden again in paymentsCallback, and only when the
						// reply id matches.
						mActivityIndicator.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// This runs whether or not a request was sent, and it replaces any value restored by
		// onRestoreInstanceState. The screen therefore shows stored data at once, and the callback
		// redraws later.
		mPayments = Globals.getPayments();
		// The "no data" notice is given only with auto-update off. With auto-update on, an empty
		// screen waits for the callback.
		if (mPayments == null && !Preferences.isAutoupdateOn())
			Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));

		if (mPayments != null)
			refreshUI();
	}
	
	private static final String PAYMENTS = "PAYMENTS";
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
			// mPayments may be null here. The toString call then throws, the catch swallows it,
			// and nothing is saved.
			savedInstanceState.putString(PAYMENTS, mPayments.toString());
		} catch (Exception e) {
			// brak mPayments w stanie onSaveInstanceState
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate and before onResume. A missing key or bad JSON leaves mPayments as
		// it was.
		final String paymentsString = savedInstanceState.getString(PAYMENTS);
		if (paymentsString != null) {
			try {
				mPayments = new JSONObject(paymentsString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private Backend.Callback paymentsCallback = new Backend.Callback() {
		public void run(final int rid, final JSONObject object) {
			// Replies whose id differs from the latest request are dropped entirely, including the
			// indicator update.
			if (mPaymentRequestId == rid) {
				mActivityIndicator.setVisibility(View.GONE);
				try {
					// jesli jakis blad, wyswietlamy komunikat
					if (!object.isNull("Status") && object.getString("Status").equals("httperror")) {
						Utils.report(PaymentActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
					}
					
					// Each "<br>" becomes the two characters backslash and n, which the JSON
					// parser reads as a newline escape. Html.fromHtml then decodes entities and
					// strips tags across the whole JSON text before it is parsed.
					String htmlString = Html.fromHtml(object.toString().replace("<br>", "\\n")).toString();
					JSONObject paymentsObject = new JSONObject(htmlString);
					// Saves only the "dane_finansowe" part. If it is missing, such as after an
					// "httperror" reply, the JSONException skips the save, and mPayments keeps its
					// old value.
					Preferences.setJSONDatabaseKey("dane_finansowe", paymentsObject.getJSONObject("dane_finansowe"));
					// Rereads through Globals rather than using paymentsObject directly, so the
					// screen shows the same source onResume reads.
					mPayments = Globals.getPayments();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Called even after a parse failure. It redraws from whatever mPayments holds, or
				// gives the "no data" notice when it is null and auto-update is off.
				refreshUI();
			}
		}
	};
	
	/**
	 * Fills each view only when its JSON key is present and not null, so an absent key leaves the
	 * earlier text on screen. A JSONException stops the remaining fields from being filled.
	 */
	private void refreshUI() {
		if (mPayments != null) {
			try {
				if (!mPayments.isNull("nazwa_banku")) {
					mTextViewBankName.setText(mPayments.getString("nazwa_banku"));
				}
				if (!mPayments.isNull("numer_subkonta")) {
					 ArrayList<AccountN> accountList = new ArrayList<AccountN>();
					 String accounts = mPayments.getString("numer_subkonta");
					 // Sub-accounts come as one string, one entry per platform line separator,
					 // each shaped "number, name". For example "111, Fees" gives AccountNumber
					 // "111" and AccountName "Fees".
					 String[] accountsSplitted= accounts.split(System.getProperty("line.separator"));
					 for (int i = 0; i < accountsSplitted.length; i++) {
						 String[] accountNrName = accountsSplitted[i].split(", ");
						 AccountN account = new AccountN();
						 // An entry that does not split into exactly two parts still adds an
						 // AccountN, with both fields left unset.
						 if(accountNrName.length == 2){
						  account.AccountName = accountNrName[1];
						  account.AccountNumber = accountNrName[0];
						 }
						 accountList.add(account);
					 }
					 mAccountList = accountList;
					 subAccountButton.setVisibility(View.VISIBLE);	
				}
				if (!mPayments.isNull("numer_konta")) {
					mTextViewAccountNumber.setText(mPayments.getString("numer_konta"));
				}
				if (!mPayments.isNull("saldo")) {
					// The regex "\\n" removes real newline characters, which may come from the
					// "<br>" replacement in the callback.
					mTextViewBalance.setText(mPayments.getString("saldo").replaceAll("\\n", ""));
					// Red means the text contains a minus sign anywhere. "-150.00" is shown red,
					// and "150.00" takes the normal text colour.
					if (mPayments.getString("saldo").contains("-")) {
						mTextViewBalance.setTextColor(getResources().getColor(R.color.red_text));
					} else
						mTextViewBalance.setTextColor(getResources().getColor(R.color.normal_text_on_background_color));
				}
				if (!mPayments.isNull("saldo_calkowite")) {
					mTextViewTotalBalance.setText(mPayments.getString("saldo_calkowite").replaceAll("\\n", ""));
					if (mPayments.getString("saldo_calkowite").contains("-")) {
						mTextViewTotalBalance.setTextColor(getResources().getColor(R.color.red_text));
					} else
						mTextViewTotalBalance.setTextColor(getResources().getColor(R.color.normal_text_on_background_color));
				}
				if (!mPayments.isNull("saldo_calkowite_z_odsetkami")) {
					mTextViewTotalBalancePlusInterest.setText(mPayments.getString("saldo_calkowite_z_odsetkami").replaceAll("\\n", ""));
					if (mPayments.getString("saldo_calkowite_z_odsetkami").contains("-")) {
						mTextViewTotalBalancePlusInterest.setTextColor(getResources().getColor(R.color.red_text));
					} else
						mTextViewTotalBalancePlusInterest.setTextColor(getResources().getColor(R.color.normal_text_on_background_color));
				}
				if (!mPayments.isNull("wplaty_nierozliczone")) {
					mTextViewUnsettledPayments.setText(mPayments.getString("wplaty_nierozliczone").replaceAll("\\n", ""));
					if (mPayments.getString("wplaty_nierozliczone").contains("-")) {
						mTextViewUnsettledPayments.setTextColor(getResources().getColor(R.color.red_text));
					} else
						mTextViewUnsettledPayments.setTextColor(getResources().getColor(R.color.normal_text_on_background_color));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (!Preferences.isAutoupdateOn())
				Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
		}
	}
	
/**
 * Called with the long-pressed account-number view. findViewById on a view also matches the view
 * itself, so tv is normally that same TextView. An empty number shows no dialog, and "Yes" copies
 * the text to the clipboard.
 */
public void ShowCopyAlert(View v)
{
	  String accountNumber = "";
	  TextView tv = (TextView) v.findViewById(R.id.textViewAccountNumber);
	  if(tv != null)
		  accountNumber = (String) tv.getText();
     
       if(accountNumber.length() != 0)
       {
    	   final String s = accountNumber;
    	   
    	   new  AlertDialog.Builder(this).setMessage(R.string.ACCOUNT_COPY).setPositiveButton(R.string.BUTTON_YES, new DialogInterface.OnClickListener() {
         	  
               @SuppressLint("NewApi")
			@Override
               public void onClick(DialogInterface arg0, int arg1) {
            	  // Before Honeycomb only the text-based android.text.ClipboardManager exists.
            	  // Later versions use ClipData with the label "Copied Text".
            	  if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            	  {
            		  android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);                
            		  clipboard.setText(s);                      	
            	  }
            	  else
            	  {
                	  android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);                
              		  android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", s);                               
              		  clipboard.setPrimaryClip(clip);        
            	  }
               }
           }).setNegativeButton(R.string.BUTTON_NO, new DialogInterface.OnClickListener() {
               // "No" only closes the dialog.
               @Override
               public void onClick(DialogInterface arg0, int arg1) {
               }
           }).setIcon(android.R.drawable.ic_dialog_alert).show();
       }
     }
}

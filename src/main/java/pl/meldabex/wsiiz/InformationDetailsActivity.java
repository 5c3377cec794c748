/*
 * Shows one stored information record. onCreate inflates the layout, makes the close button finish
 * the activity, loads the record through the SQLite handler by the integer key in the
 * "DETAILS_PK_ID" extra, then renders its HTML content in the WebView and its title in the text
 * view. Any exception during this is only printed, leaving the views empty.
 */
package pl.meldabex.wsiiz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import pl.meldabex.wsiiz.data.entities.Information;
import pl.meldabex.wsiiz.singletons.Globals;

public class InformationDetailsActivity extends Activity {
	
	private Information mInformation = null;
	
	private WebView mWebView = null;
	private TextView mInformationsTitle = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_details);
		
		Button closeButton = (Button)findViewById(R.id.buttonCancel);
		closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
		    }
        });
		
		mWebView = (WebView)findViewById(R.id.detailsWebView);
		mInformationsTitle = (TextView)findViewById(R.id.informationsTitle);
		
		try{
			Bundle extras = getIntent().getExtras();
			if (mInformation == null){
				mInformation = (Information) Globals.getSQLiteHandler(this, Information.class).load(extras.getInt("DETAILS_PK_ID"));
			}
	
			if (mInformation != null){
				// The asset base URL lets relative links and images in the HTML resolve against
				// the app's bundled assets.
				mWebView.loadDataWithBaseURL("file:///android_asset/", mInformation.getHTMLContent(), "text/html", "utf-8", "about:blank");
				mInformationsTitle.setText(mInformation.getTitle());
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
}

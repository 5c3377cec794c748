/*
 * Shows three toggle buttons whose selected state mirrors a stored preference: autoupdate, saving
 * games and Wi-Fi restrictions. Each click flips its button and writes the new state to
 * Preferences at once, and onResume reloads all three so the buttons match the stored values
 * whenever the screen returns. The game settings section is hidden for the "prac" user type.
 */
package pl.meldabex.wsiiz;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.meldabex.wsiiz.singletons.Preferences;

public class SettingsActivity extends BaseActivity 
{
	ImageButton mAutoupdateButton;
	ImageButton mGamesSaveButton;
	ImageButton mWifiRestrictionsButton;
	RelativeLayout mGameSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		//changing header title
		TextView headerTitle = (TextView) ((ViewGroup) findViewById(R.id.header)).findViewById(R.id.pageTitle);
		headerTitle.setText(getString(R.string.SETTINGS_TITLE));
	
		//adding back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mAutoupdateButton = (ImageButton) findViewById(R.id.autoupdateButton);
		mAutoupdateButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The selected state is the toggle's only on/off value; flipping it first and then
				// saving keeps button and preference equal.
				mAutoupdateButton.setSelected (!mAutoupdateButton.isSelected());
				Preferences.setAutoupdateStatus(mAutoupdateButton.isSelected());
			}
		});
		
		mGamesSaveButton = (ImageButton) findViewById(R.id.gamesSaveButton);
		mGamesSaveButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				mGamesSaveButton.setSelected (!mGamesSaveButton.isSelected());
				Preferences.setSavingGameStatus(mGamesSaveButton.isSelected());
			}
		});
		
		mWifiRestrictionsButton = (ImageButton) findViewById(R.id.wifiRestrictionsButton);
		mWifiRestrictionsButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				mWifiRestrictionsButton.setSelected (!mWifiRestrictionsButton.isSelected());
				Preferences.setWiFiREstrictions(mWifiRestrictionsButton.isSelected());
			}
		});
		
		mGameSettings = (RelativeLayout) findViewById(R.id.gameSettings);
		
		// Compared ignoring case, so "PRAC" or "Prac" also hide the section.
		if (Preferences.getUserType().equalsIgnoreCase("prac"))
		{
			mGameSettings.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Values are read here rather than in onCreate, so changes stored while this screen was
		// paused show up when it returns.
		mAutoupdateButton.setSelected (Preferences.isAutoupdateOn());
		mGamesSaveButton.setSelected (Preferences.getSavingGameStatus());
		mWifiRestrictionsButton.setSelected (Preferences.getWiFiREstrictions());
	}
}

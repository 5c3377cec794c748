/*
 * Shows the logged-in teacher's profile as a list of label and value rows. onCreate takes the
 * teacher data from Globals and builds six entries: name, institute, e-mail, business phone,
 * mobile phone and correspondence address, each label taken from a string resource.
 * ProfileAttrListAdapter turns each entry into a row, inflating the row layout only when no
 * recycled view is given.
 */
package pl.meldabex.wsiiz;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wsiiz.entities.TeacherPersonalData;
import pl.meldabex.wsiiz.model.ProfileInfoElement;
import pl.meldabex.wsiiz.singletons.Globals;

public class TeacherProfileActivity extends BaseActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		/* Set the user layout for this activity */
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_profile);
		/* Set the activity title */
		((TextView)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle)).setText(this.getString(R.string.PROFILE_TITLE));
		
		/* Enable the up button in the action bar */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final ListView lista =  (ListView) findViewById(R.id.listOfTeachersAttr);
		final TeacherPersonalData teacher = Globals.getTeacherPersonalData();
		// When no teacher data is available, no adapter is set and the list stays empty.
		if(teacher != null){
			ArrayList<ProfileInfoElement> attrs = new  ArrayList<ProfileInfoElement>();
			attrs.add( new ProfileInfoElement(getResources().getText(R.string.PROFILE_NAME).toString(), teacher.getTitleBarText()) );
			attrs.add( new ProfileInfoElement(getResources().getText(R.string.PROFILE_INSTITUTE).toString(), teacher.getInstitute()) );
			attrs.add( new ProfileInfoElement(getResources().getText(R.string.PROFILE_MAIL).toString(), teacher.getEmail()) );
			attrs.add( new ProfileInfoElement(getResources().getText(R.string.PROFILE_BUSSINESS_PHONE).toString(), teacher.getBussinessPhoneNumber()) );
			attrs.add( new ProfileInfoElement(getResources().getText(R.string.PROFILE_MOBILE_PHONE).toString(), teacher.getMobilePhoneNumber()) );
			attrs.add( new ProfileInfoElement(getResources().getText(R.string.PROFILE_ADDRESS).toString(), teacher.getAddressForCorrespondence()) );

			
			ProfileAttrListAdapter adapter = new ProfileAttrListAdapter(attrs);

			lista.setAdapter(adapter);
		}

	}
	
	/* Teacher attribute list adapter */
	private class ProfileAttrListAdapter extends ArrayAdapter<ProfileInfoElement> {

	
		/**
		 * The layout passed to the superclass is not used for drawing, because getView inflates
		 * rows itself.
		 */
		public ProfileAttrListAdapter(final List<ProfileInfoElement> items) {
			super(TeacherProfileActivity.this, R.layout.profile2_list_item, items);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// If we weren't given a view, inflate one
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.profile2_list_item, parent, false);

			}
			// Configure the view for this attribute
			final TextView textAttrName = (TextView) convertView.findViewById(R.id.ProfileAttrName);
			final TextView textAttrValue = (TextView) convertView.findViewById(R.id.ProfAttrValue);
			
			final ProfileInfoElement item = getItem(position);
			// A null item leaves whatever text a recycled row already showed.
			if (item != null) {
				textAttrName.setText(item.Name);
				textAttrValue.setText(item.Value);	
			}

			return (convertView);
		}
	}
}

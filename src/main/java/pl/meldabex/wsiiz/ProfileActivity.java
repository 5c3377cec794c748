/*
 * Lists the student's personal data as name and value rows. onCreate reads StudentPersonalData
 * from Globals and builds the rows in a fixed order: name, album number, e-mails, faculty, course,
 * phones and address. It then binds them to a ListView through the inner ArrayAdapter. When
 * Globals has no student data, no adapter is set and the list stays empty.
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

import pl.meldabex.wsiiz.entities.StudentPersonalData;
import pl.meldabex.wsiiz.model.ProfileInfoElement;
import pl.meldabex.wsiiz.singletons.Globals;

public class ProfileActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		
		TextView title = (TextView)((ViewGroup)findViewById(
				R.id.header)).findViewById(R.id.pageTitle);
		title.setText(getString(R.string.PROFILE_TITLE));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		StudentPersonalData student = Globals.getStudentPersonalData();
		if (student != null) {
			
			ArrayList<ProfileInfoElement> attrs = new ArrayList<ProfileInfoElement>();
			attrs.add(new ProfileInfoElement(
					getResources().getText(R.string.PROFILE_NAME).toString(),
					student.getName() + " " + student.getSurname()
					));
			attrs.add(new ProfileInfoElement(
					getResources().getText(R.string.PROFILE_ALBUM).toString(),
					student.getAlbumNumber()
					));
			attrs.add(new ProfileInfoElement(
					getResources().getText(R.string.PROFILE_MAIL).toString(),
					student.getEmail() + " " + student.getEmail2()
					));
			attrs.add(new ProfileInfoElement(
					getResources().getText(R.string.PROFILE_FACULTY).toString(),
					student.getFacultyName()
					));
			
			attrs.add(new ProfileInfoElement(
					getResources().getText(R.string.PROFILE_COURSE).toString(),
					student.getFieldOfStudyName()
					));
			
			attrs.add(new ProfileInfoElement(
					getResources().getText(R.string.PROFILE_HOME_PHONE).toString(),
					student.getHomePhoneNumber()
					));
			
			attrs.add(new ProfileInfoElement(
					getResources().getText(R.string.PROFILE_MOBILE_PHONE).toString(),
					student.getMobilePhoneNumber()
					));
			
			String addressValue = student.getAddressFormatted();
			// The address is assembled from its parts only when no formatted address is supplied.
			// Every getter used here must return non-null, because each result is checked with
			// equals. With street "S", house "2", flat "5", postal code "P" and city "C", the
			// result is "S 2/5, P C". With no flat it is "S 2 P C".
			if (addressValue.equals("")) {
				if (!student.getStreet().equals(""))
					addressValue += student.getStreet() + " ";
				if (!student.getHouseNumber().equals(""))
					addressValue += student.getHouseNumber();
				if (!student.getHouseNumber().equals("") && !student.getFlatNumber().equals(""))
					addressValue += "/";
				if (!student.getFlatNumber().equals(""))
					addressValue += student.getFlatNumber() + ", ";
				else if (!student.getHouseNumber().equals(""))
					addressValue += " ";
				addressValue += student.getPostalCode() + " "; 
				addressValue += student.getCity();
			}
			attrs.add(new ProfileInfoElement(
					getResources().getText(R.string.PROFILE_ADDRESS).toString(),
					addressValue
					));
			
	        ProfileAttrListAdapter adapter = new ProfileAttrListAdapter(attrs);
	        ListView lista = (ListView) findViewById(R.id.listOfStudentsAttr);
	        lista.setAdapter(adapter );
		}
	}
	
	/**
	 * Binds each ProfileInfoElement's Name and Value to the two text views of one list row.
	 */
	private class ProfileAttrListAdapter extends ArrayAdapter<ProfileInfoElement> {
		public ProfileAttrListAdapter(List<ProfileInfoElement> items) {
			super(ProfileActivity.this, R.layout.profile2_list_item, items);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
	        // Recycled rows are reused, and a new row is inflated only when the ListView supplies
	        // none. Passing false keeps the inflated row out of parent, because the ListView
	        // attaches it itself.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(
	            		Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.profile2_list_item, parent, false);
	        }
	        
	        TextView textAttrName = (TextView)v.findViewById(R.id.ProfileAttrName);
	        TextView textAttrValue = (TextView)v.findViewById(R.id.ProfAttrValue);
	        ProfileInfoElement item = this.getItem(position);
	        if (item != null) {
	        	textAttrName.setText(item.Name);
	        	textAttrValue.setText(item.Value);

	        }
	        return v;
		}
	}
	
	
}

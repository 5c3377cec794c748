/*
 * Holds a student's personal, study and correspondence-address data parsed from a JSON object.
 * reFill copies a key only when it is present and not JSON null, so absent keys leave the current
 * value untouched, and it can be called again on an existing object to update it. The address
 * parts come from a nested object, while a preformatted address string is read separately. Reading
 * the field-of-study id also stores it through Preferences, a side effect visible outside this
 * object.
 */
package pl.meldabex.wsiiz.entities;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.singletons.Preferences;

public class StudentPersonalData {
	private String mFacultyName = "";
	private String mFieldOfStudyName = "";
	private String mName = "";
	/**
	 * Unlike the other strings, the surname has no initializer and stays null until it is set.
	 */
	private String mSurname;
	private String mAlbumNumber = "";
	private String mEmail = "";
	private String mEmail2 = "";
	private String mMobilePhoneNumber = "";
	private String mHomePhoneNumber = "";
	/**
	 * Defaults to 0 when the JSON never supplies "przyn".
	 */
	private int mFieldOfStudyId;
	
	private String mCity = "";
	private String mPostalCode = "";
	private String mHouseNumber = "";
	private String mFlatNumber = "";
	private String mPostOfficeName = "";
	private String mStreet = "";
	private String mAddressFormated = "";

	
	/**
	 * Leaves every field at its default; fill it later with reFill or the setters.
	 */
	public StudentPersonalData() {
		
	}
	
	public StudentPersonalData(JSONObject jsonObject) {
		reFill(jsonObject);
	}
	
	/**
	 * org.json's isNull is true both for a missing key and for an explicit null, so either case
	 * keeps the field's previous value.
	 */
	public void reFill(JSONObject jObject) {
		try {

			if (!jObject.isNull("przyn")) {
				// getInt throws JSONException when the value can't be read as a number, which ends
				// parsing before any later key is read.
				mFieldOfStudyId = jObject.getInt("przyn");
				// The preference is written as soon as the id is read, so it stays updated even if
				// a later key makes parsing stop.
				Preferences.setFieldOfStudyId(mFieldOfStudyId); 
			}
			
			if (!jObject.isNull("wydzial")) {
				mFacultyName = jObject.getString("wydzial");
			}
			
			if (!jObject.isNull("kierunek")) {
				mFieldOfStudyName = jObject.getString("kierunek");
			}
			
			if (!jObject.isNull("imie")) {
				mName = jObject.getString("imie");
			}
			
			if (!jObject.isNull("nazwisko")) {
				mSurname = jObject.getString("nazwisko");
			}
			
			if (!jObject.isNull("nr_albumu")) {
				mAlbumNumber = jObject.getString("nr_albumu");
			}			

			if (!jObject.isNull("email")) {
				mEmail = jObject.getString("email");
			}
			
			if (!jObject.isNull("email2")) {
				mEmail2 = jObject.getString("email2");
			}
			
			if (!jObject.isNull("telefon_kom")) {
				mMobilePhoneNumber = jObject.getString("telefon_kom");
			}
			
			if (!jObject.isNull("telefon_dom")) {
				mHomePhoneNumber = jObject.getString("telefon_dom");
			}

			if (!jObject.isNull("adres_do_korespondencji")) {
				// getJSONObject throws if the value is not an object; the address parts and the
				// formatted address are then all skipped.
				JSONObject addressJsonObject = jObject.getJSONObject("adres_do_korespondencji");
				
				if (!addressJsonObject.isNull("miejscowosc")) {
					mCity = addressJsonObject.getString("miejscowosc");
				}
				if (!addressJsonObject.isNull("kod")) {
					mPostalCode = addressJsonObject.getString("kod");
				}
				if (!addressJsonObject.isNull("nr_dom")) {
					mHouseNumber = addressJsonObject.getString("nr_dom");
				}
				if (!addressJsonObject.isNull("nr_miesz")) {
					mFlatNumber = addressJsonObject.getString("nr_miesz");
				}
				if (!addressJsonObject.isNull("poczta")) {
					mPostOfficeName = addressJsonObject.getString("poczta");
				}
				if (!addressJsonObject.isNull("ulica")) {
					mStreet = addressJsonObject.getString("ulica");
				}
			}
			
			// The formatted address is taken as sent, not built from the separate address parts.
			if (!jObject.isNull("adres_do_korespondencji_format")) {
				mAddressFormated = jObject.getString("adres_do_korespondencji_format");
			}
			
		} catch (JSONException e) {
			// The exception is printed and swallowed, so the caller cannot tell a partial parse
			// from a full one; fields read before the failure keep their new values.
			e.printStackTrace();
		}
	}

	public String getFacultyName() {
		return mFacultyName;
	}

	public void setFacultyName(String facultyName) {
		this.mFacultyName = facultyName;
	}

	public String getFieldOfStudyName() {
		return mFieldOfStudyName;
	}

	public void setFieldOfStudyName(String fieldOfStudyName) {
		this.mFieldOfStudyName = fieldOfStudyName;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getSurname() {
		return mSurname;
	}

	public void setSurname(String surname) {
		this.mSurname = surname;
	}

	public String getAlbumNumber() {
		return mAlbumNumber;
	}

	public void setAlbumNumber(String albumNumber) {
		this.mAlbumNumber = albumNumber;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getEmail2() {
		return mEmail2;
	}

	public void setEmail2(String email2) {
		this.mEmail2 = email2;
	}

	public String getMobilePhoneNumber() {
		return mMobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mMobilePhoneNumber = mobilePhoneNumber;
	}

	public String getHomePhoneNumber() {
		return mHomePhoneNumber;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		this.mHomePhoneNumber = homePhoneNumber;
	}

	public int getFieldOfStudyId() {
		return mFieldOfStudyId;
	}

	public void setFieldOfStudyId(int fieldOfStudyId) {
		this.mFieldOfStudyId = fieldOfStudyId;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

	public String getPostalCode() {
		return mPostalCode;
	}

	public void setPostalCode(String postalCode) {
		this.mPostalCode = postalCode;
	}

	public String getHouseNumber() {
		return mHouseNumber;
	}

	public void setHouseNumber(String houseNumber) {
		this.mHouseNumber = houseNumber;
	}

	public String getFlatNumber() {
		return mFlatNumber;
	}
	
	/**
	 * Returns only what reFill read; there is no setter for this field.
	 */
	public String getAddressFormatted() {
		return mAddressFormated;
	}

	public void setFlatNumber(String flatNumber) {
		this.mFlatNumber = flatNumber;
	}

	public String getPostOfficeName() {
		return mPostOfficeName;
	}

	public void setPostOfficeName(String postOfficeName) {
		this.mPostOfficeName = postOfficeName;
	}

	public String getStreet() {
		return mStreet;
	}

	public void setStreet(String street) {
		this.mStreet = street;
	}
}

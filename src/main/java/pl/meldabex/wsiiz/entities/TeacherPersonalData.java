/*
 * Holds a teacher's title, name, institute, contact numbers and correspondence address parsed from
 * a JSON object, and builds a display line from title and name. reFill copies only keys that are
 * present and not null, keeping earlier values otherwise, and can be rerun to update the object.
 */
package pl.meldabex.wsiiz.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherPersonalData {

	private String mTitle = "";
	private String mName = "";
	/**
	 * No initializer, so the surname stays null until reFill or setSurname sets it.
	 */
	private String mSurname;
	private String mInstitute = "";
	private String mEmail = "";
	private String mMobilePhoneNumber = "";
	private String mBussinessPhoneNumber = "";
	private String mAddressForCorrespondence = "";
	
	public TeacherPersonalData() {
		
	}
	public TeacherPersonalData(JSONObject jsonObject) {
		reFill(jsonObject);
	}
	
	/**
	 * Some keys go through setters and others are assigned directly; both only store the string. A
	 * JSONException stops at the failing key and keeps the assignments already made.
	 */
	public void reFill(JSONObject jObject) {
		try {
			if( !jObject.isNull("tytul")){
				setTitle(jObject.getString("tytul"));
			}
			
			if( !jObject.isNull("imie") ){
				mName = jObject.getString("imie");
			}
			
			if( !jObject.isNull("nazwisko") ){
				mSurname = jObject.getString("nazwisko");
			}
			
			if( !jObject.isNull("katedra_instytut") ){
				setInstitute(jObject.getString("katedra_instytut"));
			}
			
			if( !jObject.isNull("email") ){
				mEmail = jObject.getString("email");
			}
			
			if( !jObject.isNull("telefon_komurkowy") ){
				mMobilePhoneNumber = jObject.getString("telefon_komurkowy");
			}
			
			if( !jObject.isNull("telefon_sluzbowy") ){
				setBussinessPhoneNumber(jObject.getString("telefon_sluzbowy"));
			}
			
			if( !jObject.isNull("adres_korespodencyjny") ){
				setAddressForCorrespondence(jObject.getString("adres_korespodencyjny"));
			}
				
			
		}catch (JSONException e) {
			// Printed and swallowed, so a failed parse looks the same to callers as a successful
			// one.
			e.printStackTrace();
		}
	}
	
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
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
	public String getInstitute() {
		return mInstitute;
	}
	public void setInstitute(String institute) {
		this.mInstitute = institute;
	}
	public String getEmail() {
		return mEmail;
	}
	public void setEmail(String email) {
		this.mEmail = email;
	}
	public String getMobilePhoneNumber() {
		return mMobilePhoneNumber;
	}
	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mMobilePhoneNumber = mobilePhoneNumber;
	}
	public String getBussinessPhoneNumber() {
		return mBussinessPhoneNumber;
	}
	public void setBussinessPhoneNumber(String bussinessPhoneNumber) {
		this.mBussinessPhoneNumber = bussinessPhoneNumber;
	}
	public String getAddressForCorrespondence() {
		return mAddressForCorrespondence;
	}
	public void setAddressForCorrespondence(String addressForCorrespondence) {
		this.mAddressForCorrespondence = addressForCorrespondence;
	}
	/**
	 * Joins title, name and surname with spaces: "dr", "Jan", "Kowalski" gives "dr Jan Kowalski".
	 * A blank or null title is left out, so "  " gives "Jan Kowalski". A nonblank title is
	 * appended untrimmed, and a null name or surname is concatenated as the text "null".
	 */
	public String getTitleBarText(){
		String txt = "";
		if (mTitle != null && mTitle.trim().length() > 0){
			txt += mTitle;
		}
		// The separating space is added only after a title, so no leading space appears without
		// one.
		if (txt.length() > 0) txt += " ";
		txt += mName + " " + mSurname;
		
		return txt; 
	}
}

/*
 * Builds one search result from a JSON object, reading the shared name fields and then either the
 * teacher-only or the student-only fields, as chosen by the isTeacher argument. The source object
 * is kept so toJSONString can emit it again.
 */
package pl.meldabex.wsiiz.entities;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.singletons.Utils;

public class SearchItem{
	
	public int mId;
	public String mNazwisko;
	public String mImie;
	public boolean isTeacher = true;
	public Bitmap mPhoto;
	
	//Tylko studenci
	public String mNumerAlbumu;
	public String mRodzaj;
	public String mSemestr;
	public String mWydzial;
	public String mKierunek;
	public String mTyp;
	public String mPhotoUrl;
	
	//Tylko nauczyciele
	public String mTytul;
	public String mStanowisko;
	public String mEmail;
	public String mTelefon;
	
	private JSONObject mJObject;
	
	
	public SearchItem(JSONObject jsonObj, boolean isTeacher){
		this.isTeacher = isTeacher;
		
		try{
			// If this or a later read throws, the catch skips every assignment after it, including
			// mJObject, which toJSONString dereferences.
			mId = jsonObj.getInt("id");
			
			mNazwisko = Utils.getString(jsonObj, "nazwisko");
			mImie = Utils.getString(jsonObj, "imie");
			
			if (isTeacher){
				mTytul = Utils.getString(jsonObj,  "tytul");
				mStanowisko = Utils.getString(jsonObj,  "stanowisko");
				mEmail = Utils.getString(jsonObj,  "email");
				mTelefon = Utils.getString(jsonObj,  "telefon");
			}else{
				mKierunek = Utils.getString(jsonObj, "kierunek");
				mNumerAlbumu = Utils.getString(jsonObj, "numer_albumu");
				// Backslashes in the photo path become forward slashes, so "a\b.jpg" becomes
				// "a/b.jpg".
				mPhotoUrl = Utils.getString(jsonObj, "photo").replace("\\", "/");
				mRodzaj = Utils.getString(jsonObj, "rodzaj");
				mSemestr = Utils.getString(jsonObj, "semestr");
				mTyp = Utils.getString(jsonObj, "typ");
				mWydzial = Utils.getString(jsonObj, "wydzial");
			}			
			// The JSON is stored last, so it is kept only when every read above succeeded.
			mJObject = jsonObj;			
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String toJSONString(){
		return mJObject.toString();
	}
}

/*
 * Holds a titled block of HTML content with an optional picture, read from a JSON object into
 * @Data-marked fields, with mId flagged as the auto-incremented primary key. reFill copies only
 * keys that are present and non-null, so missing keys keep their earlier values. The picture
 * arrives as a string of ';'-joined byte values in mPhotoBytes. getPhoto turns that string into a
 * Bitmap on first use and caches it in mPhoto.
 */
package pl.meldabex.wsiiz.data.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;

public class Information
{
	@Data(primaryKey = true, name = "_id", autoIncrement = true)
	private int mId;

	@Data(name = "Title")
	private String mTitle;

	@Data(name = "HTMLContent")
	private String mHTMLContent;

	@Data(name = "PhotoBytes")
	private String mPhotoBytes;

	private Bitmap mPhoto;

	public Information()
	{

	}

	public Information(JSONObject jObject)
	{
		reFill(jObject);
	}

	public void reFill(JSONObject jObject)
	{
		try
		{
			if (!jObject.isNull("Tytul"))
			{
				mTitle = jObject.getString("Tytul");
			}
			if (!jObject.isNull("Tresc"))
			{
				mHTMLContent = jObject.getString("Tresc");
			}
			if (!jObject.isNull("Obrazek"))
			{
				// A numeric array such as [137, 80] becomes "137;80", the form getPhoto splits. A
				// value that is not an array throws JSONException into the catch below, after the
				// title and content are already set.
				mPhotoBytes = jObject.getJSONArray("Obrazek").join(";");
				Log.d("dbg", "obrazek: " + mPhotoBytes);
			}
		}
		catch (JSONException e)
		{
			Log.e("wu", "parsing Information error");
			e.printStackTrace();
		}
	}

	public int getId()
	{
		return mId;
	}

	public void setId(int mId)
	{
		this.mId = mId;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String mTitle)
	{
		this.mTitle = mTitle;
	}

	public String getHTMLContent()
	{
		return mHTMLContent;
	}

	public void setHTMLContent(String mHTMLContent)
	{
		this.mHTMLContent = mHTMLContent;
	}

	public String getPhotoBytes()
	{
		return mPhotoBytes;
	}

	public void setPhotoBytes(String mPhotoBytes)
	{
		this.mPhotoBytes = mPhotoBytes;
	}

	public Bitmap getPhoto()
	{
		// Lazily decode the ';'-separated byte values into a bitmap
		if (mPhoto == null && mPhotoBytes != null && mPhotoBytes.length() > 0)
		{
			String[] tokens = mPhotoBytes.split("[;]");
			byte[] bytes = new byte[tokens.length];

			for (int i = 0; i < tokens.length; i++)
			{
				// A token that is not an integer throws NumberFormatException out of this method.
				// Only the low 8 bits are kept, so 200 and -56 give the same byte.
				bytes[i] = Integer.valueOf(tokens[i]).byteValue();
			}

			// decodeByteArray returns null for data it cannot decode, so mPhoto stays null and the
			// next call tries again.
			mPhoto = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		return mPhoto;
	}

}

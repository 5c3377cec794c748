/*
 * Holds a news entry read from a JSON object into @Data-marked fields, where mId is the
 * auto-incremented primary key and mNewsId keeps the separate "id" string from the JSON. reFill
 * sets only fields whose keys are present and non-null. copyFrom moves every field except mId from
 * another entry, so a stored row keeps its own key while taking fresh values.
 */
package pl.meldabex.wsiiz.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wsiiz.data.Data;

public class News
{
	@Data(primaryKey = true, name = "_id", autoIncrement = true)
	private int mId;

	@Data(name = "NewsId")
	private String mNewsId;

	@Data(name = "Title")
	private String mTitle;

	@Data(name = "HTMLContent")
	private String mHTMLContent;

	@Data(name = "CreateDate")
	private String mCreateDate;

	@Data(name = "Author")
	private String mAuthor;

	public News()
	{

	}

	public News(JSONObject jObject)
	{
		reFill(jObject);
	}

	public void reFill(JSONObject jObject)
	{
		// Each key is checked with isNull first, so absent keys leave earlier values in place
		// instead of throwing. A JSONException stops filling at that key and is only logged.
		try
		{
			if (!jObject.isNull("id"))
			{
				mNewsId = jObject.getString("id");
			}
			if (!jObject.isNull("temat"))
			{
				mTitle = jObject.getString("temat");
			}
			if (!jObject.isNull("tresc"))
			{
				mHTMLContent = jObject.getString("tresc");
			}
			if (!jObject.isNull("od"))
			{
				mCreateDate = jObject.getString("od");
			}
			if (!jObject.isNull("nadawca"))
			{
				mAuthor = jObject.getString("nadawca");
			}
		}
		catch (JSONException e)
		{
			Log.e("wu", "parsing News error");
			e.printStackTrace();
		}
	}

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public String getNewsId()
	{
		return mNewsId;
	}

	public void setNewsId(String newsId)
	{
		mNewsId = newsId;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getHTMLContent()
	{
		return mHTMLContent;
	}

	public void setHTMLContent(String HTMLContent)
	{
		mHTMLContent = HTMLContent;
	}

	public String getCreateDate()
	{
		return mCreateDate;
	}

	public void setCreateDate(String createDate)
	{
		mCreateDate = createDate;
	}

	public String getAuthor()
	{
		return mAuthor;
	}

	public void setAuthor(String author)
	{
		mAuthor = author;
	}

	public void copyFrom(News news)
	{
		mNewsId = news.getNewsId();
		mTitle = news.getTitle();
		mHTMLContent = news.getHTMLContent();
		mCreateDate = news.getCreateDate();
		mAuthor = news.getAuthor();
	}

}

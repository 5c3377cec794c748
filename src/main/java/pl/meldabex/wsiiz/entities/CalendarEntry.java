/*
 * Plain mutable holder for one calendar event: calendar id, title, description, location, start
 * and end times as longs, and five int flags. Setters store whatever they are given, with no range
 * or order checks, and getters return the stored value unchanged.
 */
package pl.meldabex.wsiiz.entities;

public class CalendarEntry {
	private String mCalendarId;
	private String mTitle;
	private String mDescription;
	private String mEventLocation;
	/**
	 * Start and end are independent longs; nothing keeps end at or after start.
	 */
	private long mDtstart;
	private long mDtend;
	/**
	 * The int flags start at 0, except event status, which starts at 1; any caller that never sets
	 * them gets these values.
	 */
	private int mAllDay = 0;
	private int mEventStatus = 1;
	private int mVisibility = 0;
	private int mTransparency = 0;
	private int mHasAlarm = 0;
	
	
	public String getCalendarId() {
		return mCalendarId;
	}
	public void setCalendarId(String id) {
		this.mCalendarId = id;
	}


	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}


	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		this.mDescription = description;
	}


	public String getEventLocation() {
		return mEventLocation;
	}
	public void setEventLocation(String eventLocation) {
		this.mEventLocation = eventLocation;
	}


	public long getDtstart() {
		return mDtstart;
	}
	public void setDtstart(long dtstart) {
		this.mDtstart = dtstart;
	}


	public long getDtend() {
		return mDtend;
	}
	public void setDtend(long dtend) {
		this.mDtend = dtend;
	}
	
	
	public int getAllDay() {
		return mAllDay;
	}
	public void setAllDay(int allDay) {
		this.mAllDay = allDay;
	}
	
	
	public int getEventStatus() {
		return mEventStatus;
	}
	public void setEventStatus(int status) {
		this.mEventStatus = status;
	}


	public int getVisibility() {
		return mVisibility;
	}
	public void setVisibility(int visibility) {
		this.mVisibility = visibility;
	}


	public int getTransparency() {
		return mTransparency;
	}
	public void setTransparency(int mTransparency) {
		this.mTransparency = mTransparency;
	}


	/**
	 * The alarm getter is named hasAlarm rather than getHasAlarm and returns the raw int, not a
	 * boolean.
	 */
	public int hasAlarm() {
		return mHasAlarm;
	}
	public void setHasAlarm(int hasAlarm) {
		this.mHasAlarm = hasAlarm;
	}
}

/*
 * An immutable holder: the constructor sets the three strings once and the getters return them as
 * given, with no checks, so any of them may be null.
 */
package pl.meldabex.wsiiz.entities;

/**
 * One calendar of the device: its id, display name and owner account, as the calendar provider
 * lists them.
 */
public class Calendar {
	private String mId;
	private String mName;
	private String mOwner;

	public Calendar(String id, String name, String owner) {
		this.mId = id;
		this.mName = name;
		this.mOwner = owner;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getOwner() {
		return mOwner;
	}
}

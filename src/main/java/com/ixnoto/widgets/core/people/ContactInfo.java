/*
 * Holds one contact row for the widget and converts it to and from provider data. toContentValues
 * writes every field except actionType under ContactsColumns names. loadFromCursor reads each
 * field at its ContactsColumns ordinal, so the cursor's columns must appear in the enum's
 * declaration order.
 */
package com.ixnoto.widgets.core.people;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

public class ContactInfo {
	public String lookupKey;
	public String lookupUri;
	public String displayName;
	public int hasPhone;
	public String phoneNumber;
	public int numContacted;
	public int callLogCount;
	public String photoUri;
	public int inVisibleGroup;
	public int starred;
	/**
	 * -1 means the contact has no action of its own; PeopleWidget then falls back to the
	 * widget-wide click action preference.
	 */
	public int actionType = -1;

	/**
	 * actionType is not included, so it is never stored through these values.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(ContactsColumns.LOOKUP_KEY.name(), this.lookupKey);
		values.put(ContactsColumns.LOOKUP_URI.name(), this.lookupUri);
		values.put(ContactsColumns.DISPLAY_NAME.name(), this.displayName);
		values.put(ContactsColumns.HAS_PHONE.name(), this.hasPhone);
		values.put(ContactsColumns.PHONE_NUMBER.name(), this.phoneNumber);
		values.put(ContactsColumns.NUM_CONTACTED.name(), this.numContacted);
		values.put(ContactsColumns.CALL_LOG_COUNT.name(), this.callLogCount);
		values.put(ContactsColumns.PHOTO_URI.name(), this.photoUri);
		values.put(ContactsColumns.IN_VISIBLE_GROUP.name(), this.inVisibleGroup);
		values.put(ContactsColumns.STARRED.name(), this.starred);
		return values;
	}

	/**
	 * Fills the fields from the cursor's current row, which must already be positioned. Returns
	 * false if any read throws; fields read before the failure keep their new values.
	 */
	public boolean loadFromCursor(Cursor c) {
		boolean addedToList = true;
		try {
			this.lookupKey = c.getString(ContactsColumns.LOOKUP_KEY.ordinal());
			this.lookupUri = c.getString(ContactsColumns.LOOKUP_URI.ordinal());
			this.displayName = c.getString(ContactsColumns.DISPLAY_NAME.ordinal());
			this.hasPhone = c.getInt(ContactsColumns.HAS_PHONE.ordinal());
			this.phoneNumber = c.getString(ContactsColumns.PHONE_NUMBER.ordinal());
			this.numContacted = c.getInt(ContactsColumns.NUM_CONTACTED.ordinal());
			this.callLogCount = c.getInt(ContactsColumns.CALL_LOG_COUNT.ordinal());
			this.photoUri = c.getString(ContactsColumns.PHOTO_URI.ordinal());
			this.inVisibleGroup = c.getInt(ContactsColumns.IN_VISIBLE_GROUP.ordinal());
			this.starred = c.getInt(ContactsColumns.STARRED.ordinal());
			this.actionType = c.getInt(ContactsColumns.ACTION_TYPE.ordinal());
		} catch(Exception ex) {
			Log.e("ContactInfo", ex.getMessage());
			addedToList = false;
		}
		return addedToList;
	}
}

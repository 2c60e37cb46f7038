/*
 * Column names for contact rows; PeopleDatabaseHelper builds the main table from the eleven
 * constants _ID through STARRED, using name() as the SQL column name.
 */
package com.ixnoto.widgets.core.people;

public enum ContactsColumns {
	_ID,
	LOOKUP_KEY,
	LOOKUP_URI,
	DISPLAY_NAME,
	HAS_PHONE,
	PHONE_NUMBER,
	NUM_CONTACTED,
	CALL_LOG_COUNT,
	PHOTO_URI,
	IN_VISIBLE_GROUP,
	STARRED,
	ACTION_TYPE,
	ACTION_TYPE_IMAGE,
	BACKGROUND_URI,
	LIST_SEPARATOR_URI,
	DISPLAY_NAME_BACKGROUND,
	DISPLAY_NAME_VISIBILITY
}

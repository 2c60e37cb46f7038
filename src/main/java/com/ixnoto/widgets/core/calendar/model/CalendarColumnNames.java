package com.ixnoto.widgets.core.calendar.model;

/**
 * Calendar column names of a provider; the calendar query reads them through the *Column names.
 * The calendar type is the access level, and the first sort key is the timezone.
 */
public interface CalendarColumnNames {
	String getName();

	String getDisplayName();

	String getVisible();

	String getSyncEvents();

	String getAccountName();

	String getColor();

	String getOwnerAccount();

	String getAccessLevel();

	String getTimezone();

	default String getCalendarTypeColumn() {
		return getAccessLevel();
	}

	default String getColorColumn() {
		return getColor();
	}

	default String getDisplayNameColumn() {
		return getDisplayName();
	}

	default String getAccountNameColumn() {
		return getAccountName();
	}

	default String getOwnerAccountColumn() {
		return getOwnerAccount();
	}

	default String getTimezoneColumn() {
		return getTimezone();
	}

	default String getVisibleColumn() {
		return getVisible();
	}

	default String getSyncEventsColumn() {
		return getSyncEvents();
	}
}

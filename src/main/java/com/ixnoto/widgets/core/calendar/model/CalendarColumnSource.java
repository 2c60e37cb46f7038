/*
 * Maps the event fields the widget reads to the column names of one calendar provider.
 * Implementers return the raw names through the abstract getters, and every default *Column or
 * alias method forwards to one of them, so callers ask for a field and get whatever name that
 * provider uses. Five columns have fixed literal defaults instead, which an implementer may
 * override.
 */
package com.ixnoto.widgets.core.calendar.model;

/**
 * Event column names of a provider. Implementers give the names of the columns they know; the
 * queries read them through the *Column names below, and the columns no implementer gives use the
 * CalendarContract names.
 */
public interface CalendarColumnSource {
	String getCalendarId();

	String getTitle();

	String getLocation();

	String getDescription();

	String getColor();

	String getStart();

	String getEnd();

	String getTimeZone();

	String getEndTimeZone();

	String getDuration();

	String getAllDay();

	String getRrule();

	String getRdate();

	String getEventStatus();

	String getHasAlarm();

	String getSelfAttendeeStatus();

	String getVisible();

	/**
	 * Each forwarding default returns its getter's value unchanged, so overriding the getter is
	 * enough to change both names.
	 */
	default String getAllDayColumn() {
		return getAllDay();
	}

	default String getCalendarIdColumn() {
		return getCalendarId();
	}

	default String getColorColumn() {
		return getColor();
	}

	default String getStartTimeColumn() {
		return getStart();
	}

	default String getEndTimeColumn() {
		return getEnd();
	}

	default String getDescriptionColumn() {
		return getDescription();
	}

	default String getLocationColumn() {
		return getLocation();
	}

	default String getTitleColumn() {
		return getTitle();
	}

	default String getRecurrenceRuleColumn() {
		return getRrule();
	}

	default String getRecurrenceExceptionColumn() {
		return getRdate();
	}

	default String getSelfAttendeeStatusColumn() {
		return getSelfAttendeeStatus();
	}

	default String getVisibleColumn() {
		return getVisible();
	}

	default String getOriginalInstanceTimeColumn() {
		return "originalInstanceTime";
	}

	default String getOrganizerColumn() {
		return "organizer";
	}

	default String getAvailabilityColumn() {
		return "availability";
	}

	default String getLastDateColumn() {
		return "lastDate";
	}

	default String getAccountNameColumn() {
		return "account_name";
	}

	/**
	 * Alias for the self-attendee status column, so both names always give the same column unless
	 * one is overridden.
	 */
	default String getStatus() {
		return getSelfAttendeeStatus();
	}

	default String getRecurrenceRule() {
		return getRrule();
	}

	default String getRecurrenceDate() {
		return getRdate();
	}

	default String getSelected() {
		return getVisible();
	}

	/**
	 * The primary sort falls on the all-day column and the secondary on the title, both through
	 * the getters, so a provider's renamed columns sort too.
	 */
	default String getSortColumn() {
		return getAllDay();
	}

	default String getSecondarySortColumn() {
		return getTitle();
	}
}

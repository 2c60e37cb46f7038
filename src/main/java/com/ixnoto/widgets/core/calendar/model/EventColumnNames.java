/*
 * Maps the fields of one event instance (begin and end time, start and end day and minute, event
 * id, instance id) to a provider's column names. Each default *Column method returns its getter's
 * value, so an implementer supplies only the getters.
 */
package com.ixnoto.widgets.core.calendar.model;

/**
 * Instance column names of a provider; the queries read them through the *Column names.
 */
public interface EventColumnNames {
	String getBegin();

	String getEnd();

	String getStartDay();

	String getEndDay();

	String getStartMinute();

	String getEndMinute();

	String getEventId();

	String getId();

	default String getBeginColumn() {
		return getBegin();
	}

	default String getEndColumn() {
		return getEnd();
	}

	default String getStartDayColumn() {
		return getStartDay();
	}

	default String getEndDayColumn() {
		return getEndDay();
	}

	default String getStartMinuteColumn() {
		return getStartMinute();
	}

	default String getEndMinuteColumn() {
		return getEndMinute();
	}

	default String getEventIdColumn() {
		return getEventId();
	}

	/**
	 * The instance id comes from getId, not getEventId, so the row's own id and its event's id
	 * stay apart.
	 */
	default String getInstanceIdColumn() {
		return getId();
	}
}

package com.ixnoto.widgets.core.quickadd;

/**
 * Recurrence frequency of a parsed event. The constant name is the RRULE FREQ value and unit is the
 * plural unit word of the "every N units." text.
 */
public enum Frequency {

	SECONDLY("seconds"),
	MINUTELY("minutes"),
	HOURLY("hours"),
	DAILY("days"),
	WEEKLY("weeks"),
	MONTHLY("months"),
	YEARLY("years");

	public final String unit;

	Frequency(String unit) {
		this.unit = unit;
	}
}

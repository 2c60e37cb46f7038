package com.ixnoto.widgets.core.calendar.model;

/**
 * A calendar event instance with an extra text value
 *
 */
public class ExtendedCalendarEvent extends CalendarEventInstance {
    /**
     * Extra text attached to the event
     */
	private String extraText;

	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}

	/**
	 * Null until setExtraText is called.
	 */
	public String getExtraText() {
		return extraText;
	}

	/**
	 * A birthday's contact lookup key is held as its extra text.
	 */
	public void setLookupKey(String lookupKey) {
		setExtraText(lookupKey);
	}

}
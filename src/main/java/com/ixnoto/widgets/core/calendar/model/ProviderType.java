package com.ixnoto.widgets.core.calendar.model;

/**
 * All available provider types
 * @see CalendarProvider
 * @see ProviderAdapter
 *
 */
public enum ProviderType {
	/**
	 * Ordinals are saved in preferences and in unique ids, so the order must not change.
	 */
	GOOGLE_API_1,
	GOOGLE_API_8, 
	GOOGLE_API_14,
	MOTOROLA_DROID_CORP,
	HTC_API_1,
	HTC_API_8,
	LG_CALENDAR,
	TOUCHDOWN
};

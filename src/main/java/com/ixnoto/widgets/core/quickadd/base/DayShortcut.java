/*
 * Named day references: today, tomorrow, the day after, and shortcut variants.
 */
package com.ixnoto.widgets.core.quickadd.base;

public enum DayShortcut {

	TODAY,
	TODAY_SHOURCUT1,	
	TOMORROW,
	TOMORROW_SHORTCUT1,
	TOMORROW_SHORTCUT2,	
	DAY_AFTER_TOMORROW	
}

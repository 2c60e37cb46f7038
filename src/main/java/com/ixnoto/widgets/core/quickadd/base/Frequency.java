/*
 * Repeat frequencies from hourly to yearly, including two daily variants.
 */
package com.ixnoto.widgets.core.quickadd.base;

public enum Frequency {

	HOURLY,
	DAILY1,
	DAILY2,
	WEEKLY,
	MONTHLY,
	YEARLY
}

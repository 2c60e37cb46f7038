/*
 * Fixed times of day: the current moment, noon and midnight.
 */
package com.ixnoto.widgets.core.quickadd.base;

public enum TimeOfDay {

	NOW,	
	NOON,
	MIDNIGHT	
}

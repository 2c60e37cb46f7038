/*
 * Ordinal words from first to tenth; ordinal() runs from 0 for FIRST to 9.
 */
package com.ixnoto.widgets.core.quickadd.base;

public enum Ordinal {

	FIRST,
	SECOND,
	THIRD,
	FOURTH,
	FIFTH,
	SIXTH,
	SEVENTH,
	EIGHTH,
	NINTH,
	TENTH
}

package com.ixnoto.widgets.core.quickadd.base;

// Constant names match DateFormat.getDateFormatOrder() and are looked up via valueOf
public enum DateOrder {

	/**
	 * Also picks the capture-group order in the DateUtils2 regexes and setDate.
	 */
	dMy,
	
	Mdy,
	
	yMd
}

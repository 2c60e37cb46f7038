/*
 * Pairs a tab's fragment class with its arguments; TabsPagerAdapter uses it as the tab tag.
 */
package com.ixnoto.widgets.core.main;

import android.os.Bundle;

final class TabInfo {
	final Class fragmentClass;
	final Bundle arguments;

	TabInfo(Class clss, Bundle args) {
		fragmentClass = clss;
		arguments = args;
	}
	
}

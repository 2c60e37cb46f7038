/*
 * Row data for the app list: the owning picker, a label and application info, where the adapter
 * shows a null info as the default choice.
 */
package com.ixnoto.widgets.core.base.common;

import android.content.pm.ApplicationInfo;

public class AppEntry {

	final AppPicker picker;
	CharSequence label;
	ApplicationInfo info;

	public AppEntry(AppPicker appPicker) {
		this.picker = appPicker;
	}
}

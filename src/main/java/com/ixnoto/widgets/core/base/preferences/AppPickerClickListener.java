package com.ixnoto.widgets.core.base.preferences;

import android.content.Intent;
import android.preference.Preference;

import com.ixnoto.widgets.core.base.common.AppPicker;

/**
 * Opens the app picker; its answer comes back to onActivityResult with request code 1.
 */
class AppPickerClickListener implements Preference.OnPreferenceClickListener {
	final CommonPreferencesActivity activity;

	AppPickerClickListener(CommonPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.startActivityForResult(new Intent(activity, AppPicker.class), 1);
		return true;
	}
}

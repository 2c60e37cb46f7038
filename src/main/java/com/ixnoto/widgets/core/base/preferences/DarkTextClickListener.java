package com.ixnoto.widgets.core.base.preferences;

import android.preference.Preference;

/**
 * Click on the dark text checkbox. Returns false so the checkbox toggles as usual and its change
 * is stored through onPreferenceChange.
 */
class DarkTextClickListener implements Preference.OnPreferenceClickListener {
	final ThemePreferencesActivity activity;

	DarkTextClickListener(ThemePreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}
}

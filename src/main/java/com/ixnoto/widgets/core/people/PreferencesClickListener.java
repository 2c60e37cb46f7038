/*
 * Sets the preferences activity's changed flag on any click of the preference it is attached to.
 * It returns false so the default click handling still runs.
 */
package com.ixnoto.widgets.core.people;

import android.preference.Preference;

class PreferencesClickListener implements Preference.OnPreferenceClickListener {
	final PeoplePreferencesActivity activity;

	PreferencesClickListener(PeoplePreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.changed = true;
		return false;
	}
}

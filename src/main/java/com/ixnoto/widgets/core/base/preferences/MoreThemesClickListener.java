/*
 * Opens a market search for theme packages and consumes the click.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * Opens the store's search for theme packages (their labels carry "APW Theme").
 */
class MoreThemesClickListener implements Preference.OnPreferenceClickListener {
	final ThemePreferencesActivity activity;

	MoreThemesClickListener(ThemePreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Without an app for market: links, the exception is dropped and nothing opens, but the
		// click still counts as handled.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=APW%20Theme")));
		} catch (ActivityNotFoundException e) {
		}
		return true;
	}
}

package com.ixnoto.widgets.core.base.preferences;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the widget's theme screen. Started for a result so the theme screen knows its caller.
 */
class ThemesClickListener implements Preference.OnPreferenceClickListener {
	final CommonPreferencesActivity activity;

	ThemesClickListener(CommonPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent(activity, ThemePreferencesActivity.class);
		intent.putExtra("appWidgetId", activity.widgetId);
		// The theme screen stores its own values, so the settings screen reloads the widget on closing.
		activity.changed = true;
		activity.startActivityForResult(intent, 2);
		return true;
	}
}

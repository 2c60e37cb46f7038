/*
 * Backs the settings screen for one widget's Facebook feed. onCreate prepares PreferenceStore,
 * inflates the XML preferences and reads the widget id from the launching intent, closing at once
 * if none is given. It then wires the login, logout and cache-clear entries, fills the integration
 * list from FacebookApp, and restores stored values. When the screen finishes, commitChanges
 * starts FacebookUpdateService with a refresh request, a manual reload request, or both.
 */
package com.ixnoto.widgets.core.facebook;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.CommonPreferencesActivity;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class FacebookPreferencesActivity extends CommonPreferencesActivity {

	private Preference loginPreference;
	private Preference logoutPreference;
	private Preference cacheClearPreference;
	private ListPreference integratePreference;
	private CheckBoxPreference showWallPreference;

	private void setupPreferences() {
		loginPreference = findPreference("FacebookAccountLogin");
		// Login and logout open the same activity and differ only in the "action" extra.
		loginPreference.setIntent(new Intent(this, FacebookLoginActivity.class).putExtra("action", "login"));

		logoutPreference = findPreference("FacebookAccountLogout");
		logoutPreference.setIntent(new Intent(this, FacebookLoginActivity.class).putExtra("action", "logout"));

		cacheClearPreference = findPreference("CacheClear");
		cacheClearPreference.setOnPreferenceClickListener(new ClearCacheClickListener(this));

		FacebookApp[] values = FacebookApp.values();
		String[] entryValues = new String[values.length];
		String[] entries = new String[values.length];
		// Entries and entryValues share an index, so choosing label i stores the code of
		// FacebookApp i as a decimal string.
		for (int i = 0; i < values.length; i++) {
			entries[i] = values[i].getDisplayName();
			entryValues[i] = Integer.toString(values[i].getCode());
		}
		integratePreference = (ListPreference) findPreference("FacebookIntegrateWith-%d");
		integratePreference.setEntries(entries);
		integratePreference.setEntryValues(entryValues);
		// The key is read with this widget's id, and "0" is the fallback when nothing is stored.
		String value = PreferenceStore.getString(this, widgetId, "FacebookIntegrateWith-%d", "0");
		integratePreference.setValue(value);
		// This must come after setValue so getEntry returns the label of the stored code; a value
		// that matches no code gives a null entry.
		integratePreference.setSummary(getString(R.string.integrate_with_summary) + "\n" + getString(R.string.selected) + " " + integratePreference.getEntry());
		integratePreference.setOnPreferenceChangeListener(this);

		showWallPreference = (CheckBoxPreference) findPreference("FacebookShowWallOnNews-%d");
		showWallPreference.setChecked(PreferenceStore.getBoolean(this, widgetId, "FacebookShowWallOnNews-%d", false));
		showWallPreference.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void commitChanges() {
		super.commitChanges();
		if (isFinishing()) {
			// Clearing changed means a second call while finishing does not send another refresh.
			if (changed || firstRun) {
				changed = false;
				Intent updateIntent = new Intent(this, FacebookUpdateService.class);
				updateIntent.setAction("com.ixnoto.widgets.core.action.REFRESH");
				updateIntent.putExtra("appWidgetId", widgetId);
				startService(updateIntent);
			}
			// A first run sends both the refresh and the manual reload.
			if (hasPendingChanges() || firstRun) {
				Intent updateIntent = new Intent(this, FacebookUpdateService.class);
				updateIntent.setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD");
				updateIntent.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true);
				startService(updateIntent);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This runs before super.onCreate so the store is ready before any preference is read.
		PreferenceStore.init(getApplicationContext(), null);

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.facebook_preferences);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// An intent without the id extra leaves the invalid id, and the screen closes before any
		// preference is set up.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		refreshProStatus();

		setupPreferences();
		setupScrolling();
		setupThemesLink();
		setupAppPicker();

		// 3600000 ms is 60 × 60 × 1000, so the default interval is one hour.
		setupIntervalPref("FACEBOOK_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", "FACEBOOK_UPDATE_INTERVAL", 3600000L); //1 Hour
	}

}

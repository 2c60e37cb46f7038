/*
 * Per-widget Twitter settings screen. onCreate loads the preference XML, reads the widget id from
 * the launching intent and finishes if it has none; otherwise it sets up the Twitter-specific
 * preferences and the shared ones from the base activity. Login and logout open
 * TwitterLoginActivity with the matching action, cache clearing uses a click listener, the
 * integrate-with list is built from TwitterLauncher.LAUNCHERS, and the mentions checkbox mirrors
 * the stored flag. When the screen finishes, commitChanges asks TwitterUpdateService to refresh
 * this widget and, separately, to reload the cache.
 */
package com.ixnoto.widgets.core.twitter;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.CommonPreferencesActivity;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class TwitterPreferencesActivity extends CommonPreferencesActivity {
	
	private ListPreference integrateWithPreference;
	private Preference loginPreference;
	private Preference logoutPreference;
	private CheckBoxPreference mentionsPreference;
	private Preference cacheClearPreference;
	
	private void setupPreferences() {
		loginPreference = findPreference("TwitterAccountLogin");
		loginPreference.setIntent(new Intent(this, TwitterLoginActivity.class).putExtra("action", "login"));
		
		logoutPreference = findPreference("TwitterAccountLogout");
		logoutPreference.setIntent(new Intent(this, TwitterLoginActivity.class).putExtra("action", "logout"));
				
		cacheClearPreference = findPreference("CacheClear");
		cacheClearPreference.setOnPreferenceClickListener(new ClearCacheClickListener(this));
		
		// Integrate with...
		String[] integrateNames = new String[TwitterLauncher.LAUNCHERS.length];
		String[] integrateValues = new String[TwitterLauncher.LAUNCHERS.length];
		for(int i = 0; i < TwitterLauncher.LAUNCHERS.length; i++) {
			integrateNames[i] = TwitterLauncher.LAUNCHERS[i].getName();
			integrateValues[i] = Integer.toString(TwitterLauncher.LAUNCHERS[i].getType());
		}
		
		integrateWithPreference = (ListPreference) findPreference("TwitterIntegrateWith-%d");
		integrateWithPreference.setEntries(integrateNames);
		integrateWithPreference.setEntryValues(integrateValues);
		integrateWithPreference.setValue(PreferenceStore.getString(this, widgetId, "TwitterIntegrateWith-%d", Integer.toString(0)));
		// The summary appends the label of the currently selected entry to the fixed summary text.
		String selectedLabel = getString(R.string.integrate_with_summary) + "\n" + getString(R.string.selected) + " " + integrateWithPreference.getEntry();
		integrateWithPreference.setSummary(selectedLabel);
		integrateWithPreference.setOnPreferenceChangeListener(this);
		
		// Show @mentions on Timeline
		mentionsPreference = (CheckBoxPreference) findPreference("TwitterMentionsOnTimeline-%d");
		mentionsPreference.setChecked(PreferenceStore.getBoolean(this, widgetId, "TwitterMentionsOnTimeline-%d", false));
		mentionsPreference.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void commitChanges() {
		super.commitChanges();
		
		// Both service requests are sent only while the screen is finishing, not on every commit.
		if(isFinishing()) {
			// changed is cleared so a later commit doesn't send the same refresh again; a first
			// run always triggers a refresh.
			if(changed || firstRun) {
				changed = false;
				
				/** CALL THE SERVICE INTO DOING THE REFRESH (REFILL CACHE) */
				Intent i = new Intent(this, TwitterUpdateService.class);
				i.setAction("com.ixnoto.widgets.core.action.REFRESH");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);				
				startService(i);
			}
			
			// The reload request is marked manual and, unlike the refresh, carries no widget id.
			if(hasPendingChanges() || firstRun) {
				// Ok, asked to do cache refill
				Intent intent = new Intent(this, TwitterUpdateService.class);
				intent.setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD");
				intent.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true);
				startService(intent);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		PreferenceStore.init(getApplicationContext(), null);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.twitter_preferences);

		Bundle extras = getIntent().getExtras(); 
		if(extras != null)
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Without a valid widget id there is no widget to configure.
		if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();
		else {
			refreshProStatus();
			
			setupPreferences();
			setupScrolling();
			setupThemesLink();
			setupAppPicker();
			// The default interval is 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
			setupIntervalPref("TWITTER_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", "TWITTER_UPDATE_INTERVAL", 60 * 60 * 1000L);
		}
	}
}

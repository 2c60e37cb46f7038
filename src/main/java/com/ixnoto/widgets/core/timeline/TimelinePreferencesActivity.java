/*
 * Shows the per-widget settings screen of the timeline widget. onCreate loads the XML preferences
 * and reads the widget id; an invalid id closes the screen, and a valid one wires the account,
 * cache, integration and timeline-filter preferences. The two filter checkboxes use the same keys
 * that TimelineContentProvider reads when it builds its query. When the screen finishes,
 * commitChanges starts TimelineUpdateService with a refresh for this widget, a manual reload, or
 * both.
 */
package com.ixnoto.widgets.core.timeline;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.CommonPreferencesActivity;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.FacebookApp;
import com.ixnoto.widgets.core.facebook.FacebookLoginActivity;
import com.ixnoto.widgets.core.twitter.TwitterLauncher;
import com.ixnoto.widgets.core.twitter.TwitterLoginActivity;

public class TimelinePreferencesActivity extends CommonPreferencesActivity {
	private Preference facebookLoginPref;
	private Preference facebookLogoutPref;
	private Preference twitterLoginPref;
	private Preference twitterLogoutPref;
	private Preference cacheClearPref;
	private ListPreference facebookIntegrateWithPref;
	private CheckBoxPreference facebookShowWallPref;
	private ListPreference twitterIntegrateWithPref;
	private CheckBoxPreference twitterMentionsPref;
	
	/**
	 * Each account entry opens the login activity for its service with an "action" extra of
	 * "login" or "logout". The same two activities serve both actions.
	 */
	private void setupPreferences() {
		facebookLoginPref = findPreference("FacebookAccountLogin");
		facebookLoginPref.setIntent(
				new Intent(this, FacebookLoginActivity.class)
				.putExtra("action", "login")
		);
		
		facebookLogoutPref = findPreference("FacebookAccountLogout");
		facebookLogoutPref.setIntent(
				new Intent(this, FacebookLoginActivity.class)
				.putExtra("action", "logout")
		);
		
		twitterLoginPref = findPreference("TwitterAccountLogin");
		twitterLoginPref.setIntent(
				new Intent(this, TwitterLoginActivity.class)
				.putExtra("action", "login")
		);
		
		twitterLogoutPref = findPreference("TwitterAccountLogout");
		twitterLogoutPref.setIntent(
				new Intent(this, TwitterLoginActivity.class)
				.putExtra("action", "logout")
		);
		
		cacheClearPref = findPreference("CacheClear");
		cacheClearPref.setOnPreferenceClickListener( new ClearCacheListener(this) );

		// Builds the list shown to the user from every FacebookApp. Each value is the code as
		// text, so code 0 becomes "0", which matches the stored default.
		FacebookApp[] apps = FacebookApp.values();
		String[] entries = new String[apps.length];
		String[] values = new String[apps.length];
		for (int i=0; i<apps.length; ++i) {
			entries[i] = apps[i].getDisplayName();
			values[i] = Integer.toString(apps[i].getCode());
		}
		
		facebookIntegrateWithPref = (ListPreference) findPreference("FacebookIntegrateWith-%d");
		facebookIntegrateWithPref.setEntries(entries);
		facebookIntegrateWithPref.setEntryValues(values);
		facebookIntegrateWithPref.setValue( PreferenceStore.getString(this, widgetId, "FacebookIntegrateWith-%d", "0") );
		// The summary is built after setValue, so it shows the entry for the stored value.
		facebookIntegrateWithPref.setSummary(getString(R.string.integrate_with_summary) + "\n"+getString(R.string.selected)+" " + facebookIntegrateWithPref.getEntry());
		facebookIntegrateWithPref.setOnPreferenceChangeListener(this);
		
		facebookShowWallPref = (CheckBoxPreference) findPreference("FacebookShowWallOnNews-%d");
		facebookShowWallPref.setChecked( PreferenceStore.getBoolean(this, widgetId, "FacebookShowWallOnNews-%d", false) );
		facebookShowWallPref.setOnPreferenceChangeListener(this);
		
		// Reuses the two arrays for the Twitter launchers; each value is the launcher type as
		// text.
		entries = new String[TwitterLauncher.LAUNCHERS.length];
		values = new String[TwitterLauncher.LAUNCHERS.length];
		for (int i=0; i<TwitterLauncher.LAUNCHERS.length; ++i) {
			entries[i] = TwitterLauncher.LAUNCHERS[i].getName();
			values[i] = Integer.toString(TwitterLauncher.LAUNCHERS[i].getType());
		}
        twitterIntegrateWithPref = (ListPreference) findPreference("TwitterIntegrateWith-%d");
        twitterIntegrateWithPref.setEntries(entries);
        twitterIntegrateWithPref.setEntryValues(values);
        twitterIntegrateWithPref.setValue( PreferenceStore.getString(this, widgetId, "TwitterIntegrateWith-%d", "0") );
        twitterIntegrateWithPref.setSummary(getString(R.string.integrate_with_summary) + "\n"+getString(R.string.selected)+" " + twitterIntegrateWithPref.getEntry());
        twitterIntegrateWithPref.setOnPreferenceChangeListener(this);
        
        twitterMentionsPref = (CheckBoxPreference) findPreference("TwitterMentionsOnTimeline-%d");
        twitterMentionsPref.setChecked( PreferenceStore.getBoolean(this, widgetId, "TwitterMentionsOnTimeline-%d", false) );
        twitterMentionsPref.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void commitChanges() {
		super.commitChanges();
		
		// Acts only while the activity is finishing, so passing commits start no service.
		if (isFinishing()) {
			// Resets changed before sending the refresh, so a later commit in the same finish does
			// not send a second refresh.
			if (changed || firstRun) {
				changed = false;
				Intent i = new Intent(this, TimelineUpdateService.class);
				i.setAction("com.ixnoto.widgets.core.action.REFRESH");
				i.putExtra("appWidgetId", widgetId);
				startService(i);
			}
			
			// This reload intent carries the manual flag but no widget id.
			if (hasPendingChanges() || firstRun) {
				Intent i = new Intent(this, TimelineUpdateService.class);
				i.setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD");
				i.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true);
				startService(i);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		PreferenceStore.init(getApplicationContext(), null);
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.timeline_preferences);
		
		// If there are no extras, widgetId keeps the value it already holds and is checked as it
		// is.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// An invalid id closes the screen before any preference is looked up or wired.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		else {
			refreshProStatus();
			setupPreferences();
			
			setupScrolling();
			setupThemesLink();
			setupAppPicker();
			setupIntervalPref("TIMELINE_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", 
					"TIMELINE_UPDATE_INTERVAL", 3600000L);
		}
	}
}

/*
 * Settings screen for one widget that offers backup, restore and a global statistics switch.
 * onCreate reads the widget id and name from the launching intent, routes clicks on the three
 * preferences to onPreferenceClick, and shows the stored statistics flag. Backup writes a chosen
 * set of keys for that widget to a .bak file under APW_BACKUP on external storage, and restore
 * reads that same file back into the store for the widget id. The activity result starts as
 * cancelled and becomes OK once a restore is attempted, and a successful restore is committed when
 * the activity stops.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.ixnoto.widgets.core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class AdvancedPreferencesActivity extends BasePreferencesActivity implements Preference.OnPreferenceClickListener {
	protected String widgetName;
	/**
	 * Backup and restore both build their path from this folder plus widgetName and ".bak", so the
	 * two always use the same file.
	 */
	final String backupDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "APW_BACKUP" + File.separator;
	protected Preference backupPreference;
	protected Preference restorePreference;
	protected CheckBoxPreference statisticsPreference;
	/**
	 * Set only after restoreFromFile reports success, and read in onStop to decide whether to
	 * commit.
	 */
	protected boolean widgetRestored = false;

	/**
	 * Stored under id 0 rather than the widget id, so the flag covers the whole app;
	 * WidgetsStatusTracker reads the same key with the same id.
	 */
	private boolean saveStatisticsEnabled() {
		PreferenceStore.putBoolean(this, 0, "StatisticsEnabled", statisticsPreference.isChecked());
		return true;
	}

	/**
	 * RESULT_OK is set whether or not the restore succeeded; only a success sets widgetRestored.
	 */
	private boolean restoreBackup() {
		String filePath = backupDirectory + widgetName + ".bak";
		
		if(PreferenceStore.restoreFromFile(getApplicationContext(), widgetId, filePath)) {
			Toast.makeText(this, "Restored " + filePath, Toast.LENGTH_SHORT).show();
			widgetRestored = true;
		} else {
			Toast.makeText(this, "Restore Failed", Toast.LENGTH_SHORT).show();
		}
		setResult(RESULT_OK);
		return true;
	}

	private boolean backupSettings() {
		// Pending store changes are committed before the keys are collected and written to the
		// file.
		PreferenceStore.commit();
		File backupDirectoryFile = new File(backupDirectory);
		// The return value is ignored, so an existing folder is not an error.
		backupDirectoryFile.mkdirs();
		String filePath = backupDirectory + widgetName + ".bak";
		// For widgetName "TWITTER" the list is TWITTER_UPDATE_INTERVAL,
		// TWITTER_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE, TwitterMaxItems and TwitterShowConversation;
		// any other widget gets only its two interval keys.
		List<String> keysToBackup = new ArrayList<String>();
		keysToBackup.add(widgetName + "_UPDATE_INTERVAL");
		keysToBackup.add(widgetName + "_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE");
		if (widgetName.equals("TWITTER")) {
			keysToBackup.add("TwitterMaxItems");
			keysToBackup.add("TwitterShowConversation");
		}
		
		if(PreferenceStore.backupToFile(getApplicationContext(), keysToBackup, widgetId, filePath))
			Toast.makeText(this, "Backup to " + filePath, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, "Backup Failed", Toast.LENGTH_SHORT).show();
		
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advanced_preferences);
		// Stays cancelled unless restoreBackup runs and replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		refreshProStatus();

		Intent intent = getIntent();
		// Fills the inherited widgetId, falling back to INVALID_APPWIDGET_ID when the extra is
		// absent.
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		widgetName = intent.getStringExtra("WIDGET");

		backupPreference = findPreference("Backup");
		backupPreference.setOnPreferenceClickListener(this);
		restorePreference = findPreference("Restore");
		restorePreference.setOnPreferenceClickListener(this);
		
		boolean statistics = PreferenceStore.getBoolean(this, 0, "StatisticsEnabled", false);
		statisticsPreference = (CheckBoxPreference) findPreference("StatisticsEnabled");
		statisticsPreference.setOnPreferenceClickListener(this);
		statisticsPreference.setChecked(statistics);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Preferences are matched by identity against the three stored fields; any other
		// preference returns false.
		if (preference == backupPreference)
			return backupSettings();
		else if (preference == restorePreference)
			return restoreBackup();
		else if (preference == statisticsPreference)
			return saveStatisticsEnabled();
		else
			return false;

	}

	@Override
	protected void onStop() {
		// Commits only after a successful restore, before the superclass stop.
		if(widgetRestored)
			PreferenceStore.commit();
		
		super.onStop();
	}
}

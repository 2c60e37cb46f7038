/*
 * Settings screen for QuickAdd: default duration, default reminder, assume-PM and fullscreen view.
 * Each control is loaded from PreferenceHelper using the same keys QuickAdd reads, and list
 * summaries follow the current choice.
 */
package com.ixnoto.widgets.core.quickadd;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.Arrays;

public class QuickAddPreferencesActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {
	private CheckBoxPreference fullscreenPref;
	private CheckBoxPreference assumePmPref;
	private ListPreference reminderPref;
	private ListPreference durationPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceStore.init(this.getApplicationContext(), null);
		super.onCreate(savedInstanceState);

		this.addPreferencesFromResource(R.xml.quickadd_preferences);

		// The value comes from PreferenceHelper with a fallback, "60" for duration and "15" for
		// reminder, and the summary then shows that value's label.
		durationPref = (ListPreference) findPreference("QuickAddDefaultDuration");
		durationPref.setValue(PreferenceHelper.getString(this, "QuickAddDefaultDuration", "60"));
		durationPref.setSummary(durationPref.getEntry());
		durationPref.setOnPreferenceChangeListener(this);

		reminderPref = (ListPreference) findPreference("QuickAddDefaultReminder");
		reminderPref.setValue(PreferenceHelper.getString(this, "QuickAddDefaultReminder", "15"));
		reminderPref.setSummary(reminderPref.getEntry());
		reminderPref.setOnPreferenceChangeListener(this);

		assumePmPref = (CheckBoxPreference) findPreference("QuickAddAssumePM");
		assumePmPref.setChecked(PreferenceHelper.getBoolean(this, "QuickAddAssumePM", false));
		assumePmPref.setOnPreferenceChangeListener(this);

		fullscreenPref = (CheckBoxPreference) findPreference("QuickAddFullscreenView");
		fullscreenPref.setChecked(PreferenceHelper.getBoolean(this, "QuickAddFullscreenView", false));
		fullscreenPref.setOnPreferenceChangeListener(this);

		// RESULT_OK is set up front, so leaving the screen in any way makes QuickAdd reload
		// calendars and parser settings.
		setResult(RESULT_OK);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;

			// This maps the new stored value to its label by position. For example, a value found
			// at index 2 of the entry values shows entries[2]. Checkbox preferences skip this
			// step, and returning true lets every change be saved.
			int labelIndex = Arrays.asList(listPreference.getEntryValues()).indexOf(newValue);

			listPreference.setSummary(listPreference.getEntries()[labelIndex]);
		}

		return true;
	}
}

package com.ixnoto.widgets.core.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import java.util.concurrent.TimeUnit;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.CommonPreferencesActivity;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

/**
 * Calendar Settings
 * 
 * Loads the per-widget calendar preferences into the settings screen and stores the changes
 * made by the user.
 */
public class CalendarPreferencesActivity extends CommonPreferencesActivity
		implements com.att.preference.colorpicker.c {

	/**
	 * Week start day preference
	 */
	private ListPreference weekStartPref;

	/**
	 * Hide recurring events preference
	 */
	private CheckBoxPreference hideRecurringPref;

	/**
	 * Hide declined events preference
	 */
	private CheckBoxPreference hideDeclinedPref;

	/**
	 * Calendar provider picker preference
	 */
	private Preference calendarProviderPref;
	/**
	 * Agenda view extra days look behind preference
	 */
	private ListPreference lookBehindPref;
	/**
	 * Show calendar events also from contacts
	 */
	CheckBoxPreference showContactsEventsPref;
	/**
	 * Hide recurring events in agenda view preference
	 */
	private CheckBoxPreference agendaHideRecurringPref;
	/**
	 * Hide declined events in agenda view preference
	 */
	private CheckBoxPreference agendaHideDeclinedPref;
	/**
	 * Show location field in agenda rows
	 */
	private CheckBoxPreference agendaShowLocationPref;
	/**
	 * Split multi-day events by days.  
	 */
	private CheckBoxPreference agendaSplitMultiDayPref;
	/**
	 * Compact rows in agenda.  
	 */
	private CheckBoxPreference agendaCompactRowHeightPref;
	/**
	 * Hide date for all-day events.  
	 */
	private CheckBoxPreference hideDateIfAllDayPref;
	/**
	 * Show countdown in agenda.  
	 */
	private CheckBoxPreference showCountdownPref;
	/**
	 * Agenda view days preference
	 */
	private ListPreference loadDaysPref;

	/**
	 * Calendar display style preference
	 */
	private ListPreference displayStylePref;
	/**
	 * Calibrate display preference
	 */
	private Preference calibratePref;

	/**
	 * Use QEI for adding events.
	 */
	private CheckBoxPreference useQeiPref;
	
	/**
	 * Disable the calibrate preference when the given display style is 1, enable it otherwise.
	 */
	private void onDisplayStyleChanged(String displayStyle) {
		// ListPreference values are strings, so the style is compared as text. Style "1" has
		// nothing to calibrate, so the calibrate entry is greyed out for it and enabled for every
		// other value.
		if (Integer.toString(1).equals(displayStyle)) {
			calibratePref.setEnabled(false);
		} else {
			calibratePref.setEnabled(true);
		}
	}
	
	/**
	 * Set up the calendar provider preference to open the SelectCalendarsActivity
	 */
	private void setupCalendarProviderPref() {
		// Preferences are found by their key template, "%d" included. The PreferenceStore calls
		// take widgetId alongside the same template.
		calendarProviderPref = findPreference("CalendarProvider-%d");
		Intent intent = new Intent(this, SelectCalendarsActivity.class)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		calendarProviderPref.setIntent(intent);
		calendarProviderPref.setOnPreferenceClickListener(new PreferenceChangedListener(this));
	}

	/**
	 * Setup Calendar preferences
	 */
	private void setupPreferences() {
		// Without pro, the stored values of locked options are removed first. The reads below then
		// find nothing stored and show their defaults.
		if (!proVersion) {
			// Remove locked pro-version preferences
			PreferenceStore.removeKeys(CalendarPreferencesActivity.this, widgetId, 
					new String[]{ "AgendaLookBehind-%d" });
			PreferenceStore.removeKeys(CalendarPreferencesActivity.this, widgetId, 
					new String[]{ "AgendaCompactRowHeight-%d" });
			PreferenceStore.removeKeys(CalendarPreferencesActivity.this, widgetId, 
					new String[]{ "AgendaShowLocation-%d" });
			PreferenceStore.removeKeys(CalendarPreferencesActivity.this, widgetId, 
					new String[]{ "AgendaSplitMultiDayEvents-%d" });
			PreferenceStore.removeKeys(CalendarPreferencesActivity.this, widgetId, 
					new String[]{ "AgendaLoadDays-%d" });
			PreferenceStore.removeKeys(CalendarPreferencesActivity.this, widgetId, 
					new String[]{ "CalendarDisplayStyle-%d" });
		}

		// Week start day
		weekStartPref = ((ListPreference) findPreference("CalendarWeekStartDay-%d"));
		weekStartPref.setValue(PreferenceStore.getString(CalendarPreferencesActivity.this, widgetId, 
				"CalendarWeekStartDay-%d", "0"));
		weekStartPref.setSummary(getString(R.string.selected) + " " + weekStartPref.getEntry());
		weekStartPref.setOnPreferenceChangeListener(this);

		// Calendar display style
		displayStylePref = (ListPreference) findPreference("CalendarDisplayStyle-%d");
		// The default "1" is the style that disables calibration, so a widget with no stored style
		// starts with the calibrate entry disabled.
		displayStylePref.setValue(PreferenceStore.getString(CalendarPreferencesActivity.this, widgetId, 
				"CalendarDisplayStyle-%d", Integer.toString(1)));
		if (proVersion) {
			displayStylePref.setSummary(getString(R.string.selected) + " " + displayStylePref.getEntry());
			displayStylePref.setOnPreferenceChangeListener(this);
		} else {
			// Without pro, the real style preference is swapped for a locked copy in the same
			// group. The copy gets no change listener, so nothing picked there is saved.
			PreferenceGroup gridOptionsGroup = (PreferenceGroup) findPreference("GridOptions");
			gridOptionsGroup.removePreference(displayStylePref);
			Preference proSummary = createLockedCopy(displayStylePref);
			proSummary.setSummary("Select between standard, colored or events timelines display");
			gridOptionsGroup.addPreference(proSummary);
		}
		
		// Calibrate display (landscape and portrait)
		calibratePref = findPreference("CalendarCalibrate");
		// Set the inactive description
		calibratePref.setSummary(R.string.calendar_calibrate_summary_inactive);
		// A missing flag reads as true, so this runs the first time for each widget. It clears the
		// flag and zeroes the stored landscape width and height. Setting changed makes
		// commitChanges send a reload. Later runs skip the block because the flag stays false.
		if (PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
					"CalendarCalibrateL-%d", true)) {
			PreferenceStore.putBoolean(CalendarPreferencesActivity.this, widgetId, 
					"CalendarCalibrateL-%d", false);
			PreferenceStore.putInt(CalendarPreferencesActivity.this, widgetId, 
					"CalendarCalibrateLW-%d", 0);
			PreferenceStore.putInt(CalendarPreferencesActivity.this, widgetId, 
					"CalendarCalibrateLH-%d", 0);
			changed = true;
		}
		// Same one-time reset for portrait.
		if (PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
					"CalendarCalibrateP-%d", true)) {
			PreferenceStore.putBoolean(CalendarPreferencesActivity.this, widgetId, 
					"CalendarCalibrateP-%d", false);
			PreferenceStore.putInt(CalendarPreferencesActivity.this, widgetId, 
					"CalendarCalibratePW-%d", 0);
			PreferenceStore.putInt(CalendarPreferencesActivity.this, widgetId, 
					"CalendarCalibratePH-%d", 0);
			changed = true;
		}
		calibratePref.setOnPreferenceClickListener(
				new CalibrationResetListener(CalendarPreferencesActivity.this));

		// Look behind
		this.lookBehindPref = ((ListPreference) findPreference("AgendaLookBehind-%d"));
		this.lookBehindPref.setValue(PreferenceStore.getString(CalendarPreferencesActivity.this, widgetId, 
				"AgendaLookBehind-%d", "0"));
		// The summary reads getEntry, so it must come after setValue or it shows the wrong entry.
		this.lookBehindPref.setSummary(getString(R.string.selected) + " " + lookBehindPref.getEntry());

		// Locked options are replaced by copies in "ScrollingParentCategory" that have no change
		// listener. The same pattern repeats for the agenda options below.
		if (proVersion) {
			this.lookBehindPref.setOnPreferenceChangeListener(this);
		} else {
			// Ad-hoc code for locking/unlocking
			PreferenceGroup g = (PreferenceGroup) findPreference("ScrollingParentCategory");
			g.removePreference(lookBehindPref);
			Preference newP = createLockedCopy(lookBehindPref);
			g.addPreference(newP);
		}

		// Compact row height
		agendaCompactRowHeightPref = ((CheckBoxPreference) findPreference("AgendaCompactRowHeight-%d"));
		agendaCompactRowHeightPref.setChecked(PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
				"AgendaCompactRowHeight-%d", false));
		if (proVersion) {
			agendaCompactRowHeightPref.setOnPreferenceChangeListener(this);
		} else {
			// Ad-hoc code for locking/unlocking
			PreferenceGroup g = (PreferenceGroup) findPreference("ScrollingParentCategory");
			g.removePreference(agendaCompactRowHeightPref);
			Preference newP = createLockedCopy(agendaCompactRowHeightPref);
			g.addPreference(newP);
		}

		// Do not show the date for all day events
		hideDateIfAllDayPref = ((CheckBoxPreference) findPreference("AgendaHideDateIfAllDay-%d"));
		hideDateIfAllDayPref.setChecked(PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
				"AgendaHideDateIfAllDay-%d", true));
		hideDateIfAllDayPref.setOnPreferenceChangeListener(this);

		// Show countdown in agenda
		showCountdownPref = ((CheckBoxPreference) findPreference("AgendaShowCountdown-%d"));
		showCountdownPref.setChecked(PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
				"AgendaShowCountdown-%d", false));
		showCountdownPref.setOnPreferenceChangeListener(this);

		// Show events from contacts
		showContactsEventsPref = 
				((CheckBoxPreference) findPreference("CalendarShowContactsEvents-%d"));
		showContactsEventsPref.setChecked(
				PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
				"CalendarShowContactsEvents-%d", false));
		showContactsEventsPref.setOnPreferenceChangeListener(this);
		// This preference has both listeners: a change listener for the checkbox value and a click
		// listener of its own.
		showContactsEventsPref.setOnPreferenceClickListener(
				new ContactsColorPickerListener(CalendarPreferencesActivity.this));

		// Hide recurring events in monthly view
		hideRecurringPref = ((CheckBoxPreference) findPreference("CalendarHideRecurring-%d"));
		hideRecurringPref.setChecked(PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
				"CalendarHideRecurring-%d", true));
		hideRecurringPref.setOnPreferenceChangeListener(this);

		// Hide declined events in monthly view
		hideDeclinedPref = ((CheckBoxPreference) findPreference("CalendarHideDeclined-%d"));
		hideDeclinedPref.setChecked(PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
			"CalendarHideDeclined-%d", true));
		hideDeclinedPref.setOnPreferenceChangeListener(this);

		// Hide recurring events in agenda view
		agendaHideRecurringPref = ((CheckBoxPreference) findPreference("AgendaHideRecurring-%d"));
		agendaHideRecurringPref.setChecked(PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
				"AgendaHideRecurring-%d", false));
		agendaHideRecurringPref.setOnPreferenceChangeListener(this);

		// Hide declined events in agenda view
		agendaHideDeclinedPref = ((CheckBoxPreference) findPreference("AgendaHideDeclined-%d"));
		agendaHideDeclinedPref.setChecked(PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
			"AgendaHideDeclined-%d", true));
		agendaHideDeclinedPref.setOnPreferenceChangeListener(this);

		// Show location in agenda rows
		agendaShowLocationPref = ((CheckBoxPreference) findPreference("AgendaShowLocation-%d"));
		agendaShowLocationPref.setChecked(PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
				"AgendaShowLocation-%d", false));
		if (proVersion) {
			agendaShowLocationPref.setOnPreferenceChangeListener(this);
		} else {
			// Ad-hoc code for locking/unlocking
			PreferenceGroup g = (PreferenceGroup) findPreference("ScrollingParentCategory");
			g.removePreference(agendaShowLocationPref);
			Preference newP = createLockedCopy(agendaShowLocationPref);
			g.addPreference(newP);
		}

		// Split multi-day events to a block of days 
		agendaSplitMultiDayPref = ((CheckBoxPreference) findPreference("AgendaSplitMultiDayEvents-%d"));
		agendaSplitMultiDayPref.setChecked(PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
				"AgendaSplitMultiDayEvents-%d", false));
		if (proVersion) {
			agendaSplitMultiDayPref.setOnPreferenceChangeListener(this);
		} else {
			// Ad-hoc code for locking/unlocking
			PreferenceGroup g = (PreferenceGroup) findPreference("ScrollingParentCategory");
			g.removePreference(agendaSplitMultiDayPref);
			Preference newP = createLockedCopy(agendaSplitMultiDayPref);
			g.addPreference(newP);
		}

		// Agenda view days setting
		loadDaysPref = ((ListPreference) findPreference("AgendaLoadDays-%d"));
		loadDaysPref.setValue(PreferenceStore.getString(CalendarPreferencesActivity.this, widgetId, 
				"AgendaLoadDays-%d", 
				Integer.toString(30)));
		loadDaysPref.setSummary(getString(R.string.selected) + " " + loadDaysPref.getEntry());
		if (proVersion) {
			loadDaysPref.setOnPreferenceChangeListener(this);
		} else {
			// Ad-hoc code for locking/unlocking
			PreferenceGroup g = (PreferenceGroup) findPreference("ScrollingParentCategory");
			g.removePreference(loadDaysPref);
			Preference newP = createLockedCopy(loadDaysPref);
			g.addPreference(newP);
		}

		// Use QEI for adding Event.
		useQeiPref = (CheckBoxPreference) findPreference("UseQEI-%d");
		useQeiPref.setChecked(PreferenceStore.getBoolean(CalendarPreferencesActivity.this, widgetId, 
				"UseQEI-%d", true));
		useQeiPref.setOnPreferenceChangeListener(this);
	}

	/**
	 * Commit preferences and force reload the calendar widget 
	 * if something changed or on first run.
	 */
	@Override
	protected void commitChanges() {
		// The superclass commit runs first. The reload is sent only when this screen changed
		// something or on first run.
		super.commitChanges();
		// Force reload calendar from Settings
		if (changed || firstRun) {
			// Cleared before starting the service so a second commit without new changes does not
			// reload again.
			changed = false;
			Intent startIntent = new Intent(this, CalendarUpdateService.class);
			startIntent.setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD");
			startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			startIntent.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true);
			startService(startIntent);
		}
	}

	/**
	 * Saves the selected color as the contacts events color preference.
	 */
	@Override
	public void a(int result) {
		// The value is committed here at once instead of waiting for commitChanges.
		PreferenceStore.putInt(CalendarPreferencesActivity.this, widgetId, 
				"CalendarContactsEventsColor-%d", result);
		PreferenceStore.commit();
	}

	/** 
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The store is initialised before super.onCreate, ahead of every other access in this
		// class.
		PreferenceStore.init(getApplicationContext(), null);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.calendar_preferences);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(        
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a widget id none of the setup runs. displayStylePref and calibratePref stay
		// unset, so nothing after this point may use them.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		} else {
			refreshProStatus();

			setupPreferences();
			setupCalendarProviderPref();
			setupScrolling();
			setupThemesLink();
			setupAppPicker();
			// Default update interval of one hour, which is 3,600,000 ms.
			setupIntervalPref(
					"CALENDAR_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", 
					"CALENDAR_UPDATE_INTERVAL", TimeUnit.HOURS.toMillis(1));
			
			// Applies the enabled state of the calibrate entry for the loaded style.
			onDisplayStyleChanged(displayStylePref.getValue());
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = super.onPreferenceChange(preference, newValue);
		// getValue still holds the old value while the change listener runs, so the new value is
		// read from newValue.
		if (preference.equals(displayStylePref)) {
			onDisplayStyleChanged(newValue.toString());
		}
		return result;
	}
}

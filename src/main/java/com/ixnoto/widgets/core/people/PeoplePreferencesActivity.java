/*
 * Edits one widget's people settings: the group shown, sort order, click action, display style and
 * visibility filters, all stored per widget id in PreferenceStore. onCreate reads the widget id
 * and closes when it is invalid; otherwise it builds the group list from the provider's
 * system_groups URI and the custom groups, binds each preference to its stored value, then sets up
 * scrolling and shared options. Choosing a group also stores its plain label as the group name.
 * When the activity finishes, commitChanges starts PeopleUpdateService to refresh or reload the
 * widget.
 */
package com.ixnoto.widgets.core.people;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.preferences.CommonPreferencesActivity;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;

public class PeoplePreferencesActivity extends CommonPreferencesActivity {
	private ListPreference groupIdPreference;
	private ListPreference sortOrderPreference;
	private ListPreference clickActionPreference;
	private ListPreference displayStylePreference;
	private CheckBoxPreference showInvisiblePreference;
	private CheckBoxPreference showOnlyWithPhonePreference;
	private CheckBoxPreference hideNamesPreference;
	private Preference customGroupsPreference;

	/**
	 * Plain group names kept parallel to the list entries: system group entries add a member count
	 * and custom ones a '[Custom] ' prefix, while labels hold only the name.
	 */
	ArrayList<CharSequence> groupLabels = new ArrayList<CharSequence>();

	/**
	 * Finds the position of entry among the displayed entries and returns the label at that
	 * position. Example: entries All, Starred, Family (4) with labels All, Starred, Family give
	 * Family for Family (4). If nothing matches, the index runs past the end and the exception
	 * path returns the first label.
	 */
	private String labelForEntry(CharSequence entry) {
		int index = 0;
		for (CharSequence groupEntry : groupIdPreference.getEntries()) {
			if (groupEntry.equals(entry))
				break;
			index++;
		}
		try {
			return groupLabels.get(index).toString();
		} catch (Exception ex) {
			return groupLabels.get(0).toString();
		}
	}

	private void initPreferences() {
		sortOrderPreference = (ListPreference) findPreference("PeopleSortOrder-%d");
		// Each list is set from the stored string before its summary is built, since getEntry
		// reads the current value; the defaults 1, 0 and 0 agree with those buildPeopleCursor
		// uses.
		sortOrderPreference.setValue(PreferenceStore.getString(this, widgetId, "PeopleSortOrder-%d", Integer.toString(1)));
		sortOrderPreference.setSummary(getString(R.string.selected) + " " + sortOrderPreference.getEntry());
		sortOrderPreference.setOnPreferenceChangeListener(this);

		clickActionPreference = (ListPreference) findPreference("PeopleClickAction-%d");
		clickActionPreference.setValue(PreferenceStore.getString(this, widgetId, "PeopleClickAction-%d", Integer.toString(0)));
		clickActionPreference.setSummary(getString(R.string.selected) + " " + clickActionPreference.getEntry());
		clickActionPreference.setOnPreferenceChangeListener(this);

		displayStylePreference = (ListPreference) findPreference("PeopleDisplayStyle-%d");
		displayStylePreference.setValue(PreferenceStore.getString(this, widgetId, "PeopleDisplayStyle-%d", Integer.toString(0)));
		displayStylePreference.setSummary(getString(R.string.selected) + " " + displayStylePreference.getEntry());
		displayStylePreference.setOnPreferenceChangeListener(this);

		showInvisiblePreference = (CheckBoxPreference) findPreference("PeopleShowInvisible-%d");
		showInvisiblePreference.setChecked(PreferenceStore.getBoolean(this, widgetId, "PeopleShowInvisible-%d", false));
		showInvisiblePreference.setOnPreferenceChangeListener(this);

		hideNamesPreference = (CheckBoxPreference) findPreference("PeopleHideNames-%d");
		hideNamesPreference.setChecked(PreferenceStore.getBoolean(this, widgetId, "PeopleHideNames-%d", false));
		hideNamesPreference.setOnPreferenceChangeListener(this);
		// The hide-names preference starts out on screen from the XML, so the flag is set here;
		// updateSonyFixEnabled relies on it to remove or add the preference only once.
		hideNamesAdded = true;

		showOnlyWithPhonePreference = (CheckBoxPreference) findPreference("PeopleShowOnlyWithPhone-%d");
		showOnlyWithPhonePreference.setChecked(PreferenceStore.getBoolean(this, widgetId, "PeopleShowOnlyWithPhone-%d", true));
		showOnlyWithPhonePreference.setOnPreferenceChangeListener(this);

		customGroupsPreference = findPreference("PeopleCustomGroupsManager");
		// Without proVersion the custom groups manager is swapped for a locked copy from
		// createLockedCopy in the ToolsSection group.
		if (proVersion) {
			customGroupsPreference.setIntent(new Intent(this, CustomGroupsManager.class));
			customGroupsPreference.setOnPreferenceClickListener(new PreferencesClickListener(this));
		} else {
			PreferenceGroup toolsCategory = (PreferenceGroup) findPreference("ToolsSection");
			toolsCategory.removePreference(customGroupsPreference);
			toolsCategory.addPreference(createLockedCopy(customGroupsPreference));
		}
	}

	private void loadGroupEntries() {
		// Rebuilt on every call, and each cursor is closed after reading; custom groups are
		// queried only with proVersion, sorted by name.
		Cursor allGroups = getContentResolver().query(PeopleContentProvider.CONTENT_URI.buildUpon().appendEncodedPath("system_groups").build(), null, null, null, null);
		Cursor customGroups = null;
		if (proVersion) {
			customGroups = getContentResolver().query(CustomGroupsManager.groupsUri, null, null, null, CustomGroupsColumns.CG_NAME.name() + " COLLATE LOCALIZED ASC");
		}

		// Two fixed entries plus one per row: 3 system groups and 2 custom groups give 7 slots. A
		// null cursor adds nothing.
		int groupCount = 2;
		if (allGroups != null)
			groupCount += allGroups.getCount();
		if (customGroups != null)
			groupCount += customGroups.getCount();
		CharSequence[] groupEntries = new CharSequence[groupCount];
		CharSequence[] groupEntryValues = new CharSequence[groupCount];

		groupLabels.clear();

		// Always add these groups
		groupEntries[0] = getString(R.string.people_allcontacts);
		groupLabels.add(groupEntries[0]);
		// Value 0 stands for all contacts and -1 for starred; the provider passes such ids to its
		// group filter.
		groupEntryValues[0] = String.valueOf(0);
		groupEntries[1] = getString(R.string.people_starred);
		groupLabels.add(groupEntries[1]);
		groupEntryValues[1] = String.valueOf(-1);

		int index = 2;
		if (allGroups != null) {
			while (allGroups.moveToNext()) {
				groupEntryValues[index] = allGroups.getString(allGroups.getColumnIndex(Groups._ID));
				// SYSTEM_ID, when present, is used as the label in preference to TITLE.
				String title = allGroups.getString(allGroups.getColumnIndex(Groups.SYSTEM_ID));
				if (title == null) {
					title = allGroups.getString(allGroups.getColumnIndex(Groups.TITLE));
				}
				groupLabels.add(title);
				String description = title + String.format(" (%d)", allGroups.getInt(allGroups.getColumnIndex(Groups.SUMMARY_COUNT)));
				groupEntries[index] = description;
				index++;
			}
			allGroups.close();
		}
		if (customGroups != null) {
			while (customGroups.moveToNext()) {
				// Custom values carry '__custom_' and the row id, e.g. __custom_7, which the
				// provider parses back to join on that group's members. Columns are read by
				// CustomGroupsColumns ordinal, relying on the query's column order matching that
				// enum.
				groupEntryValues[index] = "__custom_" + customGroups.getInt(CustomGroupsColumns._id.ordinal());
				String title = customGroups.getString(CustomGroupsColumns.CG_NAME.ordinal());
				if (title == null)
					title = "";
				groupLabels.add(title);
				groupEntries[index] = "[Custom] " + title;
				index++;
			}
			customGroups.close();
		}

		groupIdPreference = (ListPreference) findPreference("PeopleGroupId-%d");
		groupIdPreference.setEntries(groupEntries);
		groupIdPreference.setEntryValues(groupEntryValues);
		String selectedGroupId = PreferenceStore.getString(this, widgetId, "PeopleGroupId-%d", "0");
		// A stored group that is no longer listed, e.g. a deleted one, resets to all contacts and
		// flags the settings as changed so the widget is refreshed.
		boolean found = false;
		for (CharSequence availableEntry : groupEntryValues) {
			if (availableEntry.toString().equals(selectedGroupId)) {
				found = true;
				break;
			}
		}
		if (!found) {
			selectedGroupId = "0";
			PreferenceStore.putString(this, widgetId, "PeopleGroupId-%d", "0");
			changed = true;
		}
		groupIdPreference.setValue(selectedGroupId);
		groupIdPreference.setSummary(getString(R.string.selected) + " " + groupIdPreference.getEntry());
		groupIdPreference.setOnPreferenceChangeListener(this);
		// The plain name of the selected group is stored next to its id and committed right away.
		PreferenceStore.putString(this, widgetId, "PeopleGroupName-%d", labelForEntry(groupIdPreference.getEntry()));
		PreferenceStore.commit();
	}

	@Override
	protected void commitChanges() {
		super.commitChanges();

		// REFRESH targets this widget and runs when settings changed or on first setup; changed is
		// cleared so it is not sent again.
		if (this.isFinishing() && (changed || firstRun)) {
			changed = false;
			Intent updateIntent = new Intent(this, PeopleUpdateService.class);
			updateIntent.setAction("com.ixnoto.widgets.core.action.REFRESH");
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			this.startService(updateIntent);
		}

		// A separate reload with the manual flag runs when the base class reports pending changes
		// or on first setup, and carries no widget id. Both intents can be sent in the same
		// finish.
		if (this.isFinishing() && (hasPendingChanges() || firstRun)) {
			Intent updateIntent = new Intent(this, PeopleUpdateService.class);
			updateIntent.setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD");
			updateIntent.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true);
			this.startService(updateIntent);
		}
	}

	@Override
	protected void updateSonyFixEnabled(PreferenceGroup scrollCategory, int scrollingType) {
		// After the base handling, hide-names is removed for scroll type 2 with scroll support 1
		// and put back for any other combination; hideNamesAdded keeps the remove and the add from
		// repeating.
		super.updateSonyFixEnabled(scrollCategory, scrollingType);

		// The hide-names option is not offered for scroll type 2 with scroll support
		if (scrollingType == 2 && WidgetBase.getScrollSupport(this, widgetId) == 1) {
			// Hide label_visibility if visible
			if (hideNamesAdded) {
				scrollCategory.removePreference(hideNamesPreference);
				hideNamesAdded = false;
			}
		} else {
			if (!hideNamesAdded) {
				scrollCategory.addPreference(hideNamesPreference);
				hideNamesAdded = true;
			}
		}
	}

	private boolean hideNamesAdded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The store is initialised with the application context before anything else in the
		// activity runs.
		PreferenceStore.init(this.getApplicationContext(), null);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.people_preferences);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a valid widget id there is nothing to configure, so the activity closes.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		} else {
			// Order matters: loadGroupEntries and initPreferences both branch on proVersion, and
			// initPreferences sets hideNamesPreference and its flag before updateSonyFixEnabled
			// uses them.
			refreshProStatus();
			loadGroupEntries();
			initPreferences();
			setupScrolling();
			setupThemesLink();
			setupAppPicker();
			setupIntervalPref("PEOPLE_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", "PEOPLE_UPDATE_INTERVAL", AlarmManager.INTERVAL_HALF_DAY);
			// Apply the current scrolling type to the dependent preferences
			if (scrollTypePref != null) {
				try {
					PreferenceGroup scrollCategory = (PreferenceGroup) findPreference("ScrollingParentCategory");
					// The scroll type is stored as a string; a parse failure or missing category
					// is logged and the scroll-dependent preferences stay as they are.
					updateSonyFixEnabled(scrollCategory, Integer.parseInt(scrollTypePref.getValue()));
				} catch (Exception ex) {
					Log.e("BasePreferencesActivity", ex.getMessage());
				}
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.equals(groupIdPreference)) {
			// Maps the new value to its position in the entry values, then to the displayed entry
			// and its plain label, and stores that label for the widget.
			int index = Arrays.asList(groupIdPreference.getEntryValues()).indexOf(newValue);
			CharSequence entry = groupIdPreference.getEntries()[index];
			PreferenceStore.putString(this, widgetId, "PeopleGroupName-%d", labelForEntry(entry));
			PreferenceStore.commit();
		} else if (preference.equals(displayStylePreference) && newValue != null) {
			// Changing the display style flags this widget's theme as dirty.
			PreferenceStore.putBoolean(this, widgetId, "ThemeDirty-%d", true);
			PreferenceStore.commit();
		}

		// Every change is still passed to the base class.
		return super.onPreferenceChange(preference, newValue);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Reloading on resume rebuilds the group list, so groups changed elsewhere appear when
			// returning to this screen.
			loadGroupEntries();
		}
	}
}

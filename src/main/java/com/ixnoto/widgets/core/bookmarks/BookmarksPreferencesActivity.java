/*
 * Builds the per-widget settings screen for a bookmarks widget. It loads stored values into the
 * sort-order, display-style and content-source list preferences, shows each choice in its summary,
 * and sends changes back into this activity. onCreate must set up the preference store, inflate
 * the XML and get a valid widget id before the init methods run, because they look up preferences
 * by key and read values per widget. Changing the content source clears the widget's stored folder
 * and account keys and enables or disables the account selector. Committing starts
 * BookmarksUpdateService with a reload request.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.CommonPreferencesActivity;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.ArrayList;

public class BookmarksPreferencesActivity extends CommonPreferencesActivity {

	private ListPreference sortOrderPreference;
	private ListPreference displayStylePreference;
	private Preference createThumbnailsPreference;
	private ListPreference contentProviderPreference;
	/**
	 * Stays null before Honeycomb, where the entry is removed from the screen;
	 * refreshPreferenceState checks for that.
	 */
	private Preference accountSelectorPreference;
	
	/**
	 * Both callers pass a content-source value, not a sort-order value. With pro enabled, source
	 * "3" or "4" adds a not-supported notice above the sort summary. The account selector is
	 * enabled only for source "4". When resetAccount is true, its click listener is run directly
	 * so the user is asked for an account right after switching.
	 */
	private void refreshPreferenceState(Object newValue, boolean resetAccount) {
		
		if(proVersion) {
			String sortOrderStr = getString(R.string.selected) + " " + sortOrderPreference.getEntry();
			if(newValue != null && (newValue.equals(Integer.toString(4)) || newValue.equals(Integer.toString(3)))) {
				sortOrderStr = getString(R.string.bookmarks_sort_order_summary_not_supported) + "\n" + sortOrderStr;
			}
			sortOrderPreference.setSummary(sortOrderStr);		
		}
		
		if(accountSelectorPreference != null) {
			
			if(newValue.equals(Integer.toString(4))) {
				accountSelectorPreference.setEnabled(true);
				if(resetAccount) {
					accountSelectorPreference.getOnPreferenceClickListener().onPreferenceClick(accountSelectorPreference);
				}
			} else {
				accountSelectorPreference.setEnabled(false);
			}
			
		}
	}
	
	private void initSortAndStylePreferences() {
		// Without pro, any stored sort order is deleted, so the read below falls back to the
		// default "0".
		if(!proVersion) {
			PreferenceStore.removeKeys(this, widgetId, "BookmarksSortOrder-%d");
		}
		
		// Sort order
		sortOrderPreference = (ListPreference)findPreference("BookmarksSortOrder-%d");
		// setValue must come before getEntry, which returns the label that matches the current
		// value.
		sortOrderPreference.setValue(PreferenceStore.getString(this, widgetId, "BookmarksSortOrder-%d", Integer.toString(0)));

		String sortOrderStr = getString(R.string.selected) + " " + sortOrderPreference.getEntry();
		sortOrderPreference.setSummary(sortOrderStr);
		
		
		if(proVersion) {
			sortOrderPreference.setOnPreferenceChangeListener(this);
		} else {
			// Insert a duplicate locked version
			PreferenceGroup parent = (PreferenceGroup)findPreference("ScrollingParentCategory");
			// The live preference is swapped for the copy from createLockedCopy, so the real one
			// is no longer shown or changed.
			parent.removePreference(sortOrderPreference);
			parent.addPreference(createLockedCopy(sortOrderPreference));
		}
		
		displayStylePreference = (ListPreference)findPreference("BookmarksDisplayStyle-%d");
		displayStylePreference.setValue(PreferenceStore.getString(this, widgetId, "BookmarksDisplayStyle-%d", Integer.toString(0)));

		String displayStyleStr = getString(R.string.selected) + " " + displayStylePreference.getEntry();
		displayStylePreference.setSummary(displayStyleStr);
		
		displayStylePreference.setOnPreferenceChangeListener(this);
		
		createThumbnailsPreference = findPreference("BookmarksCreateThumbnails");
		// Tapping this entry opens BookmarksThumbnailMaker through its intent; no change listener
		// is involved.
		createThumbnailsPreference.setIntent(new Intent(this, BookmarksThumbnailMaker.class));
	}
	
	private void initContentProviderPreference() {
		
		contentProviderPreference = (ListPreference)findPreference("BookmarksContentProvider-%d");
		
		// Labels and values are built as parallel lists and must stay index-aligned. Value "4"
		// exists only on Honeycomb or later, so older devices offer three sources with values "0",
		// "1" and "2".
		ArrayList<String> names = new ArrayList<String>();
		names.add("Stock Browser (2.x)");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			names.add("Stock Browser (3.0+)");
		}
		names.add("MIUI Browser");
		names.add("Miren Browser");
		
		ArrayList<String> values = new ArrayList<String>();
		values.add(Integer.toString(0));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			values.add(Integer.toString(4));
		}
		values.add(Integer.toString(1));
		values.add(Integer.toString(2));
		
		contentProviderPreference.setEntries(names.toArray(new CharSequence[names.size()]));
		contentProviderPreference.setEntryValues(values.toArray(new CharSequence[values.size()]));
		
		// The default "0" selects the first entry.
		contentProviderPreference.setValue(PreferenceStore.getString(this, widgetId, "BookmarksContentProvider-%d", Integer.toString(0)));

		String contentProviderStr = getString(R.string.selected) + " " + contentProviderPreference.getEntry();
		contentProviderPreference.setSummary(contentProviderStr);
		
		contentProviderPreference.setOnPreferenceChangeListener(this);
		
		accountSelectorPreference = findPreference("BookmarksAccountSelector");
		
		// The account picker is kept only on Honeycomb or later, the same platforms where source
		// "4" is offered. On older devices the entry is removed and the field is set to null.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			accountSelectorPreference.setOnPreferenceClickListener(new AccountPickerClickListener(this));
		} else {
			((PreferenceGroup)findPreference("DataSection")).removePreference(accountSelectorPreference);
			accountSelectorPreference = null;
		}
		
		// Called with resetAccount false, so opening the screen never triggers the account picker.
		refreshPreferenceState(contentProviderPreference.getValue(), false);
	}
	
	@Override
	protected void commitChanges() {
		// changed and firstRun are inherited state that the base commit works with.
		super.commitChanges();
		
		// A reload is sent only when something changed or on first setup. changed is cleared so
		// that a repeat commit does not send a second request.
		if(changed || firstRun) {
		
			changed = false;
			
			// Send an intent to update this widget
			Intent updateIntent = new Intent(this, BookmarksUpdateService.class);
			updateIntent.setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD");
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			updateIntent.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true);
			startService(updateIntent);
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The store is initialised before super.onCreate and before every PreferenceStore call
		// below.
		PreferenceStore.init(getApplicationContext(), null);
		
		super.onCreate(savedInstanceState);
		
		// The preferences must be inflated before the init methods call findPreference.
		addPreferencesFromResource(R.xml.bookmarks_preferences);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without a widget id, every key would be stored against an invalid id, so the screen
		// closes and no init method runs.
		if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		
		// Pro status is read before the init methods, which branch on proVersion.
		refreshProStatus();
		
		initSortAndStylePreferences();
		initContentProviderPreference();
		
		setupScrolling();
		setupThemesLink();
		setupAppPicker();
		// This key and default must match what BookmarksUpdateService reads when scheduling.
		setupIntervalPref("BOOKMARKS_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", "BOOKMARKS_UPDATE_INTERVAL", AlarmManager.INTERVAL_HALF_DAY);
    	
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Any non-null display style marks the widget's theme dirty, and the change is committed
		// at once.
		if(preference.equals(displayStylePreference)) {
			if(newValue != null) {
				PreferenceStore.putBoolean(this, widgetId, "ThemeDirty-%d", true);
				PreferenceStore.commit();
			}
		} else if(preference.equals(contentProviderPreference)) {
			// The new value is compared with the stored source, which defaults to "", so picking
			// the same source again keeps the folder and account. A real change drops the old
			// source's current folder, root folder and account keys, then refreshes with
			// resetAccount true.
			if(newValue != null && !newValue.equals(PreferenceStore.getString(this, widgetId, "BookmarksContentProvider-%d", ""))) {
				PreferenceStore.removeKeys(this, widgetId, "BookmarksCurrentFolder-%d");
				PreferenceStore.removeKeys(this, widgetId, "BookmarksRootFolder-%d");
				PreferenceStore.removeKeys(this, widgetId, "BookmarksAccountName-%d");
				PreferenceStore.removeKeys(this, widgetId, "BookmarksAccountType-%d");
				refreshPreferenceState(newValue, true);
			}
		}
		
		// The base handler's result is returned, so it decides whether the new value is kept.
		return super.onPreferenceChange(preference, newValue);
	}
	
	
}

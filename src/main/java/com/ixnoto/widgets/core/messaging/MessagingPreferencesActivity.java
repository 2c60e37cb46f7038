/*
 * Settings screen for one messaging widget. onCreate reads the widget id from the launching intent
 * and closes at once if the id is missing. Otherwise it loads the preference XML, fills each
 * control from PreferenceStore and registers the activity as their change listener. The
 * contact-image checkbox is detached from the scrolling category for scroll type 2 with scroll
 * support 1 and reattached otherwise, and contactImageInGroup records which state it is in. On
 * commit, a changed or first-run screen asks MessagingUpdateService to reload this widget.
 */
package com.ixnoto.widgets.core.messaging;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.util.Log;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.preferences.CommonPreferencesActivity;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class MessagingPreferencesActivity extends CommonPreferencesActivity {
	private ListPreference displayModePreference;
	private CheckBoxPreference useUtcPreference;
	private CheckBoxPreference replyHackPreference;
	private CheckBoxPreference showContactImagePreference;
	/**
	 * True while showContactImagePreference is attached to its group, so updateSonyFixEnabled
	 * never removes it twice or adds a duplicate.
	 */
	private boolean contactImageInGroup = false;
	
	@Override
	protected void commitChanges() {
		super.commitChanges();
		// changed and firstRun come from the base class; clearing changed here keeps a later
		// commit with no new edits from sending another reload, unless firstRun is still set.
		if (changed || firstRun)
		{
			changed = false;
			
			Intent update = new Intent(this, MessagingUpdateService.class);
			update.setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD");
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			update.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true);
			startService(update);
		}
	}
	
	private void initPreferences() {
		displayModePreference = (ListPreference) findPreference("MessagingDisplayMode-%d");
		// The stored value wins; with none stored, display mode "0" is selected, and the summary
		// then shows that entry's label.
		displayModePreference.setValue(PreferenceStore.getString(this, widgetId, "MessagingDisplayMode-%d", Integer.toString(0)));
		String summary = getString(R.string.selected) + " " + displayModePreference.getEntry();
		displayModePreference.setSummary(summary);
		displayModePreference.setOnPreferenceChangeListener(this);
		
		useUtcPreference = (CheckBoxPreference) findPreference("MessagingUseUTC-%d");
		useUtcPreference.setChecked(PreferenceStore.getBoolean(this, widgetId, "MessagingUseUTC-%d", false));
		useUtcPreference.setOnPreferenceChangeListener(this);
		
		replyHackPreference = (CheckBoxPreference) findPreference("MessagingReplyHackHTC-%d");
		replyHackPreference.setChecked(PreferenceStore.getBoolean(this, widgetId, "MessagingReplyHackHTC-%d", false));
		replyHackPreference.setOnPreferenceChangeListener(this);
		
		showContactImagePreference = (CheckBoxPreference) findPreference("MessagingShowContactImage-%d");
		showContactImagePreference.setChecked(PreferenceStore.getBoolean(this, widgetId, "MessagingShowContactImage-%d", true));
		showContactImagePreference.setOnPreferenceChangeListener(this);
		// findPreference just located this checkbox in the loaded hierarchy, so the tracking flag
		// starts as attached.
		contactImageInGroup = true;
	}
	
	@Override
	protected void updateSonyFixEnabled(PreferenceGroup pg, int scrollType) {
		super.updateSonyFixEnabled(pg, scrollType);
		
		// Example: scrollType 2 with scroll support 1 detaches the checkbox; scrollType 2 with any
		// other support, or any other scrollType, puts it back. The flag checks make each branch a
		// no-op when already in that state.
		if (scrollType == 2 && WidgetBase.getScrollSupport(this, widgetId) == 1)
		{
			if (contactImageInGroup)
			{
				pg.removePreference(showContactImagePreference);
				contactImageInGroup = false;
			}
		}
		else
		{
			if (!contactImageInGroup)
			{
				pg.addPreference(showContactImagePreference);
				contactImageInGroup = true;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		PreferenceStore.init(this.getApplicationContext(), null);
		
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.messaging_preferences);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// Without a valid widget id there is nothing to configure, so the screen closes and none
		// of the setup below runs.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
		else
		{
			refreshProStatus();
			initPreferences();
			setupScrolling();
			setupThemesLink();
			setupAppPicker();
			setupIntervalPref("MESSAGING_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", "MESSAGING_UPDATE_INTERVAL", AlarmManager.INTERVAL_HOUR);
			
			// Applies the current scroll type once at start; a non-numeric value or a failed cast
			// is caught and logged, leaving the checkbox where it was loaded.
			if (scrollTypePref != null)
			{
				try
				{
					PreferenceGroup pg = (PreferenceGroup) findPreference("ScrollingParentCategory");
					int value = Integer.parseInt(scrollTypePref.getValue());
					updateSonyFixEnabled(pg, value);
				}
				catch (Exception ex)
				{
					Log.e("MessagingPreferencesActivity", ex.getMessage());
				}
			}
		}
	}
}

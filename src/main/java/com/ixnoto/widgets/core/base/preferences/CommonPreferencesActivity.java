/*
 * Shared setup for widget configuration screens that subclasses call after loading their
 * preference XML and setting widgetId. setupIntervalPref binds an interval list and an enable
 * checkbox to global keys (widget id 0) and snapshots them for hasPendingChanges. setupScrolling
 * builds the scroll-type choices from the stored scroll support value and the platform level, and
 * may add a manufacturer-specific fix checkbox. onPreferenceChange updates that checkbox's enabled
 * state on scroll-type changes before the base class stores the value. refreshProStatus also
 * records the first configuration of a widget.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.Log;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.WidgetBase;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonPreferencesActivity extends BasePreferencesActivity {
	/**
	 * True only when refreshProStatus runs for a widget id whose Configured flag was not yet
	 * stored.
	 */
	protected boolean     firstRun = false;
	
	private ListPreference     updateIntervalPref;
	private CheckBoxPreference intervalEnabledPref;
	
	protected CheckBoxPreference enableScrollingPref;
	protected ListPreference     scrollTypePref;
	protected CheckBoxPreference sonyScrollFixPref;
	
	private Preference      themesPref;

	/**
	 * Interval value captured by setupIntervalPref; hasPendingChanges compares the list's current
	 * value against it.
	 */
	private String intervalValue;
	private boolean initialIntervalEnabled;
	
	/**
	 * A non-numeric value is logged and ignored, leaving the fix checkbox unchanged.
	 */
	private void onScrollTypeChanged(String newValue){
		int newType;
		try{
			newType = Integer.parseInt(newValue);
		}
		catch(NumberFormatException e){
			Log.e("BasePreferencesActivity", e.getMessage());
			
			return;
		}
		
		updateSonyFixEnabled(
			(PreferenceGroup) findPreference("ScrollingParentCategory"),
			newType
		);
	}
	
	/**
	 * The fix is enabled only for type 2 when the stored scroll support is exactly 1, e.g. type 2
	 * with support 2 disables it.
	 */
	protected void updateSonyFixEnabled(PreferenceGroup parentGroup, int scrollType){
		if(this.sonyScrollFixPref == null) return;
		
		if(scrollType == 2 &&
			WidgetBase.getScrollSupport(this, widgetId) == 1)
		{
			sonyScrollFixPref.setEnabled(true);
		}
		else sonyScrollFixPref.setEnabled(false);
	}
	
	protected void onAppPicked(String appInstruction){
		// The picked value is committed at once instead of waiting for the changed flag.
		PreferenceStore.putString(
			this,
			widgetId,
			"AppPicker-%d",
			appInstruction
		);
		PreferenceStore.commit();
	}
	
	protected void setupIntervalPref(String enabledPrefKey, String intervalPrefKey, long defaultInterval){
		// Interval settings use widget id 0, so every widget shares them.
		intervalValue = PreferenceStore.getString(this, 0, intervalPrefKey, Long.toString(defaultInterval));
		if(intervalValue.equals("300000")){ // replace 5 mins with 10 mins
			intervalValue = "600000"; // 10 mins
			PreferenceStore.putString(this, 0, intervalPrefKey, intervalValue);
			// The rewrite is committed immediately so later reads already see the new value.
			PreferenceStore.commit();
		}
		this.updateIntervalPref  = (ListPreference) findPreference(intervalPrefKey);
		this.updateIntervalPref .setValue(intervalValue);
		String summary = this.getString(R.string.selected) + " " + this.updateIntervalPref .getEntry();
		// The two timeline interval keys get their own hint; every other key gets the general
		// summary.
		if(intervalPrefKey.equals("FACEBOOK_UPDATE_INTERVAL") || intervalPrefKey.equals("TWITTER_UPDATE_INTERVAL"))
			summary += "\n" + this.getString(R.string.update_interval_timeline_hint);
		else summary += "\n" + this.getString(R.string.update_interval_summary);
		this.updateIntervalPref .setSummary(summary);
		this.updateIntervalPref .setOnPreferenceChangeListener(this);
	
		// The checkbox defaults to checked when nothing is stored.
		this.initialIntervalEnabled = PreferenceStore.getBoolean(this, 0, enabledPrefKey, true);
		this.intervalEnabledPref = (CheckBoxPreference) findPreference(enabledPrefKey);
		this.intervalEnabledPref .setChecked(this.initialIntervalEnabled);
		this.intervalEnabledPref .setOnPreferenceChangeListener(this);		
	}
	
	@Override
	protected void refreshProStatus(){
		super.refreshProStatus();

		// The flag is false until first stored, so firstRun is true exactly once; storing and
		// committing it turns later runs into false.
		this.firstRun = !PreferenceStore.getBoolean(
						this,
						widgetId,
						"Configured-%d",
						false
					); 

		if(this.firstRun){
			PreferenceStore.putBoolean(
				this,
				widgetId,
				"Configured-%d",
				true
			);
			PreferenceStore.commit();
		}
	}
	
	protected boolean hasPendingChanges(){
		// Stays false when setupIntervalPref never ran, because both snapshots stay null.
		if(this.intervalEnabledPref  != null && this.intervalValue != null){
			if(
				this.intervalEnabledPref .isChecked() != this.initialIntervalEnabled ||
				!this.intervalValue.equals(this.updateIntervalPref .getValue())
			) return true;
		}

		return false;
	}
	
	protected void setupThemesLink(){
		this.themesPref = findPreference("ThemePreferences");
		this.themesPref.setOnPreferenceClickListener(
			new ThemesClickListener(this)
		);
	}
	
	@SuppressWarnings("deprecation")
	protected void setupScrolling(){
		PreferenceGroup parentGroup = (PreferenceGroup) findPreference("ScrollingParentCategory");
		
		enableScrollingPref = (CheckBoxPreference) findPreference("EnableScrolling-%d");
				
		List<CharSequence> scrollTypeNameList  = new ArrayList<CharSequence>();
		List<CharSequence> scrollTypeValueList = new ArrayList<CharSequence>();
		
		// defaultType -1 means no default has been chosen yet; the first offered option below
		// wins.
		int scrollSupport,
		    defaultType            = -1;
		
		boolean sonyFixPossible = false;
		
		scrollSupport = PreferenceStore.getInt(
			this,
			widgetId,
			"ScrollSupport-%d",
			0
		);
		
		// Support 0 offers no launcher option; support 2 or more makes it the default, while
		// support 1 makes the fix possible.
		if(scrollSupport != 0){
			scrollTypeNameList .add(this.getString(R.string.scrolling_launcher));
			scrollTypeValueList.add(String.valueOf(2));
			
			if(scrollSupport >= 2){
				defaultType = 2;
			}
			else{
				sonyFixPossible = true;
			}
		}
		
		// Here the enable checkbox is forced on and, when the group exists, removed; nulling it
		// stops later dependencies on a removed preference.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ // Enable native scrolling
			scrollTypeNameList .add(this.getString(R.string.scrolling_native));
			scrollTypeValueList.add(String.valueOf(1));
			
			if(defaultType == -1)
				defaultType = 1;

			enableScrollingPref.setChecked(true);
			enableScrollingPref.setEnabled(false);
			
			if(parentGroup != null){
				parentGroup.removePreference(enableScrollingPref);
				enableScrollingPref = null;
			}
		}
		else{
			// Older platforms keep the checkbox, read its stored state (default true) and offer
			// the button type, value "0".
			enableScrollingPref.setChecked(
				PreferenceStore.getBoolean(
					this,
					widgetId,
					"EnableScrolling-%d",
					true
				)
			);
			enableScrollingPref.setOnPreferenceChangeListener(
				this
			);
			
			scrollTypeNameList .add(this.getString(R.string.scrolling_type_button));
			scrollTypeValueList.add(String.valueOf(0));
			
			if(defaultType == -1)
				defaultType = 0;
		}
		
		// A list is built only when there is a real choice; e.g. support 0 on an older platform
		// offers only "0", so no list appears.
		if(parentGroup != null && scrollTypeNameList.size() > 1){
			scrollTypePref = new ListPreference(this);
			
			scrollTypePref.setKey("ScrollType-%d");
			scrollTypePref.setTitle(R.string.scrolling_type);
			scrollTypePref.setDialogTitle(R.string.scrolling_type);
			scrollTypePref.setPersistent(true);
			
			scrollTypePref.setEntries(
				scrollTypeNameList.toArray(new CharSequence[scrollTypeNameList.size()])
			);
			
			scrollTypePref.setEntryValues(
				scrollTypeValueList.toArray(new CharSequence[scrollTypeValueList.size()])
			);
			
			parentGroup.addPreference(scrollTypePref);
			
			// Scroll-type choices are disabled whenever scrolling is unchecked, if the checkbox
			// still exists.
			if(enableScrollingPref != null)
				scrollTypePref.setDependency(enableScrollingPref.getKey());
			
			String currentSavedScrollType = PreferenceStore.getString(
				this,
				widgetId,
				"ScrollType-%d",
				String.valueOf(defaultType)
			);
			
			// A saved type that is no longer offered falls back to the first entry. For example,
			// scroll support 1 on Honeycomb offers "2" and "1", so a saved "0" becomes "2".
			if(scrollTypeValueList.contains(currentSavedScrollType))
				scrollTypePref.setValue(currentSavedScrollType);
			else scrollTypePref.setValueIndex(0);
			
			scrollTypePref.setOnPreferenceChangeListener(this);
		}
		
		// Reaching this needs support 1, so the launcher entry plus one platform entry exist and
		// scrollTypePref was created above.
		if(parentGroup != null && sonyFixPossible && Build.MANUFACTURER.toLowerCase().contains("sony")){
			sonyScrollFixPref = new CheckBoxPreference(this);
			
			sonyScrollFixPref.setKey("SonyScrollFix-%d");
			sonyScrollFixPref.setTitle(R.string.sony_scroll_fix);
			sonyScrollFixPref.setSummary(R.string.sony_scroll_fix_summary);
			sonyScrollFixPref.setPersistent(true);
			sonyScrollFixPref.setChecked(
				PreferenceStore.getBoolean(
					this,
					widgetId,
					"SonyScrollFix-%d",
					false
				)
			);
			
			parentGroup.addPreference(sonyScrollFixPref);
			
			if(enableScrollingPref != null)
				sonyScrollFixPref.setDependency(enableScrollingPref.getKey());
			
			sonyScrollFixPref.setOnPreferenceChangeListener(this);
			
			// Sets the fix checkbox's initial enabled state from the type now shown.
			onScrollTypeChanged(scrollTypePref.getValue());
		}
	}
	
	protected void setupAppPicker(){
		Preference appPickerPref = findPreference("AppPicker-%d");
		// Screens without an app picker entry skip this.
		if(appPickerPref != null){
			appPickerPref.setOnPreferenceClickListener(
				new AppPickerClickListener(this)	
			);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Request code 1 with an OK result is an app-picker reply; the action string of the
    	// returned intent is stored as the instruction.
    	if(requestCode == 1 && resultCode == Activity.RESULT_OK)        	
    		onAppPicked(data.getAction());

    	super.onActivityResult(requestCode, resultCode, data);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue){
		// Scroll-type changes first update the fix checkbox; the base class then stores and
		// commits every change.
		if(
			this.scrollTypePref != null &&
			preference.equals(this.scrollTypePref) &&
			newValue != null
		) onScrollTypeChanged(newValue.toString());
		
		return super.onPreferenceChange(preference, newValue);
	}
}

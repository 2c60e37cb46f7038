/*
 * Theme configuration screen for one widget. onCreate loads the XML, refreshes pro status, reads
 * the widget id from the intent, and binds each theme preference to its stored value; without a
 * pro version it resets theme values and swaps the theme selector and transparency slider for
 * locked copies. The theme list holds the built-in themes plus, for pro, installed activities in
 * the skin category, keyed by package name. Choosing a theme marks the widget dirty and
 * re-evaluates skinny frame, icon and dark text against properties read from that theme through
 * ThemeFactory. Changes are committed on stop.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThemePreferencesActivity extends BasePreferencesActivity {
	protected ListPreference			 themeSelector;
	protected SeekBarPreference 		 transparency;
	protected CheckBoxPreference		 skinnyFrame,
										 showIcon,
										 darkText,
										 textShadow;
	protected ListPreference			 textSizeFactor;
	
	protected Preference				 moreThemes;
	
	private void updateTextSizeOptions(){
		// Returns early when setupTextSize has not run.
		if(this.textSizeFactor == null) return;
		
		String summarySuffix = "";
		
		// The full size list is used unless scrolling is allowed and scroll support is exactly 1;
		// that case gets the legacy list.
		if(
			!WidgetBase.isScrollAllowed(this, widgetId) ||
			WidgetBase.getScrollSupport(this, widgetId) != 1
		){
			textSizeFactor.setEntries(R.array.text_size_factor_names);
			textSizeFactor.setEntryValues(R.array.text_size_factor_values);
			
			// The stored factor is reloaded after the arrays are swapped so the matching entry is
			// selected.
			String textSizeFactorValue = PreferenceStore.getString(
				this,
				widgetId,
				"TextSizeFactor-%d",
				"0"
			);
			
			textSizeFactor.setValue(textSizeFactorValue);
		}
		else{
			summarySuffix = "\nMore options will be visible in case you use a more up to date launcher or disable scrolling.";
			
			this.textSizeFactor.setEntries(R.array.text_size_factor_legacy_names);
			this.textSizeFactor.setEntryValues(R.array.text_size_factor_legacy_values);
			
			String textSizeFactorValue = this.textSizeFactor.getValue();
			try{
				int textSizeFactorInt = Integer.parseInt(textSizeFactorValue);
				// Legacy values 1 to 4 all map to "3", e.g. a stored "2" shows as "3"; "0" and
				// larger values stay as they are.
				if(textSizeFactorInt != 0 && textSizeFactorInt <= 4)
					this.textSizeFactor.setValue("3");
			}
			catch(Exception e){
				// Ignore values that are not numbers.
			}
		}
		
		// The summary uses the entry label for the current value, plus the legacy hint when it
		// applies.
		String summary = this.getString(R.string.selected) + " " + textSizeFactor.getEntry() + summarySuffix;
		
		textSizeFactor.setSummary(summary);
	}
	
	private void populateThemes(){
		PackageManager pm     = this.getPackageManager();
		// Installed theme packages are found by a MAIN intent carrying this custom category.
		Intent         intent = new Intent(Intent.ACTION_MAIN);
		
		intent.addCategory("com.ixnoto.widgets.core.skin");
		
		List<CharSequence> themeNames  = new ArrayList<CharSequence>(
			Arrays.asList(getResources().getStringArray(R.array.theme_names))
		);
		
		List<CharSequence> themeValues = new ArrayList<CharSequence>(
			Arrays.asList(getResources().getStringArray(R.array.theme_values))
		);
		
		// Non-pro users only see the built-in themes from resources.
		if(this.proVersion){
			List<ResolveInfo> availableThemes = pm.queryIntentActivities(intent, 0);
			for(ResolveInfo availableTheme : availableThemes){
				// The label has its fixed suffix text stripped, and the package name becomes the
				// stored value.
				String themeName    = availableTheme.loadLabel(pm).toString().replace("APW Theme", "");
				String applicatonId = availableTheme.activityInfo.packageName.toString();
				
				themeNames.add(themeName);
				themeValues.add(applicatonId);
			}
		}
		
		this.themeSelector.setEntries(
			themeNames.toArray(new String[themeNames.size()])
		);
		this.themeSelector.setEntryValues(
			themeValues.toArray(new String[themeValues.size()])
		);
		
		String currentThemeSelector = PreferenceStore.getString(
			this,
			widgetId,
			"ThemeSelector-%d",
			"0"
		);
		
		// A saved value missing from the list, such as a package that can no longer be found,
		// falls back to "0".
		if(themeValues.contains(currentThemeSelector))
			this.themeSelector.setValue(currentThemeSelector);
		else this.themeSelector.setValue("0");
	}
	
	protected void updateSkinnyFrame(String newThemePackage){
		if(newThemePackage == null) return;
		
		// Skinny frame is supported unless the theme's no_thin_frame flag is true.
		boolean skinnyFrameSupported = !ThemeFactory.createThemeForPackage(
				this,
				newThemePackage
			).getBoolean("no_thin_frame", false);
		
		if(skinnyFrameSupported){
			this.skinnyFrame.setSummary(null);
			this.skinnyFrame.setEnabled(true);
		}
		else{
			// Forces the stored value to false for unsupported themes; it is only committed later
			// by another commit.
			PreferenceStore.putBoolean(
				this,
				widgetId,
				"ThemeSkinnyFrame-%d",
				false
			);
			this.skinnyFrame.setSummary(R.string.theme_not_supported);
			this.skinnyFrame.setChecked(false);
			this.skinnyFrame.setEnabled(false);
		}
	}

    protected void updateShowIcon(String newThemePackage){
    	if(newThemePackage == null) return;
		
		String logoId = ThemeFactory.createThemeForPackage(
				this,
				newThemePackage
			).getString("logo_id");

		// A theme with this logo id has no icon option when the screen was started by the calendar
		// preferences activity.
		final String MEMO_LOGO_ID = "widget_button5";
		ComponentName callingActivity = getCallingActivity();
		// The calendar settings do not show this logo
		if(logoId != null){
			if(
				logoId.equals(MEMO_LOGO_ID) &&
				callingActivity != null &&
				callingActivity.getClassName().equals("com.ixnoto.widgets.core.calendar.CalendarPreferencesActivity")
			) logoId = null;
		}
		
		// A null logo id disables and unchecks the checkbox.
		if(logoId == null){
			this.showIcon.setSummary(R.string.theme_not_supported);
			this.showIcon.setChecked(false);
			this.showIcon.setEnabled(false);
		}
		else{
			this.showIcon.setSummary(null);
			// Re-enabling a previously disabled checkbox stores and checks true; an already
			// enabled one keeps its state.
			if(!this.showIcon.isEnabled()){
				PreferenceStore.putBoolean(
					this,
					widgetId,
					"ThemeShowIcon-%d",
					true
				);
				this.showIcon.setEnabled(true);
				this.showIcon.setChecked(true);
			}
		}
    }
    
    protected void setupTextSize(){
    	this.textSizeFactor = (ListPreference) findPreference("TextSizeFactor-%d");
		
		// Load the stored text size factor
		this.textSizeFactor.setValue(
			PreferenceStore.getString(
				this,
				widgetId,
				"TextSizeFactor-%d",
				"0"
			)
		);
		
		// Registered before updateTextSizeOptions runs, so later changes go through
		// onPreferenceChange.
		this.textSizeFactor.setOnPreferenceChangeListener(this);
		
		this.updateTextSizeOptions();
    }
    
	protected void updateDarkText(String newThemePackage){
		try{
			Boolean darkTextSupport = ThemeFactory.createThemeForPackage(
				this,
				newThemePackage
			).isDarkTextEnabled();
			
			// Null means the theme leaves dark text up to the user, so only the summary is set.
			if(darkTextSupport == null){
				darkText.setSummary(
					this.getString(R.string.theme_dark_text_summary)
				);
			}
			else{
				if(darkTextSupport){
					this.darkText.setChecked(true);
					// Going through onPreferenceChange stores and commits the value exactly like a
					// user change.
					this.onPreferenceChange(
						this.darkText,
						Boolean.TRUE
					);
				}
				else{
					this.darkText.setChecked(false);
					this.onPreferenceChange(
						this.darkText,
						Boolean.FALSE
					);
				}
			}
		}
		catch(NumberFormatException nfe){
			// ignore this exception
		}
		
		// Clear the stored link color
		PreferenceStore.removeKeys(
			this,
			widgetId,
			new String[]{
				"ThemeLinkColor-%d",
				"ThemeLinkColor-%d"
			}
		);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.theme_preferences);
        this.refreshProStatus();
        
        Intent intent = getIntent();
        // The widget id comes from the appWidgetId extra, defaulting to 0 when it is absent.
        this.widgetId = intent.getIntExtra("appWidgetId", 0);
        
        // Without a pro version, transparency, theme and dark text are reset and committed on
        // every open.
        if(this.proVersion == false) {
        	PreferenceStore.putInt(this, widgetId, "ThemeTransparency-%d", 255); 
        	PreferenceStore.putString(this, widgetId, "ThemeSelector-%d", "0");
        	PreferenceStore.putBoolean(this, widgetId, "ThemeDarkText-%d", false);
        	PreferenceStore.commit();
        }
        
        this.themeSelector = (ListPreference) findPreference("ThemeSelector-%d");
        populateThemes();
        // The summary is set here once; later list changes update it through the base
        // onPreferenceChange.
        this.themeSelector.setSummary(this.getString(R.string.selected) + " " + this.themeSelector.getEntry());
        if(this.proVersion){
        	this.themeSelector.setOnPreferenceChangeListener(this);
        }
        else{
        	PreferenceGroup pg = (PreferenceGroup) this.findPreference("ThemeSection");
        	pg.removePreference(this.themeSelector);
        	Preference pThemeSelector = this.createLockedCopy(this.themeSelector);
        	pg.addPreference(pThemeSelector);
        }
        
        this.transparency = (SeekBarPreference) findPreference("ThemeTransparency-%d");
        // Only this preference gets its key rewritten with PreferenceStore.formatKey for the
        // current widget id.
        this.transparency.setKey(
			PreferenceStore.formatKey(
				"ThemeTransparency-%d",
				widgetId
			)
		);
		this.transparency.setCurrentValue(
			PreferenceStore.getInt(
				this,
				widgetId,
				"ThemeTransparency-%d",
				255
			)
		);
		if(this.proVersion){
			this.transparency.setOnPreferenceChangeListener(this);
		}
        else{
        	PreferenceGroup pg = (PreferenceGroup) this.findPreference("ThemeSection");
        	pg.removePreference(this.transparency);
        	Preference pTransparency = this.createLockedCopy(this.transparency);
        	pg.addPreference(pTransparency);
        }
        
        this.darkText = (CheckBoxPreference) findPreference("ThemeDarkText-%d");
		this.darkText.setChecked(
			PreferenceStore.getBoolean(
				this,
				widgetId,
				"ThemeDarkText-%d",
				false
			)
		);
		// Pro users can change dark text; others see a disabled checkbox with a pro-only summary.
		if(this.proVersion){
			this.darkText.setOnPreferenceChangeListener(this);
			
			Preference.OnPreferenceClickListener pocl = new DarkTextClickListener(this);
			this.darkText.setOnPreferenceClickListener(pocl);
		}
		else{
			this.darkText.setEnabled(false);
			this.darkText.setSummary(R.string.pro_only);
		}
		
		this.textShadow = (CheckBoxPreference) findPreference("ThemeTextShadow-%d");
		this.textShadow.setChecked(
			PreferenceStore.getBoolean(
				this,
				widgetId,
				"ThemeTextShadow-%d",
				false
			)
		);
		this.textShadow.setOnPreferenceChangeListener(this);
		
		this.skinnyFrame = (CheckBoxPreference) findPreference("ThemeSkinnyFrame-%d");
		this.skinnyFrame.setChecked(
			PreferenceStore.getBoolean(
				this,
				widgetId,
				"ThemeSkinnyFrame-%d",
				false
			)
		);
		this.skinnyFrame.setOnPreferenceChangeListener(this);
		
		this.showIcon = (CheckBoxPreference) findPreference("ThemeShowIcon-%d");
		this.showIcon.setChecked(
			PreferenceStore.getBoolean(
				this,
				widgetId,
				"ThemeShowIcon-%d",
				true
			)
		);
		this.showIcon.setOnPreferenceChangeListener(this);
		
		Preference.OnPreferenceClickListener pocl = new MoreThemesClickListener(this);
		this.moreThemes = findPreference("MoreThemes");
		this.moreThemes.setOnPreferenceClickListener(pocl);
		
		// Initial states follow the current theme; dark text is only re-evaluated when the theme
		// changes.
		updateSkinnyFrame(themeSelector.getValue());
		updateShowIcon(themeSelector.getValue());
	    setupTextSize();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue){
        // The base class stores the value first, then theme-specific follow-ups run.
        super.onPreferenceChange(preference, newValue);
        
		if(preference.equals(this.themeSelector) && newValue != null){
			// ThemeDirty records that this widget's theme changed, and the value is committed by
			// the base call.
			PreferenceStore.putBoolean(
				this,
				widgetId,
				"ThemeDirty-%d",
				true
			);

			String newThemePackage = newValue.toString();

			updateSkinnyFrame(newThemePackage);
			updateShowIcon(newThemePackage);
			updateDarkText(newThemePackage);
		}
		
		return true;
	}

	@Override
	protected void onStop(){
		// Commits pending edits on stop as well as on destroy, covering screens that stop without
		// being destroyed.
		if(this.changed) PreferenceStore.commit();

		super.onStop();
	}
}

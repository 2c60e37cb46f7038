/*
 * Resets calendar calibration for the activity's widget when the preference is clicked. It turns
 * on both calibration prompts, sets all four stored sizes to 0 and commits. buildViews then shows
 * the prompts and falls back to default sizes. The preference is disabled with an
 * active-calibration summary, and the activity is marked changed.
 */
package com.ixnoto.widgets.core.calendar;

import android.preference.Preference;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

class CalibrationResetListener
    implements android.preference.Preference.OnPreferenceClickListener
{

    CalibrationResetListener(CalendarPreferencesActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Both flags make buildViews show the tap-to-calibrate prompts instead of the images.
        PreferenceStore.put(activity, activity.widgetId, "CalendarCalibrateL-%d", true);
        PreferenceStore.put(activity, activity.widgetId, "CalendarCalibrateP-%d", true);
        // A size of 0 makes buildViews fall back to the widget's default dip size.
        PreferenceStore.put(activity, activity.widgetId, "CalendarCalibratePW-%d", 0);
        PreferenceStore.put(activity, activity.widgetId, "CalendarCalibratePH-%d", 0);
        PreferenceStore.put(activity, activity.widgetId, "CalendarCalibrateLW-%d", 0);
        PreferenceStore.put(activity, activity.widgetId, "CalendarCalibrateLH-%d", 0);
        PreferenceStore.commit();
        preference.setEnabled(false);
        preference.setSummary(R.string.calendar_calibrate_summary_active);
        activity.changed = true;
        // Returning false lets the preference's default click handling go on.
        return false;
    }

    final CalendarPreferencesActivity activity;
}

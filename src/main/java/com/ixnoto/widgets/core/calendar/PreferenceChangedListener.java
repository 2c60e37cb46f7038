/*
 * Marks the preferences activity as changed on any click and returns false so the default handling
 * still runs.
 */
package com.ixnoto.widgets.core.calendar;

import android.preference.Preference;

class PreferenceChangedListener
    implements android.preference.Preference.OnPreferenceClickListener
{

    PreferenceChangedListener(CalendarPreferencesActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        activity.changed = true;
        return false;
    }

    final CalendarPreferencesActivity activity;
}

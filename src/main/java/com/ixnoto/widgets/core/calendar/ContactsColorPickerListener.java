/*
 * Opens a color picker for contact events on click, but only while the show-contacts-events
 * preference is checked. The picker starts at the stored color, or 0 when none is stored.
 */
package com.ixnoto.widgets.core.calendar;

import android.preference.Preference;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

class ContactsColorPickerListener
    implements android.preference.Preference.OnPreferenceClickListener
{

    ContactsColorPickerListener(CalendarPreferencesActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if(activity.showContactsEventsPref.isChecked())
        {
            int initialColor = PreferenceStore.getInt(activity, activity.widgetId, "CalendarContactsEventsColor-%d", 0);
            com.att.preference.colorpicker.b cp = new com.att.preference.colorpicker.b(activity, initialColor);
            cp.a(activity);
            cp.show();
        }
        // Returns true to mark the click as handled, even when no picker opens.
        return true;
    }

    final CalendarPreferencesActivity activity;
}

/*
 * Opens AccountSelector for the preference screen's widget and marks the preferences as changed
 * before leaving.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.content.Intent;
import android.preference.Preference;

class AccountPickerClickListener  implements Preference.OnPreferenceClickListener {

    final BookmarksPreferencesActivity activity;

    AccountPickerClickListener(BookmarksPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.changed = true;
        Intent intent = new Intent(activity.getApplicationContext(), AccountSelector.class);
        intent.putExtra("appWidgetId", activity.widgetId);
        activity.startActivity(intent);
        // Returning false leaves the click unconsumed.
        return false;
    }
}

/*
 * Forwards a tap in a dialog list to SettingsActivity.selectLanguage, passing the string at the
 * tapped index of the items array; an index outside that array throws.
 */
package com.ixnoto.widgets.core.main;

import android.content.DialogInterface;

class ChoiceClickListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;
    private final String[] items;

    ChoiceClickListener(final SettingsActivity activity,
                        final String[] items) {
        this.activity = activity;
        this.items = items;
    }

    public void onClick(final DialogInterface dialog, int which) {
        SettingsActivity.selectLanguage(this.activity, this.items[which]);
    }
}

package com.ixnoto.widgets.core.base.preferences;

import android.content.DialogInterface;

/**
 * Keeps the dialog's working choices in step with the ticks.
 */
class CheckedItemsListener implements DialogInterface.OnMultiChoiceClickListener {
	final CheckBoxListPreference preference;

	CheckedItemsListener(CheckBoxListPreference preference) {
		this.preference = preference;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		preference.checkedItems[which] = isChecked;
	}
}

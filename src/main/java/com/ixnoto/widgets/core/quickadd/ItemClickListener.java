/*
 * Copies the tapped dialog item into QuickAdd's entry field. The index passed to onClick must fall
 * inside the item array given at construction.
 */
package com.ixnoto.widgets.core.quickadd;

import android.content.DialogInterface;

class ItemClickListener implements DialogInterface.OnClickListener {
	private final CharSequence[] items;
	final QuickAdd activity;

	ItemClickListener(QuickAdd _activity, CharSequence[] _items) {
		this.activity = _activity;
		this.items = _items;
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		activity.entryField.setText(items[item]);
	}
}

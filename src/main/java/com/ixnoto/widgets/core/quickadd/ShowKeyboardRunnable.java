/*
 * Shows the soft keyboard for QuickAdd's entry field, but only when the hardware keyboard is
 * hidden. QuickAdd posts it 500 ms after onStart.
 */
package com.ixnoto.widgets.core.quickadd;

import android.content.Context;
import android.content.res.Configuration;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {
	final QuickAdd activity;

	ShowKeyboardRunnable(QuickAdd _activity) {
		this.activity = _activity;
	}

	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (activity.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			imm.showSoftInput(activity.entryField, 0);
	}
}

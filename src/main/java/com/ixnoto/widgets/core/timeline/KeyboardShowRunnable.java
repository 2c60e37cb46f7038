/*
 * Runnable that asks the input method manager to show the soft keyboard for the composer's entry
 * text, but only when the configuration reports the hardware keyboard as hidden.
 */
package com.ixnoto.widgets.core.timeline;

import android.content.Context;
import android.content.res.Configuration;
import android.view.inputmethod.InputMethodManager;

class KeyboardShowRunnable implements Runnable {

	final PostComposer composer;
	
	KeyboardShowRunnable(PostComposer composer){
		this.composer = composer;
	}

	@Override
	public void run() {
		InputMethodManager keyboard = (InputMethodManager) composer.getSystemService(Context.INPUT_METHOD_SERVICE);
		// If a hardware keyboard is exposed or its state is undefined, no soft keyboard is
		// requested.
		if (composer.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			keyboard.showSoftInput(composer.entryText, 0);
	}
	
}

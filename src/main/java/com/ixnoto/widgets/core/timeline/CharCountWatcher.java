/*
 * Keeps the composer's counter at 140 minus the text length, shown as "remaining/140" and red once
 * the text runs over the limit.
 */
package com.ixnoto.widgets.core.timeline;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * PostComposer's 140-character counter: the logic of say_what's CharCountWatcher, bound to the
 * composer's count view.
 */
class CharCountWatcher implements TextWatcher {

	final PostComposer composer;

	CharCountWatcher(PostComposer composer) {
		this.composer = composer;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Length counts UTF-16 units, so a surrogate pair counts as two; 150 units give "-10/140"
		// in red, exactly 140 gives "0/140" in black.
		final int remaining = 140 - s.length();
		composer.charCountView.setText(remaining + "/140");
		if (remaining < 0) {
			composer.charCountView.setTextColor(Color.RED);
		} else {
			composer.charCountView.setTextColor(Color.BLACK);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}

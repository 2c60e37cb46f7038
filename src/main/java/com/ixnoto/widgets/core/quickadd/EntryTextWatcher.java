package com.ixnoto.widgets.core.quickadd;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reparses the entry on every change: picks the parser for the text's language, parses the text
 * into the activity's event and shows its description.
 */
class EntryTextWatcher implements TextWatcher {
	final QuickAdd activity;

	EntryTextWatcher(QuickAdd _activity) {
		this.activity = _activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		activity.selectParser(text);
		activity.event = activity.parser.parse(text);
		activity.descriptionView.setText(activity.buildEventDescription());
	}
}

/*
 * Keeps the activity's countView showing how many of 140 characters remain in the watched text,
 * and turns it red once that count goes negative; only afterTextChanged does any work, writing
 * straight to the activity's field.
 */
package com.ixnoto.widgets.core.say_what;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

class CharCountWatcher implements TextWatcher {

    final SayWhatActivity activity;

    CharCountWatcher(SayWhatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: 150 characters gives -10, shown as "-10/140" in red; exactly 140 gives "0/140"
        // in black.
        final int remaining = 140 - s.length();
        activity.countView.setText(remaining + "/140");
        if (remaining < 0) {
            activity.countView.setTextColor(Color.RED);
        } else {
            activity.countView.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}

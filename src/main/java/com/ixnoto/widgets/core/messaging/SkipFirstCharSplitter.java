package com.ixnoto.widgets.core.messaging;

import android.text.TextUtils;

/**
 * Skips the first character of the string and then splits along commas.
 */
class SkipFirstCharSplitter extends TextUtils.SimpleStringSplitter {

    public SkipFirstCharSplitter() {
        super(',');
    }

    @Override
    public void setString(String string) {
        // Throws on null, and on an empty string, since substring(1) needs one character.
        super.setString(string.substring(1));
    }
}

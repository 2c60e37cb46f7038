/*
 * Wraps one browser account row and supplies the text shown for it through toString, which is the
 * account name or "Local" when the name is empty.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.text.TextUtils;

public class AccountEntry {

    String name;
    String type;
    long id;
    boolean defaultAccount;
    private String label;

    public AccountEntry(String name, String type, long id) {
        this.name = name;
        this.type = type;
        this.id = id;
        label = this.name;
        if (TextUtils.isEmpty(label)) {
            label = "Local";
            // Only a nameless account can be the default, and only with root id 1, as with the
            // entry ("", "", 1), which gives label "Local" and default true.
            defaultAccount = this.id == 1;
        }
    }

    public boolean isDefault() {
        return defaultAccount;
    }

    @Override
    public String toString() {
        return label;
    }
}

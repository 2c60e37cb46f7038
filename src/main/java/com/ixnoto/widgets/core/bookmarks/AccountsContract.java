package com.ixnoto.widgets.core.bookmarks;

import android.net.Uri;

public final class AccountsContract {
    public static final Uri ACCOUNTS_URI = BrowserContract.BROWSER_URI.buildUpon().appendPath("accounts").build();
}

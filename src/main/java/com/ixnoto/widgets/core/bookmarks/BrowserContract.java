package com.ixnoto.widgets.core.bookmarks;

import android.net.Uri;

public class BrowserContract {
    /**
     * Base URI of the browser content provider that the other contracts build on.
     */
    public static final Uri BROWSER_URI = Uri.parse("content://com.android.browser");
}

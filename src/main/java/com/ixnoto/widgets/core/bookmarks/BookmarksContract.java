package com.ixnoto.widgets.core.bookmarks;

import android.net.Uri;

public final class BookmarksContract {
    public static final Uri BOOKMARKS_URI = Uri.withAppendedPath(BrowserContract.BROWSER_URI, "bookmarks");
    /**
     * AccountListLoader appends "id" plus account name and type parameters to look up a root
     * folder.
     */
    public static final Uri FOLDER_URI = Uri.withAppendedPath(BOOKMARKS_URI, "folder");
}

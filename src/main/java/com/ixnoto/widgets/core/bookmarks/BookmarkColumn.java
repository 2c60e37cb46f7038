/*
 * The ordinals serve as cursor column indices in BookmarksWidget, so the order matters.
 */
package com.ixnoto.widgets.core.bookmarks;

public enum BookmarkColumn {
    _ID,
    TITLE,
    FAVICON,
    URL,
    THUMBNAIL,
    BACKGROUND_URI,
    LIST_SEPARATOR_URI;
}

package com.ixnoto.widgets.core.bookmarks.receivers;

import com.ixnoto.widgets.core.bookmarks.BookmarksWidget;

/**
 * All behaviour comes from BookmarksWidget. This class gives the size its own component.
 */
public class BookmarksWidget4x4 extends BookmarksWidget {
}

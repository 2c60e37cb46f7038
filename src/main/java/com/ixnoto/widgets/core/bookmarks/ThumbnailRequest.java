package com.ixnoto.widgets.core.bookmarks;

class ThumbnailRequest {

    final BookmarksThumbnailMaker maker;

    String url;
    String title;
    long bookmarkId;
    boolean browserBookmark;

    /**
     * Fields are set after construction; browserBookmark starts false.
     */
    ThumbnailRequest(BookmarksThumbnailMaker maker) {
        this.maker = maker;
    }
}

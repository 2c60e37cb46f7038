package com.ixnoto.widgets.core.bookmarks;

class ThumbnailRequest {

    final BookmarksThumbnailMaker maker;

    String url;
    String title;
    long time;
    boolean loaded;

    /**
     * Fields are set after construction; loaded starts false.
     */
    ThumbnailRequest(BookmarksThumbnailMaker maker) {
        this.maker = maker;
    }
}

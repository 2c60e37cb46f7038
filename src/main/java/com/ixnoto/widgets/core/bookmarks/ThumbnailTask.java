package com.ixnoto.widgets.core.bookmarks;

/**
 * Per-bookmark work item; favicon and thumbnail bytes are kept separately.
 */
public class ThumbnailTask {

    byte[] favicon;
    byte[] thumbnail;
    String title;
    String url;
    long parentId;
    long id;
    boolean folder;
    final ThumbnailProvider provider;

    public ThumbnailTask(ThumbnailProvider provider) {
        this.provider = provider;
    }
}

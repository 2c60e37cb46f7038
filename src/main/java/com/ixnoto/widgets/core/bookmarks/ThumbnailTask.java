package com.ixnoto.widgets.core.bookmarks;

/**
 * Per-bookmark work item; raw and scaled image bytes are kept separately.
 */
public class ThumbnailTask {

    byte[] data;
    byte[] scaledData;
    String title;
    String url;
    long timestamp;
    long id;
    boolean flag;
    final ThumbnailProvider provider;

    public ThumbnailTask(ThumbnailProvider provider) {
        this.provider = provider;
    }
}

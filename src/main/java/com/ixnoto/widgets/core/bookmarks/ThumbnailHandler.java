/*
 * Runs thumbnail completion on the handler's thread. Message 0, which ThumbnailWebViewClient sends
 * after a page loads, finishes the current thumbnail. Other codes are ignored.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.os.Handler;
import android.os.Message;

class ThumbnailHandler extends Handler {

    final BookmarksThumbnailMaker maker;

    ThumbnailHandler(BookmarksThumbnailMaker maker) {
        this.maker = maker;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                maker.finishCurrentThumbnail();
                break;
        }
    }
}

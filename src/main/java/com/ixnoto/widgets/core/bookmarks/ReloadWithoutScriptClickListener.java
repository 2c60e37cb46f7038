package com.ixnoto.widgets.core.bookmarks;

import android.view.View;
import android.widget.Toast;

import com.ixnoto.widgets.core.base.common.BitmapFetcher;
import com.ixnoto.widgets.core.base.common.NetworkState;

class ReloadWithoutScriptClickListener implements View.OnClickListener {

    final BookmarksThumbnailMaker maker;

    ReloadWithoutScriptClickListener(BookmarksThumbnailMaker maker) {
        this.maker = maker;
    }

    @Override
    public void onClick(View view) {
        // Queues thumbnails for all bookmarks, only when the network is available.
        // Otherwise a toast is shown and nothing is queued.
        if (BitmapFetcher.getNetworkState(maker, false) == NetworkState.AVAILABLE) {
            maker.queueThumbnails(false);
        } else {
            Toast.makeText(maker, "No network connectivity!", Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Drives thumbnail capture page by page. When about:blank finishes loading, the next request
 * starts. When a real page finishes, capture is scheduled on the maker's handler. When loading
 * fails, that page is skipped.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ThumbnailWebViewClient extends WebViewClient {

    /**
     * The flag makes only the first finish after each about:blank count. Later callbacks for the
     * same page are ignored.
     */
    boolean loading;
    final BookmarksThumbnailMaker maker;

    ThumbnailWebViewClient(BookmarksThumbnailMaker maker) {
        loading = true;
        this.maker = maker;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (url.equals("about:blank")) {
            loading = true;
            maker.processNextThumbnail();
        } else if (loading) {
            loading = false;
            SystemClock.sleep(100);
            view.invalidate();
            // Nothing is scheduled while the maker is finishing.
            if (!maker.finishing && !maker.isFinishing()) {
                // Give the page time to render before it is captured
                maker.handler.sendEmptyMessageDelayed(0, 2000);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // On an error, the code moves straight to the next request without capturing.
        maker.processNextThumbnail();
    }
}

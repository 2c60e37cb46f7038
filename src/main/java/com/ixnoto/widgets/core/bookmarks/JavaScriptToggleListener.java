/*
 * Passes the checkbox state straight to the maker's WebView JavaScript setting, so checking
 * enables scripts for later page loads and unchecking disables them.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.widget.CompoundButton;

class JavaScriptToggleListener implements CompoundButton.OnCheckedChangeListener {

    final BookmarksThumbnailMaker maker;

    JavaScriptToggleListener(BookmarksThumbnailMaker maker) {
        this.maker = maker;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean enabled) {
        if (enabled) {
            maker.webView.getSettings().setJavaScriptEnabled(true);
        } else {
            maker.webView.getSettings().setJavaScriptEnabled(false);
        }
    }
}

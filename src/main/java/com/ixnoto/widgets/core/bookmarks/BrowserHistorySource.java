/*
 * Runs the browser bookmark queries against the browser history content URI and reports itself as
 * source 1.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.net.Uri;

class BrowserHistorySource extends BrowserBookmarkSource {

	@Override
	int getSourceId() {
		return 1;
	}

	@Override
	protected Uri getContentUri() {
		return Uri.parse("content://com.android.browser.history/history");
	}
}

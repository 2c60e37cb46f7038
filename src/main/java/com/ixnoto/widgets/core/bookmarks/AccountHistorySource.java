package com.ixnoto.widgets.core.bookmarks;

import android.net.Uri;

class AccountHistorySource extends BrowserBookmarkSource {

	@Override
	int getSourceId() {
		return 2;
	}

	/**
	 * The account-based browser's bookmarks, listed flat. The inherited queries select only
	 * bookmark=1 rows.
	 */
	@Override
	protected Uri getContentUri() {
		return BookmarksContract.BOOKMARKS_URI;
	}
}

/*
 * Lists bookmarks from the platform browser provider as a flat list of ThumbnailTask items, with
 * no folders or parents. Only rows flagged as bookmarks are read. The content URI comes from
 * getContentUri, so a subclass can point the same queries at another table. Columns are read
 * through the index fields, which must match the projection order.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;

import java.util.ArrayList;

class BrowserBookmarkSource extends ThumbnailProvider {
	static final String[] projection = new String[] {
		Browser.BookmarkColumns._ID,	// 0
		Browser.BookmarkColumns.BOOKMARK,	// 1
		Browser.BookmarkColumns.VISITS,	// 2
		Browser.BookmarkColumns.TITLE,	// 3
		Browser.BookmarkColumns.FAVICON,	// 4
		Browser.BookmarkColumns.URL,	// 5
		"thumbnail",	// 6
	};
	/**
	 * These are positions in projection, so changing the array means changing these values too.
	 */
	int idIndex = 0;
	int bookmarkIndex = 1;
	int visitsIndex = 2;
	int titleIndex = 3;
	int faviconIndex = 4;
	int urlIndex = 5;
	int thumbnailIndex = 6;

	@Override
	int getSourceId() {
		return 0;
	}

	/**
	 * Subclasses override this to query a different provider with the same columns.
	 */
	protected Uri getContentUri() {
		return Browser.BOOKMARKS_URI;
	}

	/**
	 * Looks up the stored thumbnail of the first bookmark row whose URL equals url. An empty blob
	 * or no match yields null.
	 */
	@Override
	public byte[] queryThumbnail(Context context, String url) {
		byte[] data = null;
		Cursor c = context.getContentResolver().query(getContentUri(),
				new String[] {"thumbnail", Browser.BookmarkColumns.URL},
				Browser.BookmarkColumns.BOOKMARK + "=1 AND " + Browser.BookmarkColumns.URL + " = ?",
				new String[] {String.valueOf(url)},
				null);
		if (c != null) {
			while (c.moveToNext()) {
				data = c.getBlob(0);
				if (data != null && data.length == 0)
					data = null;
				break;
			}
			c.close();
		}
		return data;
	}

	@Override
	public Intent getViewIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.putExtra("com.android.browser.application_id", context.getPackageName());
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public Intent getLaunchIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return intent;
	}

	/**
	 * Delegates with title order and thumbnails turned on but not scaled.
	 */
	@Override
	public ArrayList<ThumbnailTask> getAllBookmarks(Context context) {
		return getBookmarks(context, 0, 0, 0, 0, true, false);
	}

	@Override
	public ArrayList<ThumbnailTask> getBookmarks(Context context, int appWidgetId, long hostingFolderId, long folderId, int sortOrder, boolean enableThumbs, boolean scaleThumbnails) {
		// The widget id and folder ids are ignored because this provider is listed flat.
		Cursor c = context.getContentResolver().query(getContentUri(),
				projection,
				Browser.BookmarkColumns.BOOKMARK + "=1",	// selection clause
				null,	// selection args
				getSortOrder(sortOrder));	// sort order

		ArrayList<ThumbnailTask> list = new ArrayList<ThumbnailTask>();
		if (c != null) {
			while (c.moveToNext()) {
				ThumbnailTask favorite = new ThumbnailTask(this);
				byte[] thumbnail = null;
				// Thumbnails are read only when enabled, and scaled only when scaling is also
				// requested.
				if (enableThumbs) {
					thumbnail = c.getBlob(thumbnailIndex);
					if (scaleThumbnails)
						thumbnail = scaleThumbnail(thumbnail);
				}

				byte[] favicon = c.getBlob(faviconIndex);
				if (favicon != null && favicon.length == 0)
					favicon = null;

				favorite.id = c.getLong(idIndex);
				// Every row becomes a top-level, non-folder item with parent 0.
				favorite.parentId = 0;
				favorite.folder = false;
				favorite.title = c.getString(titleIndex);
				favorite.url = c.getString(urlIndex);
				favorite.favicon = favicon;
				favorite.thumbnail = thumbnail;
				list.add(favorite);
			}
			c.close();
		}
		return list;
	}

	/**
	 * Maps the widget sort setting to an ORDER BY clause. Unknown values return null, which leaves
	 * the order to the provider, and -1 means newest id first.
	 */
	protected String getSortOrder(int sortOrder) {
		String s = null;
		switch (sortOrder) {
		case 0:
			s = "LOWER(title) ASC";
			break;
		case 1:
			s = "visits DESC";
			break;
		case 2:
			s = "date DESC";
			break;
		case 3:
			s = "created DESC";
			break;
		case 4:
			s = "created ASC";
			break;
		case -1:
			s = "_id DESC";
			break;
		default:
			break;
		}
		return s;
	}
}

/*
 * Reads bookmarks from a browser bookmark provider that keeps them in folders and turns each row
 * into a ThumbnailTask. Before Ice Cream Sandwich the query is also scoped to an account.
 * getBookmarks lists one folder at a time, folders first, with the open folder's own row in front
 * so the widget can navigate upward. getAllBookmarks returns every non-folder row as one flat
 * list. Both read columns by position, so the projection order and the indexes used in the loops
 * must stay in step.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.ArrayList;

class AccountBookmarkSource extends ThumbnailProvider {
	/**
	 * Column order is fixed: the loops read _id at 0, favicon at 3, the folder flag at 4,
	 * thumbnail at 6 and parent at 7 by index.
	 */
	private static final String[] projection = {
			"_id",       // 0
			"title",     // 1
			"url",       // 2
			"favicon",   // 3
			"folder",    // 4
			"position",  // 5
			"thumbnail", // 6
			"parent",    // 7
		};

	@Override
	int getSourceId() {
		return 4;
	}

	/**
	 * Returns null, because thumbnails come back with each row from getBookmarks.
	 */
	@Override
	public byte[] queryThumbnail(Context context, String url) {
		return null;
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
	 * Queries every row with no filter or order. Unlike getBookmarks, it keeps empty favicon
	 * arrays as they are and sets no folder URL.
	 */
	@Override
	public ArrayList<ThumbnailTask> getAllBookmarks(Context context) {
		Cursor c = context.getContentResolver().query(BookmarksContract.BOOKMARKS_URI,
				projection,
				null, // selection
				null, // selection args
				null); // order

		ArrayList<ThumbnailTask> list = new ArrayList<ThumbnailTask>();
		if (c != null) {
			while (c.moveToNext()) {
				ThumbnailTask favorite = new ThumbnailTask(this);
				byte[] thumbnail = null;
				byte[] favicon = null;
				// Folder rows are skipped here.
				favorite.folder = c.getInt(4) != 0;

				if (!favorite.folder) {
					thumbnail = c.getBlob(6);
					favicon = c.getBlob(3);
					favorite.id = c.getLong(0);
					favorite.parentId = c.getLong(7);
					favorite.title = c.getString(1);
					favorite.url = c.getString(2);
					favorite.favicon = favicon;
					favorite.thumbnail = thumbnail;
					list.add(favorite);
				}
			}
			c.close();
		}
		return list;
	}

	@Override
	public ArrayList<ThumbnailTask> getBookmarks(Context context, int appWidgetId, long hostingFolderId, long folderId, int sortOrder, boolean enableThumbs, boolean scaleThumbnails) {
		// A negative id in either argument resets both to 1, so the listing opens at folder 1 with
		// no parent row prepended.
		if (hostingFolderId < 0 || folderId < 0)
			folderId = hostingFolderId = 1L;

		Uri uri = ContentUris.withAppendedId(BookmarksContract.FOLDER_URI, folderId);

		// append account info
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Before Ice Cream Sandwich the provider is scoped by account. The name and type are
			// stored per widget under keys formatted with appWidgetId.
			String name = PreferenceStore.getString(context, appWidgetId, "BookmarksAccountName-%d", null);
			String type = PreferenceStore.getString(context, appWidgetId, "BookmarksAccountType-%d", null);
			uri = uri.buildUpon()
					.appendQueryParameter("acct_name", name)
					.appendQueryParameter("acct_type", type)
					.build();
		}
		// get bookmarks
		Cursor c = context.getContentResolver().query(uri,
				projection,
				null, // selection clause
				null, // selection args
				getSortOrder(sortOrder)); // sort order

		// prepend the folder's own row when not at the hosting folder
		if (folderId != hostingFolderId) {
			// Inside a subfolder, the folder's own row is fetched by id and merged ahead of its
			// children, so it comes first in the list.
			uri = ContentUris.withAppendedId(BookmarksContract.BOOKMARKS_URI, folderId);
			Cursor folderCur = context.getContentResolver().query(uri,
					projection,
					null, // selection clause
					null, // selection args
					getSortOrder(sortOrder)); // sort order

			c = new MergeCursor(new Cursor[] {folderCur, c});
		}

		ArrayList<ThumbnailTask> list = new ArrayList<ThumbnailTask>();
		if (c != null) {
			while (c.moveToNext()) {
				ThumbnailTask favorite = new ThumbnailTask(this);
				byte[] thumbnail = null;
				// Thumbnails are read only when enabled, and scaled only when scaling is also
				// requested.
				if (enableThumbs) {
					thumbnail = c.getBlob(6);
					if (scaleThumbnails)
						thumbnail = scaleThumbnail(thumbnail);
				}
				byte[] favicon = c.getBlob(3);
				// An empty favicon blob is treated as no favicon.
				if (favicon != null && favicon.length == 0)
					favicon = null;

				favorite.id = c.getLong(0);
				favorite.parentId = c.getLong(7);
				favorite.folder = c.getInt(4) != 0;
				favorite.title = c.getString(1);
				favorite.url = c.getString(2);
				// Folder URLs encode navigation: the open folder's row points to its parent, and
				// other folders point to themselves. With folderId 7 under parent 1, row 7 gets
				// folder_1 and child folder 9 gets folder_9.
				if (favorite.folder) {
					if (favorite.id == folderId)
						favorite.url = "folder_" + String.valueOf(favorite.parentId);
					else
						favorite.url = "folder_" + String.valueOf(favorite.id);
				}

				favorite.favicon = favicon;
				favorite.thumbnail = thumbnail;
				list.add(favorite);
			}
			c.close();
		}
		return list;
	}

	/**
	 * Folders always sort first. For example, sortOrder 3 gives "folder DESC, created DESC", while
	 * 1, 2 or any unknown value fall back to position, then _id.
	 */
	protected String getSortOrder(int sortOrder) {
		String s = "folder DESC, ";
		switch (sortOrder) {
		case 0:
			s += "LOWER(title) ASC";
			break;
		case 3:
			s += "created DESC";
			break;
		case 4:
			s += "created ASC";
			break;
		default:
			s += "position ASC, _id ASC";
			break;
		}
		return s;
	}
}

/*
 * Reads bookmarks and speed dial entries from whichever Dolphin browser provider is installed. It
 * tries three authorities in order and caches the URI it finds, with the matching browser package,
 * in static fields shared by all instances. Every query and intent goes through getProviderUri or
 * getBrowserPackage, which run the lookup on first use. A failed lookup is not cached, so it runs
 * again on the next call. getBookmarks shows one folder at a time plus a synthetic Speed Dial
 * folder item, and getAllBookmarks merges speed dial and bookmarks into one list of non-folder
 * items.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.util.ArrayList;

class DolphinBookmarkSource extends ThumbnailProvider {
	/**
	 * The loops read columns through the index fields below, so those values must follow this
	 * array's order.
	 */
	static final String[] projection = new String[] {
		"_id", // 0
		"title", // 1
		"favicon", // 2
		"url", // 3
		"is_folder", // 4
		"folder", // 5
		"created", // 6
		"thumbnail", //7
	};

	int idIndex = 0;
	int titleIndex = 1;
	int faviconIndex = 2;
	int urlIndex = 3;
	int isFolderIndex = 4;
	int folderIdIndex = 5;
	int createdIndex = 6;
	int thumbnailIndex = 7;

	private static Uri providerUri = null;
	private static String providerPackage = null;

	/**
	 * This array runs parallel to browserPackages: the authority found at index i selects the
	 * package at the same index.
	 */
	static final String[] providerAuthorities = new String[] {
		"dolphinbrowserhd",
		"dolphinbrowserhd_jp",
		"dolphinbrowserhd_kr",
		};

	static final String[] browserPackages = new String[] {
		"mobi.mgeek.TunnyBrowser", // dolphinbrowserhd
		"com.dolphin.browser.android.jp",
		"com.dolphin.browser.android.kr",
		};

	public static String getActivityClassName() {
		return "mobi.mgeek.TunnyBrowser.BrowserActivity";
	}

	/**
	 * Only a found URI is cached. While no provider is installed, every call scans the package
	 * manager again and returns null.
	 */
	public static Uri getProviderUri(Context context) {
		if (providerUri == null) {
			providerUri = findProviderUri(context);
			if (providerUri == null)
				return null;
		}
		return providerUri;
	}

	public static Uri getBookmarksUri(Context context) {
		Uri uri = getProviderUri(context);
		return uri != null ? uri.buildUpon().appendEncodedPath("bookmarks").build() : null;
	}

	public static Uri getSpeedDialUri(Context context) {
		Uri uri = getProviderUri(context);
		return uri != null ? uri.buildUpon().appendEncodedPath("speed_dial").build() : null;
	}

	/**
	 * findProviderUri is called here for its side effect of setting providerPackage; its URI
	 * result is not stored. With no provider installed, the default package name is returned.
	 */
	public static String getBrowserPackage(Context context) {
		if (providerPackage == null)
			findProviderUri(context);
		return (providerPackage != null) ? providerPackage : "mobi.mgeek.TunnyBrowser";
	}

	// finds the first installed Dolphin provider and remembers its browser package
	private static Uri findProviderUri(Context context) {
		PackageManager pm = context.getPackageManager();
		for (int index = 0; index < providerAuthorities.length; ++index) {
			String authority = providerAuthorities[index];
			ProviderInfo p = pm.resolveContentProvider(authority, 0);
			if (p != null) {
				providerPackage = browserPackages[index];
				return Uri.parse("content://" + authority);
			}
		}

		return null;
	}

	@Override
	int getSourceId() {
		return 3;
	}

	/**
	 * Targets the found Dolphin package and its activity explicitly, so the URL opens in that
	 * browser rather than through a chooser.
	 */
	@Override
	public Intent getViewIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.putExtra("com.android.browser.application_id", getBrowserPackage(context));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setClassName(getBrowserPackage(context), getActivityClassName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public Intent getLaunchIntent(Context context) {
		String packageName = getBrowserPackage(context);
		String className = getActivityClassName();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(packageName, className);
		intent.putExtra("com.android.browser.application_id", getBrowserPackage(context));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		return intent;
	}

	/**
	 * Speed dial rows come first when both queries return a cursor. If only one does, that cursor
	 * is used alone. Folder rows are dropped.
	 */
	@Override
	public ArrayList<ThumbnailTask> getAllBookmarks(Context context) {
		Cursor c = null;
		if (getProviderUri(context) != null) {
			Cursor c1 = context.getContentResolver().query(getSpeedDialUri(context),
					projection,
					null, // selection clause
					null, // selection args
					null);    // sort order

			c = context.getContentResolver().query(getBookmarksUri(context),
					projection,
					null, // selection clause
					null, // selection args
					null);    // sort order

			if (c != null && c1 != null)
				c = new MergeCursor(new Cursor[] {c1, c});
			else if (c1 != null)
				c = c1;
		}

		ArrayList<ThumbnailTask> list = new ArrayList<ThumbnailTask>();
		if (c != null) {
			while (c.moveToNext()) {
				ThumbnailTask item = new ThumbnailTask(this);

				byte[] favicon = c.getBlob(faviconIndex);
				if (favicon != null && favicon.length == 0)
					favicon = null;
				byte[] thumbnail = c.getBlob(thumbnailIndex);
				item.folder = c.getInt(isFolderIndex) != 0;
				if (!item.folder) {
					item.id = c.getLong(idIndex);
					item.parentId = c.getInt(folderIdIndex);
					item.url = c.getString(urlIndex);
					item.title = c.getString(titleIndex);
					item.favicon = favicon;
					item.thumbnail = thumbnail;
					list.add(item);
				}
			}
			c.close();
		}
		return list;
	}

	@Override
	public ArrayList<ThumbnailTask> getBookmarks(Context context, int appWidgetId, long hostingFolderId, long folderId, int sortOrder, boolean enableThumbs, boolean scaleThumbnails) {
		ArrayList<ThumbnailTask> list = new ArrayList<ThumbnailTask>();
		if (getProviderUri(context) == null)
			return list;

		Cursor cursor = null;
		// folderId -1 is the speed dial view. A Speed Dial item with url folder_0 leads back to
		// the root, and the speed dial rows follow it.
		if (folderId == -1L) {
			ThumbnailTask item = new ThumbnailTask(this);
			item.id = -1L;
			item.folder = true;
			item.parentId = 0;
			item.title = "Speed Dial";
			item.url = "folder_0";
			list.add(item);

			cursor = context.getContentResolver().query(getSpeedDialUri(context),
					projection,
					null, // selection clause
					null, // selection args
					getSortOrder(sortOrder));    // sort order
		} else {
			cursor = context.getContentResolver().query(getBookmarksUri(context),
					projection,
					"folder=" + folderId, // selection clause
					null, // selection args
					getSortOrder(sortOrder));    // sort order

			// Any other nonzero folder gets its own row prepended. If neither query returns a row,
			// the method returns null instead of a list.
			if (folderId != 0L) {
				// prepend the folder's own row
				Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(getBookmarksUri(context), folderId),
						projection,
						null, // selection clause
						null, // selection args
						null);    // sort order
				cursor = new MergeCursor(new Cursor[] {c, cursor});
				if (cursor.getCount() == 0) {
					cursor.close();
					return null;
				}
			} else {
				// At the root, a Speed Dial entry with url folder_-1 is added ahead of the
				// bookmarks so that tapping it opens the speed dial view.
				ThumbnailTask item = new ThumbnailTask(this);
				item.id = -1L;
				item.folder = true;
				item.parentId = 0;
				item.title = "Speed Dial";
				item.url = "folder_-1";
				list.add(item);
			}
		}

		if (cursor != null) {
			while (cursor.moveToNext()) {
				ThumbnailTask favorite = new ThumbnailTask(this);

				byte[] favicon = cursor.getBlob(faviconIndex);
				if (favicon != null && favicon.length == 0)
					favicon = null;
				byte[] thumbnail = cursor.getBlob(thumbnailIndex);

				favorite.id = cursor.getLong(idIndex);
				favorite.parentId = cursor.getInt(folderIdIndex);
				favorite.folder = cursor.getInt(isFolderIndex) != 0;
				favorite.url = cursor.getString(urlIndex);
				favorite.title = cursor.getString(titleIndex);
				// This follows the same URL rule as the account source. Folder 12, open under
				// parent 0, becomes folder_0, while its child folder 15 becomes folder_15.
				if (favorite.folder) {
					if (favorite.id == folderId)
						favorite.url = "folder_" + String.valueOf(favorite.parentId);
					else
						favorite.url = "folder_" + String.valueOf(favorite.id);
				}

				favorite.favicon = favicon;
				// A non-folder item with no stored thumbnail asks loadThumbnail by URL. If that
				// also yields nothing, the favicon stands in; it stays unscaled because it is
				// substituted after the scaling step.
				if (!favorite.folder && (thumbnail == null || thumbnail.length == 0))
					thumbnail = loadThumbnail(context, favorite.url, 0);
				if (scaleThumbnails && thumbnail != null)
					thumbnail = scaleThumbnail(thumbnail);
				if (!favorite.folder && (thumbnail == null || thumbnail.length == 0))
					thumbnail = favicon;

				favorite.thumbnail = thumbnail;
				list.add(favorite);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Defaults to the provider's _order column. The title and creation-date options also put
	 * folders first.
	 */
	protected String getSortOrder(int sortOrder) {
		String s = "_order ASC";
		if (sortOrder == 0)
			s = "is_folder DESC, LOWER(title) ASC";
		else if (sortOrder == 3)
			s = "is_folder DESC, created DESC";
		else if (sortOrder == 4)
			s = "is_folder DESC, created ASC";
		return s;
	}

	/**
	 * Returns null, because thumbnails come from each row or from loadThumbnail in getBookmarks.
	 */
	@Override
	public byte[] queryThumbnail(Context context, String url) {
		return null;
	}
}

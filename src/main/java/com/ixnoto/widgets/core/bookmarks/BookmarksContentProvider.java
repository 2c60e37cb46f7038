package com.ixnoto.widgets.core.bookmarks;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.DatabaseContentProvider;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.ArrayCursor;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.ArrayList;

/**
 * Serves bookmarks two ways: a numeric path "<widgetId>" returns the rows of the widget's chosen
 * source and folder, while "main" is the thumbnail cache table.
 */
public class BookmarksContentProvider extends DatabaseContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.ixnoto.widgets.core.bookmarks.provider");
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	// Order must match BookmarkColumn ordinals, since the widget binds columns by ordinal.
	public static final String[] PROJECTION = new String[] { BookmarkColumn._ID.name(), BookmarkColumn.TITLE.name(), BookmarkColumn.FAVICON.name(), BookmarkColumn.URL.name(), BookmarkColumn.THUMBNAIL.name(), BookmarkColumn.BACKGROUND_URI.name(), BookmarkColumn.LIST_SEPARATOR_URI.name() };

	static {
		uriMatcher.addURI("com.ixnoto.widgets.core.bookmarks.provider", "#", 0);
		uriMatcher.addURI("com.ixnoto.widgets.core.bookmarks.provider", "main", 1);
	}

	/**
	 * Folders come as rows whose URL is "folder_<id>". Without a stored root or current folder, -1
	 * lets each source pick its own start.
	 */
	private Cursor queryBookmarks(Uri uri) {
		Context context = getContext();
		int id = Integer.parseInt(uri.getLastPathSegment());
		ThumbnailProvider provider = ThumbnailProvider.forType(PreferenceStore.getIntFromString(context, id, "BookmarksContentProvider-%d", 0));
		long rootId = PreferenceStore.getLong(context, id, "BookmarksRootFolder-%d", -1L);
		long folderId = PreferenceStore.getLong(context, id, "BookmarksCurrentFolder-%d", rootId);
		int sortOrder = PreferenceStore.getIntFromString(context, id, "BookmarksSortOrder-%d", 0);
		// Only the grid (style 0) shows thumbnails; the list shows favicons.
		boolean grid = BookmarksWidget.getDisplayStyle(context, id) == 0;

		ThemeProvider tp = ThemeFactory.createThemeForWidget(context, id);
		Uri backgroundUri = tp.getResourceUri("drawable", grid ? R.drawable.bookmarks_picture_border : R.drawable.list_item_background, false);
		Uri separatorUri = tp.getResourceUri("drawable", R.drawable.divider_horizontal_bright, false);
		boolean withScroll = WidgetBase.isScrollAllowed(context, id) && WidgetBase.getScrollSupport(context, id) == 1;
		int size = PreferenceStore.getIntFromString(context, id, "TextSizeFactor-%d", 0);

		ArrayList<ThumbnailTask> bookmarks = provider.getBookmarks(context, id, rootId, folderId, sortOrder, grid, true);
		ArrayCursor result = new ArrayCursor(PROJECTION);
		if(bookmarks != null) {
			for(ThumbnailTask task : bookmarks) {
				byte[] thumbnail = task.thumbnail;
				// Sources without a thumbnail of their own fall back to the cache table.
				if(grid && !task.folder && (thumbnail == null || thumbnail.length == 0))
					thumbnail = ThumbnailProvider.scaleThumbnail(ThumbnailProvider.loadThumbnail(context, task.url, -1));
				String title = withScroll ? TextStyleUtils.wrapInSizeTag(task.title, size) : task.title;
				result.addRow(new Object[] { task.id, title, task.favicon, task.url, thumbnail, backgroundUri, separatorUri });
			}
		}
		return result;
	}

	@Override
	protected SQLiteOpenHelper createDatabaseHelper() {
		return new BookmarksDatabaseHelper(this, getContext(), getContentName() + ".db", null, 1);
	}

	@Override
	protected String getContentName() {
		return "bookmarks";
	}

	@Override
	public void clearCache() {
		super.clearCache();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// The helper's onUpgrade drops and recreates the cache table.
		databaseHelper.onUpgrade(db, db.getVersion(), db.getVersion());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		switch(uriMatcher.match(uri)) {
		case 0:
			cursor = queryBookmarks(uri);
			break;
		case 1:
			cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			break;
		}

		return cursor;
	}
}

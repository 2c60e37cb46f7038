/*
 * Answers queries of the form authority/<widgetId> with one list that mixes Facebook and Twitter
 * posts for that widget. For each widget, the stored "TimelineView-%d" setting and the per-widget
 * preferences choose which post types are requested from each provider. CursorMerger.mergeSorted
 * walks the two result cursors by their TIME column and calls back into TimelineCursorListener.
 * That listener is given this provider, and fillTwitterRow or fillFacebookRow turn each source row
 * into a row of the shared column set. The provider is read-only: insert, update and delete change
 * nothing.
 */
package com.ixnoto.widgets.core.timeline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.ArrayCursor;
import com.ixnoto.widgets.core.base.common.CursorMerger;
import com.ixnoto.widgets.core.base.common.DateTimeUtils;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.FacebookColumn;
import com.ixnoto.widgets.core.facebook.FacebookContentProvider;
import com.ixnoto.widgets.core.twitter.PostColumn;
import com.ixnoto.widgets.core.twitter.TwitterContentProvider;

public class TimelineContentProvider extends ContentProvider {
	
	public static final Uri contentUri = Uri.parse("content://com.ixnoto.widgets.core.timeline.provider");
	
	private static final String AUTHORITY = "com.ixnoto.widgets.core.timeline.provider";
	/**
	 * Accepts one numeric path segment under AUTHORITY, so "…provider/12" matches ID_TIMELINE. Any
	 * other shape yields NO_MATCH, and query then returns null.
	 */
	private static final UriMatcher uriMatcher;//Matcher
	
	private static final int ID_TIMELINE = 0;
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "#", ID_TIMELINE);
	}
	
	/**
	 * Holds the default projection and fixes the size of every row array built below.
	 */
	public static String[] columns = {
		TimelineColumn._ID.name(),
		TimelineColumn._TYPE.name(),
		TimelineColumn.POST_ID.name(),
		TimelineColumn.FROM_ID.name(),
		TimelineColumn.FROM_PIC.name(),
		TimelineColumn.SOURCE_PIC.name(),
		TimelineColumn.HEADER.name(),
		TimelineColumn.BY_SOURCE.name(),
		TimelineColumn.MESSAGE.name(),
		TimelineColumn.LINK_URL.name(),
		TimelineColumn.LINK_PIC.name(),
		TimelineColumn.LINK_NAME.name(),
		TimelineColumn.LINK_CAPTION.name(),
		TimelineColumn.LINK_DESCRIPTION.name(),
		TimelineColumn.LINK_VISIBILITY.name(),
		TimelineColumn.TYPE_ICON.name(),
		TimelineColumn.TIME.name(),
		TimelineColumn.COMMENTS_ICON.name(),
		TimelineColumn.COMMENTS.name(),
		TimelineColumn.LIKES_ICON.name(),
		TimelineColumn.LIKES.name(),
		TimelineColumn.BACKGROUND_URI.name(),
		TimelineColumn.LIST_SEPARATOR_URI.name()
	};
	
	/**
	 * A projection passed by the caller only sets the result's column names. The rows are still
	 * laid out in the default column order.
	 */
	private Cursor queryTimeline(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (projection == null)
			projection = columns;

		Context context = getContext();

		// The widget id comes from the last path segment. A non-numeric segment cannot get here,
		// because the matcher accepts only "#".
		int widgetId = Integer.parseInt(uri.getLastPathSegment());
		int dataType = PreferenceStore.getInt(context, widgetId, "TimelineView-%d", 1);
		final ArrayCursor cursor = new ArrayCursor(projection);

		// workaround for Sony Home
		if (WidgetBase.isSonyScrollFix(context, widgetId)) {
			// Holds 23 values in the order of columns, so MESSAGE (index 8) carries the text and
			// LINK_VISIBILITY (index 14) is GONE.
			cursor.addRow(new Object[] {-1, -1, null, null, null, null, null, null, "I am an hidden Sony Home workaround.\nIf you see me disable it from preferences", null, null, null, null, null, View.GONE, 0, null, 0, null, 0, null, null, null});
		}
		
		// query Facebook
		String facebookSelection = null;
		String[] facebookSelectionArgs = null;
		// Facebook filter: view 1 without the wall option asks for _TYPE 0 only, and view 1 with
		// it passes no selection, so all types come back. Any other view asks for _TYPE 1 only.
		if (dataType == 1) {
			boolean showOnNews = PreferenceStore.getBoolean(context, widgetId, "FacebookShowWallOnNews-%d", false);
			if (!showOnNews) {
				facebookSelection = FacebookColumn._TYPE.name() + "=?";
				facebookSelectionArgs = new String[]{Integer.toString(0)};
			}
		} else {
			facebookSelection = FacebookColumn._TYPE.name() + "=?";
			facebookSelectionArgs = new String[]{Integer.toString(1)};
		}
		// The provider URI is scoped to the widget id and marked keepTime=1. Both sources are
		// requested newest first, the same order the merge walks.
		Cursor facebookCursor = context.getContentResolver().query(FacebookContentProvider.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(widgetId)).appendQueryParameter("keepTime", "1").build(), FacebookContentProvider.PROJECTION,
				facebookSelection, facebookSelectionArgs,
				FacebookColumn.TIME.toString() + " DESC");
		// A null cursor is skipped here and handed to the merger as null.
		if (facebookCursor != null) facebookCursor.moveToFirst();
		// query Twitter
		String twitterSelection;
		String[] twitterSelectionArgs;
		// Twitter filter: view 0 asks for _TYPE 1 only. Other views ask for _TYPE 0, plus _TYPE 1
		// when mentions are enabled.
		if (dataType == 0) {
			twitterSelection = PostColumn._TYPE.name() + "=?";
			twitterSelectionArgs = new String[]{Integer.toString(1)};
		} else {
			boolean showMentions = PreferenceStore.getBoolean(context, widgetId, "TwitterMentionsOnTimeline-%d", false);
			if (showMentions) {
				twitterSelection = PostColumn._TYPE.name() + "=? OR " + PostColumn._TYPE.name() + "=?";
				twitterSelectionArgs = new String[]{Integer.toString(0), Integer.toString(1)};
			} else {
				twitterSelection = PostColumn._TYPE.name() + "=?";
				twitterSelectionArgs = new String[]{Integer.toString(0)};
			}
		}
		Cursor twitterCursor = context.getContentResolver().query(TwitterContentProvider.contentUri.buildUpon().appendEncodedPath(Integer.toString(widgetId)).appendQueryParameter("keepTime", "1").build(), TwitterContentProvider.projection,
				twitterSelection, twitterSelectionArgs,
				PostColumn.TIME.toString() + " DESC");
		if (twitterCursor != null) twitterCursor.moveToFirst();

		// merge both cursors by time
		CursorMerger.mergeSorted(facebookCursor, twitterCursor, "TIME", new TimelineCursorListener(this, context, cursor));
		
		// close used objects
		if (facebookCursor != null)
			facebookCursor.close();
		// The source cursors can be closed because every row value has already been copied into
		// the ArrayCursor.
		if (twitterCursor != null)
			twitterCursor.close();
		return cursor;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// contract: cannot delete from here
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.rdr.timeline";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// contract: cannot add from here
		return null;
	}

	/**
	 * Initialises PreferenceStore before any query reads widget settings through it, then reports
	 * a successful start.
	 */
	@Override
	public boolean onCreate() {
		PreferenceStore.init(getContext(), null);
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final int match = uriMatcher.match(uri);
		
		Cursor ret = null;
		switch (match) {
		case ID_TIMELINE: 
			ret = queryTimeline(uri, projection, selection, selectionArgs, sortOrder); 
			break;
		}

		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// contract: cannot update from here
		return 0;
	}
	
	/**
	 * Values are indexed by TimelineColumn ordinal in an array the size of columns. The row lines
	 * up with the column names only while the enum declares its constants in the same order as the
	 * columns array.
	 */
	final void fillTwitterRow(Context context, ArrayCursor cursor, Cursor twitterCursor) {
		Object[] row = new Object[TimelineContentProvider.columns.length];
		// The "0 " prefix keeps ids apart from Facebook rows: Twitter post 42 becomes "0 42" and
		// Facebook post 42 becomes "1 42".
		row[TimelineColumn._ID.ordinal()] = "0 "+twitterCursor.getString(PostColumn._ID.ordinal());
		row[TimelineColumn._TYPE.ordinal()] = twitterCursor.getString(PostColumn._TYPE.ordinal());
		row[TimelineColumn.POST_ID.ordinal()] = twitterCursor.getString(PostColumn.POST_ID.ordinal());
		row[TimelineColumn.FROM_ID.ordinal()] = twitterCursor.getString(PostColumn.SENDER_ID.ordinal());
		row[TimelineColumn.FROM_PIC.ordinal()] = twitterCursor.getString(PostColumn.FROM_PIC.ordinal());
		row[TimelineColumn.HEADER.ordinal()] = twitterCursor.getString(PostColumn.SENDER_NAME.ordinal());
		row[TimelineColumn.MESSAGE.ordinal()] = twitterCursor.getString(PostColumn.MESSAGE.ordinal());
		row[TimelineColumn.BY_SOURCE.ordinal()] = twitterCursor.getString(PostColumn.SOURCE.ordinal());
		// Twitter rows have no link, comment or like data, so these are filled with empty or zero
		// values and the link area is hidden.
		row[TimelineColumn.LINK_URL.ordinal()] = "";
		row[TimelineColumn.LINK_PIC.ordinal()] = null;
		row[TimelineColumn.LINK_NAME.ordinal()] = "";
		row[TimelineColumn.LINK_CAPTION.ordinal()] = "";
		row[TimelineColumn.LINK_DESCRIPTION.ordinal()] = "";
		row[TimelineColumn.LINK_VISIBILITY.ordinal()] = View.GONE;
		row[TimelineColumn.TYPE_ICON.ordinal()] = null;
		row[TimelineColumn.COMMENTS_ICON.ordinal()] = 0;
		row[TimelineColumn.COMMENTS.ordinal()] = "";
		row[TimelineColumn.LIKES_ICON.ordinal()] = 0;
		row[TimelineColumn.LIKES.ordinal()] = "";
		long time = twitterCursor.getLong(PostColumn.TIME.ordinal());
		// The raw timestamp is replaced by relative text, so TIME in the result is display text
		// and no longer sortable.
		row[TimelineColumn.TIME.ordinal()] = DateTimeUtils.formatRelative(context, time);
		row[TimelineColumn.SOURCE_PIC.ordinal()] = R.drawable.twitter_icon;
		String backgroundUri = twitterCursor.getString(PostColumn.BACKGROUND_URI.ordinal());
		// A null URI, an empty string and the literal text "null" all end up as null.
		row[TimelineColumn.BACKGROUND_URI.ordinal()] = (backgroundUri == null || backgroundUri.equals("") || backgroundUri.equals("null")) ? null : backgroundUri;
		String listSeparatorUri = twitterCursor.getString(PostColumn.LIST_SEPARATOR_URI.ordinal());
		row[TimelineColumn.LIST_SEPARATOR_URI.ordinal()] = (listSeparatorUri == null || listSeparatorUri.equals("") || listSeparatorUri.equals("null")) ? null : listSeparatorUri;
		cursor.addRow(row);
	}

	/**
	 * Mirrors fillTwitterRow with the "1 " id prefix. Here _TYPE, link visibility and the icons
	 * come from the source as ints, where Twitter stores _TYPE as a string, and BY_SOURCE is
	 * always empty.
	 */
	final void fillFacebookRow(Context context, ArrayCursor cursor, Cursor facebookCursor) {
		Object[] row = new Object[TimelineContentProvider.columns.length];
		row[TimelineColumn._ID.ordinal()] = "1 "+facebookCursor.getString(FacebookColumn._ID.ordinal());
		row[TimelineColumn.POST_ID.ordinal()] = facebookCursor.getString(FacebookColumn.POST_ID.ordinal());
		row[TimelineColumn.FROM_ID.ordinal()] = facebookCursor.getString(FacebookColumn.FROM_ID.ordinal());
		row[TimelineColumn.HEADER.ordinal()] = facebookCursor.getString(FacebookColumn.HEADER.ordinal());
		row[TimelineColumn.MESSAGE.ordinal()] = facebookCursor.getString(FacebookColumn.MESSAGE.ordinal());
		row[TimelineColumn.BY_SOURCE.ordinal()] = "";
		row[TimelineColumn.LINK_URL.ordinal()] = facebookCursor.getString(FacebookColumn.LINK_URL.ordinal());
		row[TimelineColumn.LINK_NAME.ordinal()] = facebookCursor.getString(FacebookColumn.LINK_NAME.ordinal());
		row[TimelineColumn.LINK_CAPTION.ordinal()] = facebookCursor.getString(FacebookColumn.LINK_CAPTION.ordinal());
		row[TimelineColumn.LINK_DESCRIPTION.ordinal()] = facebookCursor.getString(FacebookColumn.LINK_DESCRIPTION.ordinal());
		row[TimelineColumn.COMMENTS.ordinal()] = facebookCursor.getString(FacebookColumn.COMMENTS.ordinal());
		row[TimelineColumn.LIKES.ordinal()] = facebookCursor.getString(FacebookColumn.LIKES.ordinal());
		row[TimelineColumn._TYPE.ordinal()] = facebookCursor.getInt(FacebookColumn._TYPE.ordinal());
		row[TimelineColumn.LINK_VISIBILITY.ordinal()] = facebookCursor.getInt(FacebookColumn.LINK_VISIBILITY.ordinal());
		row[TimelineColumn.COMMENTS_ICON.ordinal()] = facebookCursor.getInt(FacebookColumn.COMMENTS_ICON.ordinal());
		row[TimelineColumn.LIKES_ICON.ordinal()] = facebookCursor.getInt(FacebookColumn.LIKES_ICON.ordinal());
		long time = facebookCursor.getLong(FacebookColumn.TIME.ordinal());
		row[TimelineColumn.TIME.ordinal()] = DateTimeUtils.formatRelative(context, time);
		row[TimelineColumn.FROM_PIC.ordinal()] = facebookCursor.getString(FacebookColumn.FROM_PIC.ordinal());
		row[TimelineColumn.LINK_PIC.ordinal()] = facebookCursor.getString(FacebookColumn.LINK_PIC.ordinal());
		row[TimelineColumn.TYPE_ICON.ordinal()] = facebookCursor.getString(FacebookColumn.TYPE_ICON.ordinal());
		row[TimelineColumn.SOURCE_PIC.ordinal()] = R.drawable.facebook_icon;
		String backgroundUri = facebookCursor.getString(FacebookColumn.BACKGROUND_URI.ordinal());
		// Normalises the same three empty forms to null as the Twitter branch.
		row[TimelineColumn.BACKGROUND_URI.ordinal()] = (backgroundUri == null || backgroundUri.equals("") || backgroundUri.equals("null")) ? null : backgroundUri;
		String listSeparatorUri = facebookCursor.getString(FacebookColumn.LIST_SEPARATOR_URI.ordinal());
		row[TimelineColumn.LIST_SEPARATOR_URI.ordinal()] = (listSeparatorUri == null || listSeparatorUri.equals("") || listSeparatorUri.equals("null")) ? null : listSeparatorUri;
		cursor.addRow(row);
	}
}

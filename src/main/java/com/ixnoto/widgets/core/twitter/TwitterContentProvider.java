/*
 * Serves the Twitter cache database through two URI shapes. A "main" path goes straight to the
 * base database query. A numeric path is a widget id: queryTweets selects rows of that widget's
 * chosen view type and copies each into an in-memory ArrayCursor. Along the way it fills in
 * defaults for missing names, turns picture values into cache URIs, formats times unless told not
 * to, optionally wraps text in size tags, and puts the widget theme's list background and
 * separator URIs into the last two columns. clearCache also re-runs the helper's upgrade at the
 * current version.
 */
package com.ixnoto.widgets.core.twitter;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.DatabaseContentProvider;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.ArrayCursor;
import com.ixnoto.widgets.core.base.common.BitmapFetcher;
import com.ixnoto.widgets.core.base.common.DateTimeUtils;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class TwitterContentProvider extends DatabaseContentProvider {
	public static final Uri contentUri = Uri.parse("content://com.ixnoto.widgets.core.twitter.provider");
	/**
	 * Code 0 matches a numeric widget-id path and code 1 matches "main"; any other URI falls
	 * through query and returns null.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	public static String[] projection;
	
	static {
		uriMatcher.addURI("com.ixnoto.widgets.core.twitter.provider", "#", 0);
		uriMatcher.addURI("com.ixnoto.widgets.core.twitter.provider", "main", 1);
		// Order must match PostColumn ordinals, since rows are read by ordinal. The last two
		// columns are NULL placeholders that queryTweets fills with per-widget theme URIs.
		projection = new String[] { PostColumn._ID.name(), PostColumn._TYPE.name(), PostColumn.POST_ID.name(), PostColumn.SENDER_ID.name(), PostColumn.SENDER_NAME.name(), PostColumn.RETWEET_POST_ID.name(), PostColumn.RETWEET_SENDER_ID.name(), PostColumn.RETWEET_SENDER_NAME.name(), PostColumn.FROM_PIC.name(), PostColumn.SOURCE.name(), PostColumn.MESSAGE.name(), PostColumn.TIME.name(), "NULL as " + PostColumn.BACKGROUND_URI.name(), "NULL as " + PostColumn.LIST_SEPARATOR_URI.name() };
	}

	private Cursor queryTweets(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Context context = getContext();
		
		// The numeric last segment is the widget id, which scopes every preference and theme
		// lookup below.
		int id = Integer.parseInt(uri.getLastPathSegment());
		projection = (projection == null) ? TwitterContentProvider.projection : projection;
		// A caller's selection is used unchanged. Otherwise the widget's TwitterView setting picks
		// the type: view 0 with mentions enabled gives "_TYPE=0 OR _TYPE=1", and view 0 without
		// mentions gives "_TYPE=0".
		if(selection == null) {
			int viewContent = PreferenceStore.getInt(context, id, "TwitterView-%d", 0);
			selection = PostColumn._TYPE.name() + "=" + viewContent;
			if(viewContent == 0 && PreferenceStore.getBoolean(context, id, "TwitterMentionsOnTimeline-%d", false))
				selection += " OR " + PostColumn._TYPE.name() + "=" + 1;
		}
		
		ThemeProvider tp = ThemeFactory.createThemeForWidget(context, id);
		Uri listBackgroundUri = tp.getResourceUri("drawable", R.drawable.list_item_background, false);
		Uri listSeparatorUri = tp.getResourceUri("drawable", R.drawable.divider_horizontal_bright, false);

		// "raw" skips all formatting; "raw" or "keepTime" leaves the time unformatted
		boolean raw = uri.getQueryParameter("raw") != null;
		boolean keepTime = raw || uri.getQueryParameter("keepTime") != null;
		
		// Size tags apply only when scrolling is allowed, scroll support is 1 and the request is
		// not raw; a size of -1 leaves text unwrapped.
		boolean allowCropping = WidgetBase.isScrollAllowed(context, id) && WidgetBase.getScrollSupport(context, id) == 1;
		int size = raw || !allowCropping ? -1 : PreferenceStore.getIntFromString(context, id, "TextSizeFactor-%d", 0);
		ArrayCursor result = new ArrayCursor(projection);// default is the "empty" case

		// Reads the table through the "main" path under this URI with the resolved projection,
		// passing the selection, arguments and sort order through.
		Cursor dbCursor = super.query((Uri.withAppendedPath(uri, "main")), projection, selection, selectionArgs, sortOrder);
		if(dbCursor != null) {
			// Rows added below must follow this column layout, 14 values in PostColumn order.
			String[] tmpProjection = dbCursor.getColumnNames();
			result = new ArrayCursor(tmpProjection, dbCursor.getCount());
			
			// Workaround for Scrollable Widget on Sony Home
			// Write dummy first item to "fix" partially readed first line when scrolled aside
			if(!keepTime && WidgetBase.isSonyScrollFix(context, id))
				result.addRow(new Object[] { -1, -1, null, null, null, null, null, null, null, null, "I am an hidden Sony Home workaround.\nIf you see me disable it from preferences", null, null, null });
				
			dbCursor.moveToFirst();
			while(!dbCursor.isAfterLast()) {
				String _id = dbCursor.getString(PostColumn._ID.ordinal());
				int _type = dbCursor.getInt(PostColumn._TYPE.ordinal());
				String postId = dbCursor.getString(PostColumn.POST_ID.ordinal());
				String senderId = dbCursor.getString(PostColumn.SENDER_ID.ordinal());
				String senderName = dbCursor.getString(PostColumn.SENDER_NAME.ordinal());
				String retweetId = dbCursor.getString(PostColumn.RETWEET_POST_ID.ordinal());
				String retweetSenderId = dbCursor.getString(PostColumn.RETWEET_SENDER_ID.ordinal());
				String retweetSenderName = dbCursor.getString(PostColumn.RETWEET_SENDER_NAME.ordinal());
				String fromPic = dbCursor.getString(PostColumn.FROM_PIC.ordinal());
				
				// Null names, sources and messages become empty strings. A picture value that is
				// null, empty or the text "null" stays null; any other value is replaced by its
				// bitmap cache URI string.
				if(senderName == null)
					senderName = "";
				if(retweetSenderName == null)
					retweetSenderName = "";
				if(fromPic == null || fromPic.equals("") || fromPic.equals("null"))
					fromPic = null;
				else
					fromPic = BitmapFetcher.buildCacheUri(contentUri, fromPic).toString();

				String source = dbCursor.getString(PostColumn.SOURCE.ordinal());
				if(source == null)
					source = "";
				
				String message = dbCursor.getString(PostColumn.MESSAGE.ordinal());
				if(message == null)
					message = "";

				long time = dbCursor.getLong(PostColumn.TIME.ordinal());
				// With keepTime, the raw long value stays in the column; otherwise a formatted
				// string goes there, which is why the size wrapping casts it only when keepTime is
				// false.
				Object formattedTime = keepTime ? time : DateTimeUtils.formatRelative(context, time);

				if(size != -1) {
					senderName = TextStyleUtils.wrapInSizeTag(senderName, size);
					source = TextStyleUtils.wrapInSizeTag(source, size);
					message = TextStyleUtils.wrapInSizeTag(message, size);
					if(!keepTime)
						formattedTime = TextStyleUtils.wrapInSizeTag((String) formattedTime, size);
				}
				// Ids, sender ids and _type pass through unchanged, and the two theme URIs take
				// the place of the NULL placeholder columns.
				result.addRow(new Object[] { _id, _type, postId, senderId, senderName, retweetId, retweetSenderId, retweetSenderName, fromPic, source, message, formattedTime, listBackgroundUri, listSeparatorUri });

				dbCursor.moveToNext();
			}
			dbCursor.close();
		}
		else
			Log.d("TwitterContentProvider", "dbCursor is null");
		
		return result;
	}

	@Override
	protected SQLiteOpenHelper createDatabaseHelper() {
		// The database file name follows getContentName, giving "twitter.db"; the helper receives
		// this provider as well as the context.
		return new TwitterDatabaseHelper(this, getContext(), getContentName() + ".db", null, 27);
	}

	@Override
	protected String getContentName() {
		return "twitter";
	}
	
	@Override
	public void clearCache() {
		super.clearCache();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		databaseHelper.onUpgrade(db, db.getVersion(), db.getVersion());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		
		// Widget-id URIs get the formatted ArrayCursor, while "main" returns database rows as
		// stored.
		switch(uriMatcher.match(uri)) {
		case 0:
			cursor = queryTweets(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case 1:
			cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			break;
		}
		
		return cursor;
	}
}

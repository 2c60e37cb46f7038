/*
 * Serves a cached Facebook feed from SQLite to widgets through a content provider. query
 * dispatches by URI: a numeric path is a widget id, handled by queryFacebook, while "main" goes
 * straight to the base query. queryFacebook picks a row filter from that widget's preferences and
 * runs the base query on the widget URI with "main" appended. It then copies each row into an
 * ArrayCursor, rewriting image references to cache URIs, formatting times and wrapping text in
 * size and color tags. clearCache also resets the database through the helper's onUpgrade.
 */
package com.ixnoto.widgets.core.facebook;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import android.view.View;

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

public class FacebookContentProvider extends DatabaseContentProvider
{
	/**
	 * Base URI that BitmapFetcher.buildCacheUri uses to turn remote picture references into cache
	 * URIs.
	 */
	public final static Uri CONTENT_URI;
	static
	{
		CONTENT_URI = Uri.parse("content://com.ixnoto.widgets.core.facebook.provider");
	}

	/**
	 * Code 0 matches a single numeric segment, which is a widget id, and code 1 matches "main".
	 * Any other URI stays NO_MATCH, and query then returns null.
	 */
	private static final UriMatcher uriMatcher;

	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.ixnoto.widgets.core.facebook.provider", "#", 0);
		uriMatcher.addURI("com.ixnoto.widgets.core.facebook.provider", "main", 1);
	}

	public static String[] PROJECTION;
	static
	{
		 // Order must follow FacebookColumn ordinals, because queryFacebook reads cells by ordinal
		 // and builds rows positionally. There are 21 entries. Link visibility is GONE only when
		 // both caption and description equal ''; a NULL in either makes the comparison NULL,
		 // which falls to VISIBLE. The comment and like icons get their constant when the text is
		 // non-empty and 0 otherwise, NULL included. The two URI columns are NULL placeholders
		 // that queryFacebook fills.
		 PROJECTION = new String[]
				 {
				 FacebookColumn._ID.name(),
				 FacebookColumn._TYPE.name(),
				 FacebookColumn.POST_ID.name(),
				 FacebookColumn.FROM_ID.name(),
				 FacebookColumn.FROM_PIC.name(),
				 FacebookColumn.HEADER.name(),
				 FacebookColumn.MESSAGE.name(),
				 FacebookColumn.LINK_URL.name(),
				 FacebookColumn.LINK_PIC.name(),
				 FacebookColumn.LINK_NAME.name(),
				 FacebookColumn.LINK_CAPTION.name(),
				 FacebookColumn.LINK_DESCRIPTION.name(),
				 "CASE WHEN " + FacebookColumn.LINK_DESCRIPTION.name() + " = '' AND " + FacebookColumn.LINK_CAPTION.name() + " = '' THEN " +
																								View.GONE +
				 	" ELSE " + View.VISIBLE + " END as " + FacebookColumn.LINK_VISIBILITY.name(),
				 FacebookColumn.TYPE_ICON.name(),
				 FacebookColumn.TIME.name(),
				 "CASE WHEN " + FacebookColumn.COMMENTS.name() + " <> '' THEN 2130837658 ELSE 0 END as " + FacebookColumn.COMMENTS_ICON.name(),
				 FacebookColumn.COMMENTS.name(),
				 "CASE WHEN " + FacebookColumn.LIKES.name() + " <> '' THEN 2130837660 ELSE 0 END as " + FacebookColumn.LIKES_ICON.name(),
				 FacebookColumn.LIKES.name(),
				 "NULL as " + FacebookColumn.BACKGROUND_URI.name(),
				 "NULL as " + FacebookColumn.LIST_SEPARATOR_URI.name(),
				 };
	}

	/**
	 * The matcher's "#" pattern guarantees the last segment parses as an int widget id. A
	 * caller-supplied projection must keep the PROJECTION layout, since cells are read by
	 * FacebookColumn ordinal.
	 */
	private Cursor queryFacebook(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Context ctx = getContext();

		int widgetId = Integer.parseInt(uri.getLastPathSegment());
		projection = (projection == null) ? PROJECTION : projection;
		// A caller's selection is used as given. Otherwise view type 0 with the wall-on-news
		// preference set leaves the rows unfiltered, and any other case filters by type; for
		// example, view type 2 gives _TYPE=2.
		if (selection == null)
		{
			int viewType = PreferenceStore.getInt(ctx, widgetId, "FacebookView-%d", 0);

			if (viewType == 0 &&
					PreferenceStore.getBoolean(ctx, widgetId, "FacebookShowWallOnNews-%d", false))
			{
				selection = null;
			}
			else
			{
				selection = FacebookColumn._TYPE.name() + "=" + viewType;
			}
		}

		// Both theme drawable URIs are resolved once and put on every row.
		ThemeProvider themeProvider = ThemeFactory.createThemeForWidget(ctx, widgetId);
		Uri listRowBackgroundUri = themeProvider.getResourceUri("drawable", R.drawable.list_item_background, false);
		Uri listSeparatorUri = themeProvider.getResourceUri("drawable", R.drawable.divider_horizontal_bright, false);

		// raw implies keepTime and also disables all size and color tagging.
		boolean raw = uri.getQueryParameter("raw") != null;
		boolean keepTime = raw || uri.getQueryParameter("keepTime") != null;
		boolean workaroundHiddenLWPBug = WidgetBase.isScrollAllowed(ctx, widgetId) && WidgetBase.getScrollSupport(ctx, widgetId) == 1;
		// -1 means no resizing. The TextSizeFactor preference (default 0) is read only when raw is
		// unset and the widget both allows scrolling and reports scroll support 1.
		int textSizeFactor = (raw || !workaroundHiddenLWPBug) ? -1 : PreferenceStore.getIntFromString(ctx, widgetId, "TextSizeFactor-%d", 0);

		// The base query receives the widget URI with main appended, so .../7 becomes .../7/main.
		uri = Uri.withAppendedPath(uri, "main");

		Cursor dbCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

		if (dbCursor != null)
		{
			String[] columns = dbCursor.getColumnNames();
			ArrayCursor arrayCursor = new ArrayCursor(columns, dbCursor.getCount());

			// The placeholder row is skipped for raw and keepTime queries. Its id and type are -1,
			// and every cell not set here stays null.
			if (!keepTime && WidgetBase.isSonyScrollFix(ctx, widgetId))
			{	// hidden first row for the home screen workaround
				Object row0[] = new Object[21];
				row0[FacebookColumn._ID.ordinal()] = -1;
				row0[FacebookColumn._TYPE.ordinal()] = -1;
				row0[FacebookColumn.MESSAGE.ordinal()] = "I am an hidden Sony Home workaround.\nIf you see me disable it from preferences";
				row0[FacebookColumn.LINK_VISIBILITY.ordinal()] = View.GONE;
				row0[FacebookColumn.TYPE_ICON.ordinal()] = -1;
				row0[FacebookColumn.TIME.ordinal()] = 0;
				row0[FacebookColumn.COMMENTS_ICON.ordinal()] = 0;
				row0[FacebookColumn.LIKES_ICON.ordinal()] = 0;
				arrayCursor.addRow(row0);
			}

			// On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped
			// and only the optional placeholder row is returned.
			dbCursor.moveToFirst();
			while (!dbCursor.isAfterLast())
			{
				String id = dbCursor.getString(FacebookColumn._ID.ordinal());
				int type = dbCursor.getInt(FacebookColumn._TYPE.ordinal());
				String postId = dbCursor.getString(FacebookColumn.POST_ID.ordinal());
				String fromId = dbCursor.getString(FacebookColumn.FROM_ID.ordinal());
				String fromPic = dbCursor.getString(FacebookColumn.FROM_PIC.ordinal());
				// A null, empty or literal "null" picture becomes null; anything else becomes a
				// cache URI under CONTENT_URI. The same rule applies to linkPic and typeIcon.
				fromPic = (fromPic == null || fromPic.equals("") || fromPic.equals("null")) ? null : BitmapFetcher.buildCacheUri(CONTENT_URI, fromPic).toString();
				String header = dbCursor.getString(FacebookColumn.HEADER.ordinal());
				String message = dbCursor.getString(FacebookColumn.MESSAGE.ordinal());
				String linkUrl = dbCursor.getString(FacebookColumn.LINK_URL.ordinal());
				String linkPic = dbCursor.getString(FacebookColumn.LINK_PIC.ordinal());
				linkPic = (linkPic == null || linkPic.equals("") || linkPic.equals("null")) ? null : BitmapFetcher.buildCacheUri(CONTENT_URI, linkPic).toString();
				String linkName = dbCursor.getString(FacebookColumn.LINK_NAME.ordinal());
				String linkCaption = dbCursor.getString(FacebookColumn.LINK_CAPTION.ordinal());
				String linkDescription = dbCursor.getString(FacebookColumn.LINK_DESCRIPTION.ordinal());
				int linkVisibility = dbCursor.getInt(FacebookColumn.LINK_VISIBILITY.ordinal());
				String typeIcon = dbCursor.getString(FacebookColumn.TYPE_ICON.ordinal());
				typeIcon = (typeIcon == null || typeIcon.equals("") || typeIcon.equals("null")) ? null : BitmapFetcher.buildCacheUri(CONTENT_URI, typeIcon).toString();
				long time = dbCursor.getLong(FacebookColumn.TIME.ordinal());
				// With keepTime the cell holds the raw long millis; otherwise it holds the
				// relative-time string. The later String cast depends on this.
				Object timeObj = keepTime ? time : DateTimeUtils.formatRelative(ctx, time);
				int commentsIcon = dbCursor.getInt(FacebookColumn.COMMENTS_ICON.ordinal());
				String comments = dbCursor.getString(FacebookColumn.COMMENTS.ordinal());
				int likesIcon = dbCursor.getInt(FacebookColumn.LIKES_ICON.ordinal());
				String likes = dbCursor.getString(FacebookColumn.LIKES.ordinal());

				if (textSizeFactor != -1)
				{
					header = TextStyleUtils.wrapInSizeTag(header, textSizeFactor);
					message = TextStyleUtils.wrapInSizeTag(message, textSizeFactor);
					// Hidden link fields get a fixed size of 7 instead of the widget factor.
					if (linkVisibility == View.GONE)
					{
						linkName = TextStyleUtils.wrapInSizeTag(linkName, 7);
						linkCaption = TextStyleUtils.wrapInSizeTag(linkCaption, 7);
						linkDescription = TextStyleUtils.wrapInSizeTag(linkDescription, 7);
					}
					else
					{
						linkName = TextStyleUtils.wrapInSizeTag(linkName, textSizeFactor);
						linkCaption = TextStyleUtils.wrapInSizeTag(linkCaption, textSizeFactor);
						linkDescription = TextStyleUtils.wrapInSizeTag(linkDescription, textSizeFactor);
					}

					if (!keepTime)
						timeObj = TextStyleUtils.wrapInSizeTag((String)timeObj, textSizeFactor);

					comments = TextStyleUtils.wrapInSizeTag(comments, textSizeFactor);
					likes = TextStyleUtils.wrapInSizeTag(likes, textSizeFactor);

					// Comments and likes are coloured only when the theme defines links_color.
					Integer linkColor = themeProvider.findColor("links_color");
					if (linkColor != null)
					{
						comments = TextStyleUtils.wrapInFontColor(comments, linkColor);
						likes = TextStyleUtils.wrapInFontColor(likes, linkColor);
					}
				}

				// Positional order must stay identical to PROJECTION and the FacebookColumn
				// ordinals.
				Object[] row = new Object[]{id, type,
						postId, fromId, fromPic,
						header, message,
						linkUrl, linkPic, linkName, linkCaption, linkDescription, linkVisibility,
						typeIcon,
						timeObj,
						commentsIcon, comments, likesIcon, likes,
						listRowBackgroundUri, listSeparatorUri};

				arrayCursor.addRow(row);
				dbCursor.moveToNext();
			}

			// The database cursor is closed here; the caller gets the in-memory copy.
			dbCursor.close();

			return arrayCursor;
		}

		Log.d("FacebookContentProvider", "dbCursor is null");
		return null;
	}

	@Override
	protected SQLiteOpenHelper createDatabaseHelper()
	{
		// The file name is built from getContentName, giving facebook.db, and the schema version
		// passed to the helper is 25.
		return new FacebookDatabaseHelper(this, getContext(), getContentName() + ".db", null, 25);
	}

	@Override
	protected String getContentName()
	{
		return "facebook";
	}
	
	@Override
	public void clearCache()
	{
		super.clearCache();

		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		// Calls onUpgrade with equal old and new versions, so whatever that helper method does
		// runs against the current schema.
		databaseHelper.onUpgrade(database, database.getVersion(), database.getVersion());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor result = null;

		// An unmatched URI leaves result null.
		switch (uriMatcher.match(uri))
		{
			case 0:
				result = queryFacebook(uri, projection, selection, selectionArgs, sortOrder);
				break;
			case 1:
				result = super.query(uri, projection, selection, selectionArgs, sortOrder);
				break;
		}

		return result;
	}
}

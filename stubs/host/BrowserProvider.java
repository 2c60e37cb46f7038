// Stand-in for the browser's own content providers that the bookmarks widget reads and writes:
// content://browser/bookmarks (the columns of android.provider.Browser, thumbnail updates),
// content://com.android.browser/bookmarks, .../bookmarks/<id>, .../bookmarks/folder/<id> (the
// children of a folder), .../accounts, and content://com.android.browser.history/history.
// SQLite-backed; it holds only what a run inserts.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class BrowserProvider extends ContentProvider {

	public static final String AUTHORITIES = "browser;com.android.browser;com.android.browser.history";

	private static final String PAGE_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, "
			+ "visits INTEGER DEFAULT 0, date INTEGER DEFAULT 0, created INTEGER DEFAULT 0, favicon BLOB, thumbnail BLOB";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "host_browser.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE legacy_bookmarks (" + PAGE_COLUMNS + ", bookmark INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE history (" + PAGE_COLUMNS + ", bookmark INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE bookmarks (" + PAGE_COLUMNS + ", folder INTEGER DEFAULT 0, parent INTEGER DEFAULT 1, "
						+ "position INTEGER DEFAULT 0, account_name TEXT, account_type TEXT)");
				// Every row that is not a folder is a bookmark.
				db.execSQL("CREATE VIEW bookmarks_view AS SELECT *, folder = 0 AS bookmark FROM bookmarks");
				db.execSQL("CREATE TABLE accounts (account_name TEXT, account_type TEXT, root_id INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		String first = path.isEmpty() ? "" : path.get(0);
		String authority = uri.getAuthority();
		if ("browser".equals(authority) && first.equals("bookmarks"))
			return "legacy_bookmarks";
		if ("com.android.browser.history".equals(authority) && first.equals("history"))
			return "history";
		if ("com.android.browser".equals(authority) && (first.equals("bookmarks") || first.equals("accounts")))
			return first;
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** ".../<id>" picks one row, "bookmarks/folder/<id>" the children of a folder. */
	private static String keyColumn(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 3 && path.get(1).equals("folder"))
			return "parent";
		return path.size() == 2 ? "_id" : null;
	}

	private static String where(Uri uri, String selection) {
		String key = keyColumn(uri);
		if (key == null)
			return selection;
		return (selection == null ? "" : "(" + selection + ") AND ") + key + " = ?";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (keyColumn(uri) == null)
			return selectionArgs;
		String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		args[args.length - 1] = uri.getLastPathSegment();
		return args;
	}

	private void notifyChange(Uri uri) {
		Context context = getContext();
		context.getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (table.equals("bookmarks"))
			table = "bookmarks_view";
		Cursor c = helper.getReadableDatabase().query(table, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		if (id < 0)
			return null;
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null here, whereas the browser's own provider names a MIME type for its
		// bookmark and history URIs.
		return null;
	}
}

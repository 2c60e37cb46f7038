/*
 * Keeps calls in an in-memory SQLite table, and each write notifies the URI it was given.
 */
package host;

// Stand-in for Android's call log provider (authority call_log, CallLog.Calls.CONTENT_URI), the
// host's own, which can't be had here. SQLite-backed; it holds only what a run inserts: calls
// (number, type, date, duration, name), queried, updated and deleted with the caller's selection.

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {
	public static final String AUTHORITY = "call_log";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER,"
						+ " date INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static void check(Uri uri) {
		// Only a URI whose last segment is calls is served, so calls/<id>, which Android's call
		// log provider accepts, throws here.
		if (!"calls".equals(uri.getLastPathSegment()))
			throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		Cursor c = helper.getReadableDatabase().query("calls", projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		long id = helper.getWritableDatabase().insert("calls", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		check(uri);
		int n = helper.getWritableDatabase().update("calls", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		int n = helper.getWritableDatabase().delete("calls", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

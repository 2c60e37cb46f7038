/*
 * Runs a content provider over one SQLite database in which each request's table is the last
 * segment of its uri. Subclasses supply the open helper and the content name. onCreate builds the
 * helper once, and every other method reads or writes through it. Queries register their uri for
 * notification, and every write calls notifyChange on the uri it was given, so open cursors on
 * that uri see the change. The same cache path is used both to clear the cached files and to open
 * them.
 */
package com.ixnoto.widgets.core.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.ixnoto.widgets.core.base.common.CacheUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provider over one SQLite database named after the content: each uri's last path segment names
 * the table. A delete on the bare authority clears the cache. Files ("<name>.png") are kept in the
 * content's cache directory on external storage.
 */
public abstract class DatabaseContentProvider extends ContentProvider {

	/**
	 * Set in onCreate, which the framework calls before any query or write, so the other methods
	 * can use it without a null check.
	 */
	protected SQLiteOpenHelper databaseHelper;

	protected abstract SQLiteOpenHelper createDatabaseHelper();

	protected abstract String getContentName();

	/**
	 * The cache directory, relative to the external storage directory.
	 */
	protected String getCachePath() {
		// For example, package "com.x" and content "bookmarks" give
		// "Android/data/com.x/cache/bookmarks", which openFile then resolves under the external
		// storage directory.
		return "Android/data/" + getContext().getPackageName() + "/cache/" + getContentName();
	}

	/**
	 * Deletes the cached files; subclasses then drop their tables.
	 */
	public void clearCache() {
		CacheUtils.clearExternalCache(getContext(), getCachePath());
	}

	@Override
	public boolean onCreate() {
		// Building the helper does not open the database; SQLiteOpenHelper opens it on the first
		// getReadableDatabase or getWritableDatabase call.
		databaseHelper = createDatabaseHelper();
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every uri, so no MIME type is declared.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = databaseHelper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
		// Lets the notifyChange calls in insert, update and delete reach observers of this cursor
		// when they use the same uri.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A row whose key is already stored replaces it (a contact's action, a cached thumbnail).
		long id = databaseHelper.getWritableDatabase().insertWithOnConflict(uri.getLastPathSegment(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// insertWithOnConflict returns -1 when the row could not be stored; then nothing is
		// notified.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// For example, row id 42 on .../main yields .../main/42.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = 0;
		// All rows share one transaction, so they are committed together. A row that fails returns
		// -1 and is left out of the count without stopping the rest.
		db.beginTransaction();
		try {
			for (ContentValues row : values) {
				if (db.insertWithOnConflict(uri.getLastPathSegment(), null, row, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached; an exception in
			// the loop rolls back every row of the batch.
			db.endTransaction();
		}
		// One notification covers the whole batch, and it is sent even when no row was stored.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Observers are notified even when no row matched.
		int count = databaseHelper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri.getPathSegments().isEmpty()) {
			clearCache();
			getContext().getContentResolver().notifyChange(uri, null);
			return 0;
		}
		int count = databaseHelper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File dir = new File(Environment.getExternalStorageDirectory(), getCachePath());
		String name = uri.getLastPathSegment();
		// The name must be a single path element. For example, ".." would point to the cache
		// directory's parent and "a/b.png" to a subdirectory, so both are refused.
		if (name == null || name.contains(File.separator) || name.equals(".") || name.equals("..")) {
			throw new FileNotFoundException(String.valueOf(name));
		}
		File file = new File(dir, name);
		// Any mode containing "w" (such as "w", "rw" or "rwt") creates the directory so the open
		// can create the file; read-only modes need the file to exist already.
		if (mode.contains("w")) {
			dir.mkdirs();
		} else if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
}

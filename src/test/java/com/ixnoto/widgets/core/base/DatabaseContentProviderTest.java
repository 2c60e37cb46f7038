/*
 * Exercises DatabaseContentProvider through a minimal subclass registered under the "test.notes"
 * authority. Insert, bulk insert, update, delete and query all reach table "main" through the
 * URI's last path segment. A URI that names a .png is served as a file from the provider's cache
 * directory on external storage. A delete with the bare authority removes that cache, and the file
 * may still exist when the call returns, so the test polls before checking.
 */
package com.ixnoto.widgets.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import com.ixnoto.widgets.core.HostStandIns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DatabaseContentProviderTest {

	/** The smallest provider over one table "main", as the twitter, facebook and people ones are. */
	public static class NotesProvider extends DatabaseContentProvider {
		@Override
		protected SQLiteOpenHelper createDatabaseHelper() {
			// The database file is named after getContentName(), so the file here is "notes.db";
			// with version 1 on a fresh database, onUpgrade is not called.
			return new SQLiteOpenHelper(getContext(), getContentName() + ".db", null, 1) {
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE main (_id INTEGER PRIMARY KEY, TEXT TEXT)");
				}

				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}

		@Override
		protected String getContentName() {
			return "notes";
		}
	}

	/**
	 * Builds a one-column row for the TEXT column that onCreate defines.
	 */
	private static ContentValues row(String text) {
		ContentValues values = new ContentValues();
		values.put("TEXT", text);
		return values;
	}

	@Test
	public void servesTablesByLastSegmentAndCachedFiles() throws Exception {
		ContentResolver resolver = HostStandIns.register().getContentResolver();
		Robolectric.setupContentProvider(NotesProvider.class, "test.notes");
		Uri main = Uri.parse("content://test.notes/main");
		resolver.insert(main, row("a"));
		// The count is the number of rows written: two here, which leaves rows a, b and c.
		assertEquals(2, resolver.bulkInsert(main, new ContentValues[] { row("b"), row("c") }));
		assertEquals(1, resolver.update(main, row("B"), "TEXT=?", new String[] { "b" }));
		assertEquals(1, resolver.delete(main, "TEXT=?", new String[] { "c" }));
		// The extra "7" segment has no effect because the last segment picks the table. After b
		// became B and c was deleted, two rows remain, and sorting by TEXT puts "B" before "a"
		// because SQLite's default binary collation orders upper case first.
		Cursor c = resolver.query(Uri.parse("content://test.notes/7/main"), new String[] { "TEXT" }, null, null, "TEXT");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("B", c.getString(0));
		c.close();

		// A name with a file extension is served as a cached file, not a table; nothing has been
		// written yet, so reading must throw FileNotFoundException.
		Uri png = Uri.parse("content://test.notes/1f2e.png");
		try {
			resolver.openInputStream(png);
			fail("a missing file must not open");
		} catch (FileNotFoundException expected) {
		}
		// left open: closing a ParcelFileDescriptor on Java 17 needs java.io opened to Robolectric
		OutputStream out = resolver.openOutputStream(png);
		out.write(new byte[] { 1, 2, 3 });
		InputStream in = resolver.openInputStream(png);
		// The same path now opens for reading and reports the three bytes written just above.
		assertEquals(3, in.available());

		// the bare authority clears the cache
		resolver.delete(Uri.parse("content://test.notes"), null, null);
		File file = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/cache/notes/1f2e.png");
		// The test waits up to 100 rounds of 20 ms, about two seconds, and idles the main looper
		// each round, stopping as soon as the file is gone.
		for (int i = 0; i < 100 && file.exists(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(file.exists());
	}
}

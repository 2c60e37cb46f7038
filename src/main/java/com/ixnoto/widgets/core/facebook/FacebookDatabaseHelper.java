/*
 * Creates the single "main" table that caches posts, naming its columns from FacebookColumn. Any
 * version change, upward or downward, drops the table and recreates it, so cached rows are
 * discarded.
 */
package com.ixnoto.widgets.core.facebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FacebookDatabaseHelper extends SQLiteOpenHelper {
	final FacebookContentProvider provider;

	public FacebookDatabaseHelper(final FacebookContentProvider p,
			final Context context, final String name,
			final SQLiteDatabase.CursorFactory factory, final int version) {
		super(context, name, factory, version);
		provider = p;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A row whose POST_ID already exists replaces the older row, which SQLite does by deleting
		// it and inserting anew, so the post gets a new _ID. Not every FacebookColumn constant
		// becomes a column here. IF NOT EXISTS makes a repeated call a no-op.
		db.execSQL("CREATE TABLE IF NOT EXISTS main("
				+ FacebookColumn._ID.name()
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FacebookColumn._TYPE.name()
				+ " INTEGER, "
				+ FacebookColumn.POST_ID.name()
				+ " TEXT UNIQUE ON CONFLICT REPLACE, "
				+ FacebookColumn.FROM_ID.name()
				+ " TEXT, "
				+ FacebookColumn.FROM_PIC.name()
				+ " TEXT, "
				+ FacebookColumn.HEADER.name()
				+ " TEXT, "
				+ FacebookColumn.MESSAGE.name()
				+ " TEXT, "
				+ FacebookColumn.LINK_URL.name()
				+ " TEXT, "
				+ FacebookColumn.LINK_PIC.name()
				+ " TEXT, "
				+ FacebookColumn.LINK_NAME.name()
				+ " TEXT, "
				+ FacebookColumn.LINK_CAPTION.name()
				+ " TEXT, "
				+ FacebookColumn.LINK_DESCRIPTION.name()
				+ " TEXT, "
				+ FacebookColumn.TYPE_ICON.name()
				+ " TEXT, "
				+ FacebookColumn.TIME.name()
				+ " INTEGER, "
				+ FacebookColumn.COMMENTS.name()
				+ " TEXT, "
				+ FacebookColumn.LIKES.name()
				+ " TEXT"
				+ ");");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS main");
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS main");
		onCreate(db);
	}
}

/*
 * Creates and resets the SQLite table main, which holds cached posts for TwitterContentProvider.
 * The schema is built from PostColumn names, with _ID as the autoincrement key. Any version
 * change, up or down, drops the table and recreates it, so cached rows are discarded rather than
 * migrated.
 */
package com.ixnoto.widgets.core.twitter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class TwitterDatabaseHelper extends SQLiteOpenHelper
{
	final TwitterContentProvider	provider;

	public TwitterDatabaseHelper(TwitterContentProvider provider, Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		this.provider = provider;
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		// BACKGROUND_URI and LIST_SEPARATOR_URI have no column here. IF NOT EXISTS makes a
		// repeated call leave an existing table untouched.
		final String CREATE_DB_QUERY = "CREATE TABLE IF NOT EXISTS main(" + PostColumn._ID.name()
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + PostColumn._TYPE.name() + " INTEGER, "
				+ PostColumn.POST_ID.name() + " TEXT, " + PostColumn.SENDER_ID.name() + " INTEGER, "
				+ PostColumn.SENDER_NAME.name() + " TEXT, " + PostColumn.RETWEET_POST_ID.name() + " TEXT, "
				+ PostColumn.RETWEET_SENDER_ID.name() + " INTEGER, " + PostColumn.RETWEET_SENDER_NAME.name()
				+ " TEXT, " + PostColumn.FROM_PIC.name() + " TEXT, " + PostColumn.SOURCE.name() + " TEXT, "
				+ PostColumn.MESSAGE.name() + " TEXT, " + PostColumn.TIME.name() + " INTEGER);";
		db.execSQL(CREATE_DB_QUERY);
	}

	@Override
	public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS main");
		onCreate(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS main");
		onCreate(db);
	}
}

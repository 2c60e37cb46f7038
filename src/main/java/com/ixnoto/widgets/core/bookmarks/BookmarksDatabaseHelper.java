/*
 * Keeps a local SQLite table named main that maps each URL (the primary key) to a thumbnail blob.
 * Its column names are the BookmarkColumn enum names, so they are URL and THUMBNAIL.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class BookmarksDatabaseHelper extends SQLiteOpenHelper {

    final BookmarksContentProvider provider;

    public BookmarksDatabaseHelper(BookmarksContentProvider provider, Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.provider = provider;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS main(" + BookmarkColumn.URL.name() + " TEXT PRIMARY KEY, " + BookmarkColumn.THUMBNAIL.name() + " BLOB);");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change in either direction drops the table and recreates it empty, which
        // discards every cached thumbnail.
        db.execSQL("DROP TABLE IF EXISTS main");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS main");
        onCreate(db);
    }
}

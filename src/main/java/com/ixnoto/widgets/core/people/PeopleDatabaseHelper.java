/*
 * Creates and migrates the SQLite schema behind the people widgets: a main table of contact rows,
 * an actions table keyed by contact lookup key and widget id, and two tables for custom groups and
 * their members. Column names come from the enums' name(), so renaming an enum constant renames
 * the SQL column and no longer matches databases already on the device. onCreate builds every
 * table with IF NOT EXISTS, onUpgrade brings databases below version 16 to the same shape, and
 * onDowngrade rebuilds part of the schema through onCreate.
 */
package com.ixnoto.widgets.core.people;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PeopleDatabaseHelper extends SQLiteOpenHelper {
	final PeopleContentProvider provider;

	public PeopleDatabaseHelper(PeopleContentProvider contentProvider,
			Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.provider = contentProvider;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The counters and flags default to 0, so an insert that leaves them out stores 0 rather
		// than NULL.
		db.execSQL("CREATE TABLE IF NOT EXISTS main("
                 + ContactsColumns._ID.name() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + ContactsColumns.LOOKUP_KEY.name() + " TEXT, "
                 + ContactsColumns.LOOKUP_URI.name() + " TEXT, "
                 + ContactsColumns.DISPLAY_NAME.name() + " TEXT, "
                 + ContactsColumns.HAS_PHONE.name() + " INTEGER default 0, "
                 + ContactsColumns.PHONE_NUMBER.name() + " TEXT, "
                 + ContactsColumns.NUM_CONTACTED.name() + " INTEGER default 0, "
                 + ContactsColumns.CALL_LOG_COUNT.name()+ " INTEGER default 0, "
                 + ContactsColumns.PHOTO_URI.name() + " TEXT, "
                 + ContactsColumns.IN_VISIBLE_GROUP.name() + " INTEGER default 0, "
                 + ContactsColumns.STARRED.name() + " INTEGER default 0);");
		
		db.execSQL("CREATE INDEX IF NOT EXISTS id_index on main("+ContactsColumns._ID.name()+");");

		// The composite primary key allows one row per contact lookup key and widget id pair, and
		// a second insert for the same pair conflicts. ACTIONS_ACTION_TYPE becomes -1 when
		// omitted.
		db.execSQL("CREATE TABLE IF NOT EXISTS actions("
                 + ActionsColumns.ACTIONS_LOOKUP_KEY.name() + " TEXT not null, "
                 + ActionsColumns.ACTIONS_WIDGET_ID.name() + " INTEGER not null, "
                 + ActionsColumns.ACTIONS_ACTION_TYPE.name() + " INTEGER not null default -1, " +
                 "PRIMARY KEY (" + ActionsColumns.ACTIONS_LOOKUP_KEY.name() + ", " + 
                 ActionsColumns.ACTIONS_WIDGET_ID.name() + "));");

		// These two indexes serve queries that filter on the lookup key or on the widget id alone.
		db.execSQL("CREATE INDEX IF NOT EXISTS LOOKUP_KEY_INDEX on actions("+ActionsColumns.ACTIONS_LOOKUP_KEY.name()+");");
		db.execSQL("CREATE INDEX IF NOT EXISTS WIDGET_ID_INDEX on actions("+ActionsColumns.ACTIONS_WIDGET_ID.name()+");");
		
		// контент по кастомным спискам
		db.execSQL("CREATE TABLE IF NOT EXISTS custom_groups("
                + CustomGroupsColumns._id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CustomGroupsColumns.CG_NAME.name() + " TEXT "
                + ");");
		
		// Members point to a group through CGM_CG_ID and to a contact through its lookup key. No
		// foreign keys are declared, so SQLite does not remove member rows when their group is
		// deleted.
		db.execSQL("CREATE TABLE IF NOT EXISTS custom_groups_members("
                + CustomGroupMembersColumns._id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CustomGroupMembersColumns.CGM_CG_ID.name() + " INTEGER, "
                + CustomGroupMembersColumns.CGM_ORDER.name() + " INTEGER, "
                + CustomGroupMembersColumns.CGM_LOOKUP_KEY.name() + " TEXT"
                + ");"
        );
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only main and actions are dropped, so the custom group tables and their rows survive,
		// and onCreate's IF NOT EXISTS leaves them untouched.
		db.execSQL("DROP TABLE IF EXISTS main");
		db.execSQL("DROP TABLE IF EXISTS actions");
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases below version 16 lack the custom group tables and CALL_LOG_COUNT. Upgrades
		// that start at 16 or later change nothing here.
		if (oldVersion < 16) {
			// контент по кастомным спискам
			db.execSQL("CREATE TABLE IF NOT EXISTS custom_groups("
	                + CustomGroupsColumns._id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + CustomGroupsColumns.CG_NAME.name() + " TEXT "
	                + ");");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS custom_groups_members("
	                + CustomGroupMembersColumns._id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + CustomGroupMembersColumns.CGM_CG_ID.name() + " INTEGER, "
	                + CustomGroupMembersColumns.CGM_ORDER.name() + " INTEGER, "
	                + CustomGroupMembersColumns.CGM_LOOKUP_KEY.name() + " TEXT"
	                + ");");

	        // добавляем новую колонку в главную таблицу
			db.execSQL("ALTER TABLE main ADD " + ContactsColumns.CALL_LOG_COUNT.name() + " INTEGER default 0");
		}
	}
}

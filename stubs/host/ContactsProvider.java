/*
 * Each URI is matched to one in-memory SQLite table or view, where the views join data rows to
 * their contact and count group members. Query adds the URI's id, lookup key or matched phone rows
 * to the caller's selection, and every write notifies the whole authority.
 */
package host;

// Stand-in for Android's contacts provider (authority com.android.contacts), the host's own, which
// can't be had here. SQLite-backed; it holds only what a run inserts. Written from what the app's
// callers query: people (contacts cache, phones, group filter, groups summary, photos, member names,
// the contact picker's result), messaging (PhoneLookup by number) and calendar (contact events).
//
// Insert into:  contacts (display_name, lookup, times_contacted, in_visible_group, starred),
//               data (contact_id, mimetype, data1, data2, data3, data15, is_primary, is_super_primary),
//               groups (title, system_id, group_visible, deleted, account_name, account_type).
// Derived:      has_phone_number (a phone_v2 row exists), photo_id (the contact's photo row with data15),
//               photo_uri/photo_thumb_uri (contacts/<id>/photo when it has one), summ_count.
// A missing lookup key is set to "lookup<id>".

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	static final String PHONE = "vnd.android.cursor.item/phone_v2";
	static final String PHOTO = "vnd.android.cursor.item/photo";

	private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_PHOTO = 3, LOOKUP = 4, LOOKUP_ID = 5, DATA = 6,
			PHONES = 7, GROUPS = 8, GROUPS_SUMMARY = 9, PHONE_LOOKUP = 10;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
		MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(AUTHORITY, "contacts/#/display_photo", CONTACT_PHOTO);
		MATCHER.addURI(AUTHORITY, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", LOOKUP_ID);
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(AUTHORITY, "groups", GROUPS);
		MATCHER.addURI(AUTHORITY, "groups_summary", GROUPS_SUMMARY);
		MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
						+ " times_contacted INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1, starred INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
						+ " data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, system_id TEXT,"
						+ " group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, account_name TEXT, account_type TEXT)");
				db.execSQL("CREATE VIEW view_contacts AS SELECT *,"
						+ " CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://" + AUTHORITY + "/contacts/'||_id||'/photo' END AS photo_uri,"
						+ " CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://" + AUTHORITY + "/contacts/'||_id||'/photo' END AS photo_thumb_uri"
						+ " FROM (SELECT c.*,"
						+ " (SELECT d._id FROM data d WHERE d.contact_id=c._id AND d.mimetype='" + PHOTO + "' AND d.data15 IS NOT NULL LIMIT 1) AS photo_id,"
						+ " EXISTS (SELECT 1 FROM data d WHERE d.contact_id=c._id AND d.mimetype='" + PHONE + "') AS has_phone_number"
						+ " FROM contacts c)");
				db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.contact_id AS contact_id, d.mimetype AS mimetype,"
						+ " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data15 AS data15, d.is_primary AS is_primary,"
						+ " d.is_super_primary AS is_super_primary, c.lookup AS lookup, c.display_name AS display_name,"
						+ " c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, c.starred AS starred,"
						+ " c.times_contacted AS times_contacted, c.in_visible_group AS in_visible_group, c.has_phone_number AS has_phone_number"
						+ " FROM data d JOIN view_contacts c ON c._id=d.contact_id");
				db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, contact_id, lookup, display_name, photo_id,"
						+ " photo_uri, photo_thumb_uri, starred, times_contacted, in_visible_group, has_phone_number,"
						+ " data1 AS number, data2 AS type, data3 AS label, _id AS data_id FROM view_data WHERE mimetype='" + PHONE + "'");
				db.execSQL("CREATE VIEW view_groups_summary AS SELECT g.*, (SELECT COUNT(*) FROM data d"
						+ " WHERE d.mimetype='vnd.android.cursor.item/group_membership' AND d.data1=g._id) AS summ_count FROM contact_groups g");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		ArrayList<String> args = new ArrayList<String>();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			qb.setTables("view_contacts");
			break;
		case CONTACT_ID:
			qb.setTables("view_contacts");
			qb.appendWhere("_id=" + ContentUris.parseId(uri));
			break;
		case CONTACT_PHOTO:
			qb.setTables("view_data");
			qb.appendWhere("contact_id=" + Long.parseLong(uri.getPathSegments().get(1)));
			break;
		case LOOKUP:
		case LOOKUP_ID:
			qb.setTables("view_contacts");
			qb.appendWhere("lookup=?");
			args.add(uri.getPathSegments().get(2));
			break;
		case DATA:
			qb.setTables("view_data");
			break;
		case PHONES:
			qb.setTables("view_data");
			qb.appendWhere("mimetype='" + PHONE + "'");
			break;
		case GROUPS:
			qb.setTables("contact_groups");
			break;
		case GROUPS_SUMMARY:
			qb.setTables("view_groups_summary");
			break;
		case PHONE_LOOKUP:
			// Numbers match as the platform matches them (separators and a country prefix ignored).
			String number = uri.getLastPathSegment();
			ArrayList<String> ids = new ArrayList<String>();
			Cursor phones = helper.getReadableDatabase().rawQuery("SELECT data_id, number FROM view_phone_lookup", null);
			while (phones.moveToNext())
				if (PhoneNumberUtils.compare(getContext(), phones.getString(1), number))
					ids.add(phones.getString(0));
			phones.close();
			qb.setTables("view_phone_lookup");
			qb.appendWhere("data_id IN (" + TextUtils.join(",", ids) + ")");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selectionArgs != null)
			for (String a : selectionArgs)
				args.add(a);
		Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, args.toArray(new String[args.size()]), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return "contacts";
		case DATA:
			return "data";
		case GROUPS:
			return "contact_groups";
		default:
			throw new IllegalArgumentException("Not writable here: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Android's provider builds contacts from raw contacts, refuses inserts into contacts
		// itself, and ties data rows to a raw_contact_id. Here contacts, data and groups rows are
		// written as given, with data tied by contact_id.
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = db.insert(table, null, values);
		if (id < 0)
			return null;
		if (table.equals("contacts") && values.getAsString("lookup") == null)
			db.execSQL("UPDATE contacts SET lookup=? WHERE _id=?", new Object[] { "lookup" + id, id });
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		notifyChange();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deleting a contact here leaves its data rows in place, and view_data's join then hides
		// them. Android's provider removes a deleted contact's data along with it.
		int n = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		notifyChange();
		return n;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY), null);
	}

	/** contacts/<id>/photo and contacts/<id>/display_photo: the bytes of the contact's photo. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) != CONTACT_PHOTO)
			throw new FileNotFoundException(uri.toString());
		String id = uri.getPathSegments().get(1);
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT data15 FROM view_data WHERE _id=photo_id AND contact_id=?", new String[] { id });
		byte[] photo = c.moveToFirst() ? c.getBlob(0) : null;
		c.close();
		if (photo == null)
			throw new FileNotFoundException(uri.toString());
		File file = new File(getContext().getCacheDir(), "host_contact_photo_" + id);
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(photo);
			out.close();
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null here, whereas Android's contacts provider names MIME types such as
		// vnd.android.cursor.dir/contact.
		return null;
	}
}

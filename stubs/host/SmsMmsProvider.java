package host;

// Stand-in for Android's SMS/MMS providers (authorities sms and mms-sms), the host's own, which
// the messaging widget reads: content://sms (insert, query, update of read; content://sms/inbox
// and /sent insert with type 1 and 2), content://mms-sms/conversations (the threads: _id,
// recipient_ids, date, snippet, snippet_cs, message_count, read) and
// content://mms-sms/canonical-addresses (_id, address). A message inserted without thread_id joins
// the thread of its address, made on first use. Writes notify content://sms/... as the host does.
// Updating needs WRITE_SMS, as on the host. SQLite in memory: it holds only what a run inserts.

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SmsMmsProvider extends ContentProvider {
	public static final String AUTHORITIES = "sms;mms-sms";

	private static final int SMS = 1;
	private static final int SMS_INBOX = 2;
	private static final int SMS_SENT = 3;
	private static final int CONVERSATIONS = 4;
	private static final int ADDRESSES = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI("sms", null, SMS);
		MATCHER.addURI("sms", "#", SMS);
		MATCHER.addURI("sms", "inbox", SMS_INBOX);
		MATCHER.addURI("sms", "sent", SMS_SENT);
		MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
		MATCHER.addURI("mms-sms", "canonical-addresses", ADDRESSES);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT UNIQUE)");
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
						+ " date INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER DEFAULT 1, body TEXT)");
				db.execSQL("CREATE VIEW conversations AS SELECT t._id AS _id, t.recipient_ids AS recipient_ids,"
						+ " m.date AS date, m.body AS snippet, 0 AS snippet_cs,"
						+ " CAST((SELECT COUNT(*) FROM sms WHERE thread_id = t._id) AS INTEGER) AS message_count,"
						+ " CAST((SELECT MIN(read) FROM sms WHERE thread_id = t._id) AS INTEGER) AS read"
						+ " FROM threads t JOIN sms m ON m._id = (SELECT _id FROM sms WHERE thread_id = t._id ORDER BY date DESC, _id DESC LIMIT 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		switch (MATCHER.match(uri)) {
		case SMS:
			table = "sms";
			if (uri.getPathSegments().size() == 1) {
				selection = concat("_id = " + ContentUris.parseId(uri), selection);
			}
			break;
		case CONVERSATIONS:
			table = "conversations";
			break;
		case ADDRESSES:
			table = "canonical_addresses";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		switch (MATCHER.match(uri)) {
		case SMS_INBOX:
			values.put("type", 1);
			break;
		case SMS_SENT:
			values.put("type", 2);
			break;
		case SMS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		if (!values.containsKey("thread_id")) {
			values.put("thread_id", threadOf(db, values.getAsString("address")));
		}
		if (!values.containsKey("date")) {
			values.put("date", System.currentTimeMillis());
		}
		long id = db.insert("sms", null, values);
		Uri row = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	/** The thread of one address: its canonical address id is the thread's recipient_ids. */
	private long threadOf(SQLiteDatabase db, String address) {
		String recipientId = idOf(db, "canonical_addresses", "address", address);
		return Long.parseLong(idOf(db, "threads", "recipient_ids", recipientId));
	}

	/** The _id of the row whose column holds the value, made when there is none. */
	private static String idOf(SQLiteDatabase db, String table, String column, String value) {
		Cursor c = db.query(table, new String[] { "_id" }, column + " = ?", new String[] { value }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getString(0);
			}
		} finally {
			c.close();
		}
		ContentValues row = new ContentValues();
		row.put(column, value);
		return Long.toString(db.insert(table, null, row));
	}

	private static String concat(String a, String b) {
		return b == null ? a : a + " AND (" + b + ")";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != SMS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().enforceCallingOrSelfPermission("android.permission.WRITE_SMS", "writing SMS");
		if (uri.getPathSegments().size() == 1) {
			selection = concat("_id = " + ContentUris.parseId(uri), selection);
		}
		int count = helper.getWritableDatabase().update("sms", values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("no caller deletes messages");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

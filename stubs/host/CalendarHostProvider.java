/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which the host offers
 * and which is absent here. Backed by an in-memory SQLite database, so it holds only what a run
 * inserts: the calendars, events and reminders tables, and instances/when/<begin>/<end> computed
 * from the stored events (single events and the RRULE parts FREQ, INTERVAL, COUNT and UNTIL),
 * joined with their calendar's columns and queried with the caller's selection and sort.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarHostProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";

	private static final int CALENDARS = 1, EVENTS = 2, EVENT_ID = 3, REMINDERS = 4, INSTANCES = 5;
	private static final String[] TABLES = { null, "Calendars", "Events", "Events", "Reminders" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(AUTHORITY, "events", EVENTS);
		MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
		MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
		MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
	}

	/** Expansion stops here for rules without COUNT or UNTIL that run past the window. */
	private static final int MAX_INSTANCES = 5000;

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " calendar_displayName TEXT, account_name TEXT, account_type TEXT, ownerAccount TEXT,"
						+ " calendar_color INTEGER, calendar_access_level INTEGER DEFAULT 700,"
						+ " calendar_timezone TEXT, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
						+ " title TEXT, description TEXT, eventLocation TEXT, eventTimezone TEXT, eventEndTimezone TEXT,"
						+ " allDay INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT,"
						+ " rdate TEXT, originalInstanceTime INTEGER, organizer TEXT, availability INTEGER DEFAULT 0,"
						+ " selfAttendeeStatus INTEGER DEFAULT 0, eventStatus INTEGER, hasAlarm INTEGER DEFAULT 0,"
						+ " accessLevel INTEGER DEFAULT 0, lastDate INTEGER)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " method INTEGER DEFAULT 0, minutes INTEGER)");
				db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER,"
						+ " endMinute INTEGER)");
				db.execSQL("CREATE VIEW InstancesView AS SELECT Instances._id AS _id, Instances.event_id AS event_id,"
						+ " begin, end, startDay, endDay, startMinute, endMinute, Events.calendar_id AS calendar_id,"
						+ " title, description, eventLocation, eventTimezone, allDay, dtstart, dtend, duration, rrule,"
						+ " rdate, originalInstanceTime, organizer, availability, selfAttendeeStatus, eventStatus,"
						+ " hasAlarm, lastDate, calendar_color, calendar_displayName, account_name, ownerAccount,"
						+ " visible, calendar_access_level FROM Instances JOIN Events ON Instances.event_id = Events._id"
						+ " JOIN Calendars ON Events.calendar_id = Calendars._id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		if (match == INSTANCES) {
			List<String> segments = uri.getPathSegments();
			fillInstances(db, Long.parseLong(segments.get(2)), Long.parseLong(segments.get(3)));
			return db.query("InstancesView", projection, selection, selectionArgs, null, null, sortOrder);
		}
		if (match == EVENT_ID) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		}
		return db.query(table(uri, match), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match == EVENTS) {
			Long lastDate = lastDate(values);
			if (lastDate != null)
				values.put("lastDate", lastDate);
		}
		long id;
		try {
			// Rows go in as given: Android's calendar provider rejects a new event without dtstart
			// or eventTimezone. Here only a missing calendar_id fails, through the NOT NULL
			// column, and it surfaces as IllegalArgumentException.
			id = helper.getWritableDatabase().insertOrThrow(table(uri, match), null, values);
		} catch (SQLException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/** The app never updates or deletes the host's calendar rows. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Android's calendar provider accepts updates and deletes of events, calendars and
		// reminders, but here every update or delete throws UnsupportedOperationException.
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Only an event URI gets a type here, whereas Android's calendar provider also names list
		// types, such as vnd.android.cursor.dir/event, for events and reminders.
		return MATCHER.match(uri) == EVENT_ID ? "vnd.android.cursor.item/event" : null;
	}

	private static String table(Uri uri, int match) {
		if (match <= 0 || match >= TABLES.length)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return TABLES[match];
	}

	/** Rebuilds the Instances table with the instances of every event that overlap [begin, end]. */
	private void fillInstances(SQLiteDatabase db, long begin, long end) {
		db.beginTransaction();
		try {
			db.delete("Instances", null, null);
			Cursor c = db.query("Events", new String[] { "_id", "dtstart", "dtend", "duration", "rrule", "allDay",
					"eventTimezone" }, null, null, null, null, null);
			while (c.moveToNext()) {
				boolean allDay = c.getInt(5) != 0;
				TimeZone zone = allDay ? TimeZone.getTimeZone("UTC")
						: c.isNull(6) ? TimeZone.getDefault() : TimeZone.getTimeZone(c.getString(6));
				for (long[] instance : expand(c.getLong(1), c.isNull(2) ? null : c.getLong(2), c.getString(3),
						c.getString(4), zone, begin, end)) {
					ContentValues row = new ContentValues();
					row.put("event_id", c.getLong(0));
					row.put("begin", instance[0]);
					row.put("end", instance[1]);
					// Days and minutes are in the device's zone, all-day events in UTC; an end at
					// midnight belongs to the day before.
					TimeZone dayZone = allDay ? zone : TimeZone.getDefault();
					Time t = new Time(dayZone.getID());
					t.set(instance[0]);
					row.put("startDay", Time.getJulianDay(instance[0], t.gmtoff));
					row.put("startMinute", t.hour * 60 + t.minute);
					t.set(instance[1]);
					int endDay = Time.getJulianDay(instance[1], t.gmtoff);
					int endMinute = t.hour * 60 + t.minute;
					if (endMinute == 0 && instance[1] > instance[0]) {
						endDay--;
						endMinute = 24 * 60;
					}
					row.put("endDay", endDay);
					row.put("endMinute", endMinute);
					db.insert("Instances", null, row);
				}
			}
			c.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The end of the last instance of a new event, or null when its rule has no end. */
	private static Long lastDate(ContentValues values) {
		Long dtstart = values.getAsLong("dtstart");
		if (dtstart == null)
			return null;
		String rrule = values.getAsString("rrule");
		if (rrule != null && !rrule.contains("COUNT=") && !rrule.contains("UNTIL="))
			return null;
		boolean allDay = values.getAsInteger("allDay") != null && values.getAsInteger("allDay") != 0;
		String tz = values.getAsString("eventTimezone");
		TimeZone zone = allDay || tz == null ? TimeZone.getTimeZone(allDay ? "UTC" : TimeZone.getDefault().getID())
				: TimeZone.getTimeZone(tz);
		List<long[]> all = expand(dtstart, values.getAsLong("dtend"), values.getAsString("duration"), rrule, zone,
				Long.MIN_VALUE, Long.MAX_VALUE);
		return all.isEmpty() ? null : all.get(all.size() - 1)[1];
	}

	/**
	 * The [begin, end] pairs of one event that overlap the window: the event itself, or each
	 * occurrence of its rule (FREQ, INTERVAL, COUNT, UNTIL) stepped in the event's zone.
	 */
	static List<long[]> expand(long dtstart, Long dtend, String duration, String rrule, TimeZone zone, long begin,
			long end) {
		List<long[]> result = new ArrayList<long[]>();
		long length = dtend != null ? dtend - dtstart : parseDuration(duration);
		if (rrule == null || rrule.trim().length() == 0) {
			if (dtstart <= end && dtstart + length >= begin)
				result.add(new long[] { dtstart, dtstart + length });
			return result;
		}
		int field = Calendar.DAY_OF_MONTH, interval = 1, count = 0;
		long until = Long.MAX_VALUE;
		// Rule parts other than FREQ, INTERVAL, COUNT and UNTIL (BYDAY, BYMONTHDAY, WKST and the
		// rest) are skipped, and rdate and exdate are never read. A weekly rule that Android's
		// provider expands on several weekdays therefore gives one instance per week here.
		for (String part : rrule.split(";")) {
			String[] pair = part.split("=", 2);
			if (pair.length < 2)
				continue;
			String name = pair[0].trim().toUpperCase(Locale.US), value = pair[1].trim();
			if (name.equals("FREQ"))
				field = frequencyField(value);
			else if (name.equals("INTERVAL"))
				interval = Integer.parseInt(value);
			else if (name.equals("COUNT"))
				count = Integer.parseInt(value);
			else if (name.equals("UNTIL"))
				until = parseUntil(value, zone);
		}
		Calendar step = Calendar.getInstance(zone);
		step.setTimeInMillis(dtstart);
		for (int n = 0; (count == 0 || n < count) && n < MAX_INSTANCES; n++) {
			long start = step.getTimeInMillis();
			if (start > until || start > end)
				break;
			if (start + length >= begin)
				result.add(new long[] { start, start + length });
			step.add(field, interval);
		}
		return result;
	}

	private static int frequencyField(String frequency) {
		switch (frequency.toUpperCase(Locale.US)) {
		case "SECONDLY":
			return Calendar.SECOND;
		case "MINUTELY":
			return Calendar.MINUTE;
		case "HOURLY":
			return Calendar.HOUR_OF_DAY;
		case "WEEKLY":
			return Calendar.WEEK_OF_YEAR;
		case "MONTHLY":
			return Calendar.MONTH;
		case "YEARLY":
			return Calendar.YEAR;
		default:
			return Calendar.DAY_OF_MONTH;
		}
	}

	private static long parseUntil(String value, TimeZone zone) {
		try {
			SimpleDateFormat format;
			if (value.length() == 8) {
				format = new SimpleDateFormat("yyyyMMdd", Locale.US);
				format.setTimeZone(zone);
				return format.parse(value).getTime() + 24L * 3600 * 1000 - 1;
			}
			format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
			format.setTimeZone(value.endsWith("Z") ? TimeZone.getTimeZone("UTC") : zone);
			return format.parse(value.replace("Z", "")).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad UNTIL " + value, e);
		}
	}

	private static final Pattern DURATION = Pattern
			.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

	/** RFC 5545 durations such as P1D, P5400S (as the app writes them) or PT1H30M; null is 0. */
	static long parseDuration(String duration) {
		if (duration == null)
			return 0;
		Matcher m = DURATION.matcher(duration.trim().replaceFirst("^([+-]?P)(\\d+)S$", "$1T$2S"));
		if (!m.matches())
			throw new IllegalArgumentException("Bad duration " + duration);
		long[] unit = { 7L * 86400, 86400, 3600, 60, 1 };
		long seconds = 0;
		for (int i = 0; i < unit.length; i++)
			if (m.group(i + 2) != null)
				seconds += Long.parseLong(m.group(i + 2)) * unit[i];
		return ("-".equals(m.group(1)) ? -seconds : seconds) * 1000;
	}
}

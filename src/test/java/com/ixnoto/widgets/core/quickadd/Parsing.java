package com.ixnoto.widgets.core.quickadd;

import android.preference.PreferenceManager;

import com.ixnoto.widgets.core.calendar.model.CalendarEventInstance;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** Shared by the QuickAdd tests: settings, a parse with them, and dates as the user reads them. */
final class Parsing {

	/** Stores default preferences as the settings screen does and drops PreferenceHelper's cached copy. */
	static void settings(Object... keyValues) throws Exception {
		for (String name : new String[] { "prefs", "editor" }) {
			Field f = PreferenceHelper.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] instanceof Boolean)
				e.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
			else
				e.putString((String) keyValues[i], (String) keyValues[i + 1]);
		}
		e.commit();
	}

	static CalendarEventInstance parse(QuickAddParser parser, String text) {
		parser.loadSettings(RuntimeEnvironment.getApplication());
		return parser.parse(text);
	}

	/** "yyyy-MM-dd HH:mm"; all-day events are stored at UTC midnight. */
	static String begin(CalendarEventInstance e) {
		return format(e.getBeginMillis(), e.isAllDay());
	}

	static String end(CalendarEventInstance e) {
		return format(e.getEndMillis(), e.isAllDay());
	}

	static String format(long millis, boolean utc) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		if (utc)
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(millis);
	}

	/** The local day n days from today, "yyyy-MM-dd". */
	static String day(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, n);
		return format(c.getTimeInMillis(), false).substring(0, 10);
	}

	/** Days until the next given weekday after today (1..7). */
	static int untilNext(int dayOfWeek) {
		int d = (dayOfWeek - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
		return d == 0 ? 7 : d;
	}

	private Parsing() {
	}
}

package com.ixnoto.widgets.core.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.calendar.model.CalendarEventInstance;
import com.ixnoto.widgets.core.calendar.model.CalendarInfo;
import com.ixnoto.widgets.core.calendar.model.CalendarProviderManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the agenda and the event insert rest on, through the app's own model and provider. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
	static final int ID = 7;
	Application app;
	ContentResolver cr;
	long calendarId;

	@Before
	public void setUp() {
		app = HostStandIns.register();
		cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("calendar_displayName", "Work");
		v.put("calendar_color", 0xff3366cc);
		calendarId = ContentUris.parseId(cr.insert(CalendarContract.Calendars.CONTENT_URI, v));
	}

	void event(String title, long end) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", calendarId);
		v.put("title", title);
		v.put("dtstart", end - DateUtils.HOUR_IN_MILLIS);
		v.put("dtend", end);
		cr.insert(CalendarContract.Events.CONTENT_URI, v);
	}

	List<String> titles() {
		List<String> titles = new ArrayList<String>();
		Cursor c = CalendarContentProvider.buildAgendaCursor(app, ID);
		while (c.moveToNext())
			titles.add(c.getString(9).trim());
		c.close();
		return titles;
	}

	// The live agenda keeps timed events that ended within the look-behind minutes before now
	@Test
	public void lookBehindCountsMinutes() {
		long now = System.currentTimeMillis();
		event("Ended 30 minutes ago", now - 30 * DateUtils.MINUTE_IN_MILLIS);
		event("Ended 90 minutes ago", now - 90 * DateUtils.MINUTE_IN_MILLIS);
		event("Ends later", now + DateUtils.HOUR_IN_MILLIS);
		assertEquals("[Ends later]", titles().subList(1, titles().size()).toString());
		PreferenceStore.putString(app, ID, "AgendaLookBehind-%d", "60");
		PreferenceStore.commit();
		List<String> titles = titles();
		assertTrue(titles.contains("Ended 30 minutes ago"));
		assertFalse(titles.contains("Ended 90 minutes ago"));
	}

	// QuickAdd's parsed event is inserted with its begin and end, its calendar, title and reminder
	@Test
	public void insertedEventKeepsParsedTimes() {
		Map<?, List<CalendarInfo>> calendars = CalendarProviderManager.getCalendarsByProvider(app, 0);
		CalendarInfo work = calendars.values().iterator().next().get(0);
		assertEquals(700, work.getVisibility());
		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.DAY_OF_MONTH, 1);
		Calendar end = (Calendar) begin.clone();
		end.add(Calendar.MINUTE, 90);
		CalendarEventInstance event = new CalendarEventInstance();
		event.setAllDay(false);
		event.setBeginFromCalendar(begin);
		event.setEndFromCalendar(end);
		event.setTitle("Lunch with Bob");
		event.setCalendarId(work.getCalendarId());
		Uri uri = work.getProvider().insertEvent(app, event, 15);
		Cursor c = cr.query(uri, new String[] { "dtstart", "dtend", "title", "calendar_id" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(begin.getTimeInMillis(), c.getLong(0));
		assertEquals(end.getTimeInMillis(), c.getLong(1));
		assertEquals("Lunch with Bob", c.getString(2));
		assertEquals(calendarId, c.getLong(3));
		c.close();
		c = cr.query(CalendarContract.Reminders.CONTENT_URI, new String[] { "event_id", "minutes" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(ContentUris.parseId(uri), c.getLong(0));
		assertEquals(15, c.getInt(1));
		c.close();
	}
}

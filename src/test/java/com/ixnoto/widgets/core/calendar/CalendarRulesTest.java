/*
 * Checks the agenda's look-behind rule. It inserts a calendar and timed events into the host's
 * calendar provider, then reads rows from CalendarContentProvider.buildAgendaCursor for widget 7.
 * Each title sits padded in column 9 and is trimmed before comparing.
 */
package com.ixnoto.widgets.core.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the agenda rests on, through the app's own model and provider. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
	/**
	 * The widget id that the look-behind preference is stored under.
	 */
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
		// The inserted calendar's id becomes the calendar_id of every event this test adds.
		calendarId = ContentUris.parseId(cr.insert(CalendarContract.Calendars.CONTENT_URI, v));
	}

	/**
	 * Adds a one-hour event that ends at end, so the look-behind window is measured against that
	 * end time.
	 */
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
		// With no look-behind stored, both ended events are dropped. subList skips row 0, which
		// comes before the event rows.
		assertEquals("[Ends later]", titles().subList(1, titles().size()).toString());
		// With 60 minutes stored as text, the event that ended 30 minutes ago falls inside the
		// window and the one that ended 90 minutes ago does not.
		PreferenceStore.putString(app, ID, "AgendaLookBehind-%d", "60");
		PreferenceStore.commit();
		List<String> titles = titles();
		assertTrue(titles.contains("Ended 30 minutes ago"));
		assertFalse(titles.contains("Ended 90 minutes ago"));
	}
}

/*
 * Runs the same kinds of checks as the English rules against HebrewRecurrenceParser: relative and
 * named days, part-of-day times, ranges, recurrences, relative offsets and reminders. Times that
 * may already have passed today are compared through today(), which picks today's or tomorrow's
 * date from the current clock.
 */
package com.ixnoto.widgets.core.quickadd;

import static com.ixnoto.widgets.core.quickadd.Parsing.begin;
import static com.ixnoto.widgets.core.quickadd.Parsing.day;
import static com.ixnoto.widgets.core.quickadd.Parsing.end;
import static com.ixnoto.widgets.core.quickadd.Parsing.untilNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnoto.widgets.core.calendar.model.CalendarEventInstance;
import com.ixnoto.widgets.core.quickadd.hebrew.HebrewRecurrenceParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The Hebrew rule set, one rule path each, through QuickAddParser.parse. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class HebrewRulesTest {

	/**
	 * Resets preferences before each test so a setting stored by an earlier test cannot change a
	 * parse.
	 */
	@Before
	public void defaults() throws Exception {
		Parsing.settings();
	}

	private CalendarEventInstance parse(String text) {
		return Parsing.parse(new HebrewRecurrenceParser(), text);
	}

	/** A start already past today moves to tomorrow. */
	private static String today(String hhmm) {
		// Compares zero-padded "HH:mm" strings, which sort like times. At 18:30, today("17:00")
		// gives tomorrow's date; at 16:00 it gives today's. An equal time also gives tomorrow.
		return (Parsing.format(System.currentTimeMillis(), false).substring(11).compareTo(hhmm) < 0 ? day(0) : day(1)) + " " + hhmm;
	}

	@Test
	public void dates() {
		CalendarEventInstance e = parse("פגישה מחרתיים");
		assertTrue(e.isAllDay());
		// The day-after-tomorrow word gives an all-day event two days ahead.
		assertEquals(day(2), begin(e).substring(0, 10));

		assertEquals(day(untilNext(Calendar.MONDAY)), begin(parse("פגישה ביום שני")).substring(0, 10));
		assertEquals("03-15", begin(parse("פגישה 15 במרץ")).substring(5, 10));
		// A bare 12/20 is read month first, giving December 20.
		assertEquals("12-20", begin(parse("חג 12/20")).substring(5, 10));
	}

	@Test
	public void times() {
		// part-of-day words: evening, night; noon by name
		assertEquals(today("17:00"), begin(parse("פגישה ב 5 בערב")));
		assertEquals(today("23:00"), begin(parse("פגישה ב 11 בלילה")));
		CalendarEventInstance e = parse("ארוחה בצהריים");
		assertEquals(today("12:00"), begin(e));
		// Noon named by word gets a one-hour length.
		assertEquals(60 * 60 * 1000, e.getEndMillis() - e.getBeginMillis());
	}

	@Test
	public void ranges() {
		CalendarEventInstance e = parse("פגישה מ10 עד 12");
		assertEquals("פגישה", e.getTitle());
		assertEquals(today("10:00"), begin(e));
		// The end shares the begin's date, so both move to tomorrow together once 10:00 has
		// passed.
		assertEquals(today("10:00").substring(0, 10) + " 12:00", end(e));

		e = parse("כנס 15 במרץ עד 17 במרץ");
		assertEquals("03-15", begin(e).substring(5, 10));
		// March 15 to 17 ends at the exclusive March 18.
		assertEquals("03-18", end(e).substring(5, 10));

		e = parse("חופש שני עד רביעי");
		assertEquals(day(untilNext(Calendar.MONDAY)), begin(e).substring(0, 10));
		// Monday to Wednesday ends three days after the Monday, at Thursday's midnight.
		assertEquals(day(untilNext(Calendar.MONDAY) + 3), end(e).substring(0, 10));
	}

	@Test
	public void recurrences() {
		assertEquals("FREQ=WEEKLY;", parse("פגישה שבועי").getOrganizer());

		CalendarEventInstance e = parse("פגישה כל 2 שבועות");
		assertEquals("פגישה", e.getTitle());
		// The number after the every-word sets INTERVAL=2 and stays out of the title.
		assertEquals("FREQ=WEEKLY;INTERVAL=2;", e.getOrganizer());

		// "on every Monday"
		e = parse("חוג בכל יום שני");
		// The prefixed every-word is removed along with the weekday, leaving only the title.
		assertEquals("חוג", e.getTitle());
		assertEquals("FREQ=WEEKLY;", e.getOrganizer());
		assertEquals(day(untilNext(Calendar.MONDAY)), begin(e).substring(0, 10));

		e = parse("שכירות חודשי למשך 3 חודשים");
		// A duration on a monthly event becomes an UNTIL limit; only the start of the rule is
		// checked.
		assertTrue(e.getOrganizer().startsWith("FREQ=MONTHLY;UNTIL="));
	}

	@Test
	public void relativeDays() {
		assertEquals(day(3), begin(parse("פגישה בעוד 3 ימים")).substring(0, 10));
		assertEquals(day(7), begin(parse("פגישה בשבוע הבא")).substring(0, 10));
		// A weekday followed by the next-word lands a week past the nearest such weekday.
		assertEquals(day(untilNext(Calendar.MONDAY) + 7), begin(parse("פגישה שני הבא")).substring(0, 10));
	}

	@Test
	public void reminder() {
		assertEquals(30, parse("פגישה תזכורת 30 דקות").getIntervalMinutes());
		// Without a reminder phrase, 15 minutes applies.
		assertEquals(15, parse("פגישה").getIntervalMinutes());
	}
}

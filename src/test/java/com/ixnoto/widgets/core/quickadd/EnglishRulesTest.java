/*
 * Checks the English rule set by parsing one phrase at a time through a new RecurrencePatterns and
 * asserting the event's title, all-day flag, begin and end, plus its recurrence rule, description
 * and reminder minutes. Begin and end are compared as "yyyy-MM-dd HH:mm" strings. Expected dates
 * come from day and untilNext, so the checks hold on any day the tests run. An all-day end is the
 * midnight after the last day.
 */
package com.ixnoto.widgets.core.quickadd;

import static com.ixnoto.widgets.core.quickadd.Parsing.begin;
import static com.ixnoto.widgets.core.quickadd.Parsing.day;
import static com.ixnoto.widgets.core.quickadd.Parsing.end;
import static com.ixnoto.widgets.core.quickadd.Parsing.untilNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnoto.widgets.core.calendar.model.CalendarEventInstance;
import com.ixnoto.widgets.core.calendar.model.ExtendedCalendarEvent;
import com.ixnoto.widgets.core.quickadd.recognizers.RecurrencePatterns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The English rule set (recognizers), one rule path each, through QuickAddParser.parse. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class EnglishRulesTest {

	/**
	 * Runs before each test so every parse starts from default QuickAdd preferences, with nothing
	 * left over from an earlier test.
	 */
	@Before
	public void defaults() throws Exception {
		Parsing.settings();
	}

	private CalendarEventInstance parse(String text) {
		// Each call builds a new parser, and Parsing.parse loads its settings first, so no parser
		// state carries from one phrase to the next.
		return Parsing.parse(new RecurrencePatterns(), text);
	}

	@Test
	public void dates() {
		CalendarEventInstance e = parse("Dentist 12/24/2030");
		assertEquals("Dentist", e.getTitle());
		assertTrue(e.isAllDay());
		assertEquals("2030-12-24 00:00", begin(e));
		// The all-day end is exclusive: an event on the 24th ends at the midnight that starts the
		// 25th.
		assertEquals("2030-12-25 00:00", end(e));

		// month name and day, with "on" and an ordinal suffix; a day of month "of" a month
		assertEquals("03-03", begin(parse("Party on march 3rd")).substring(5, 10));
		e = parse("Party 23rd of march");
		assertEquals("Party", e.getTitle());
		assertEquals("03-23", begin(e).substring(5, 10));

		assertEquals(day(1), begin(parse("Meet tomorrow")).substring(0, 10));
		// untilNext never returns 0, so "friday" typed on a Friday is expected a week ahead, not
		// today.
		assertEquals(day(untilNext(Calendar.FRIDAY)), begin(parse("Meet friday")).substring(0, 10));
	}

	@Test
	public void times() {
		CalendarEventInstance e = parse("Meet at 3pm");
		assertFalse(e.isAllDay());
		assertEquals(day(0) + " 15:00", begin(e));
		// With no end given, the event lasts one hour: 15:00 to 16:00.
		assertEquals(day(0) + " 16:00", end(e));

		e = parse("Lunch at noon");
		assertEquals(day(0) + " 12:00", begin(e));
		assertEquals(day(0) + " 13:00", end(e));

		// compact time: the end follows after the set duration, as for other single times
		e = parse("Coffee 930am");
		assertEquals("Coffee", e.getTitle());
		assertEquals(day(0) + " 09:30", begin(e));
		assertEquals(day(0) + " 10:30", end(e));
	}

	@Test
	public void ranges() {
		// one marker after the end sets both ends
		CalendarEventInstance e = parse("Meet 10-11am");
		assertEquals(day(0) + " 10:00", begin(e));
		// The "am" after 11 also applies to 10, giving 10:00 rather than 22:00.
		assertEquals(day(0) + " 11:00", end(e));

		// an end before the start crosses midnight
		e = parse("Party 11pm to 1am");
		assertEquals(day(0) + " 23:00", begin(e));
		assertEquals(day(1) + " 01:00", end(e));

		e = parse("Trip dec 20 to jan 5");
		assertTrue(e.isAllDay());
		assertEquals("12-20", begin(e).substring(5, 10));
		// Jan 5 falls in the year after Dec 20, and its exclusive end is Jan 6 00:00, so the
		// expected year is the begin's year plus one.
		assertEquals(Integer.parseInt(begin(e).substring(0, 4)) + 1 + "-01-06 00:00", end(e));

		e = parse("Gym mon to fri");
		assertEquals(day(untilNext(Calendar.MONDAY)), begin(e).substring(0, 10));
		// Monday through Friday ends at Saturday's midnight, five days after the Monday begin.
		assertEquals(day(untilNext(Calendar.MONDAY) + 5), end(e).substring(0, 10));

		e = parse("Course 3/4/2030 to 3/6/2030");
		assertEquals("2030-03-04 00:00", begin(e));
		// An inclusive range of the 4th to the 6th gets an exclusive end on the 7th.
		assertEquals("2030-03-07 00:00", end(e));
	}

	@Test
	public void recurrences() {
		CalendarEventInstance e = parse("Standup every week");
		assertEquals("Standup", e.getTitle());
		// The recurrence rule is read through getOrganizer. Each part ends in a semicolon, and a
		// plain "every week" adds no INTERVAL.
		assertEquals("FREQ=WEEKLY;", e.getOrganizer());

		e = parse("Standup every 2 wk");
		assertEquals("FREQ=WEEKLY;INTERVAL=2;", e.getOrganizer());
		// "wk" is accepted for week; the number becomes INTERVAL=2 and also appears in the
		// description.
		assertEquals("weekly every 2 weeks.", e.getRecurrenceDescription());

		assertEquals("FREQ=MONTHLY;", parse("Rent monthly").getOrganizer());

		e = parse("Gym every monday");
		assertEquals("FREQ=WEEKLY;", e.getOrganizer());
		// A weekday recurrence also moves the start to the next such weekday.
		assertEquals(day(untilNext(Calendar.MONDAY)), begin(e).substring(0, 10));

		e = parse("Birthday every march 3");
		// A month and day after "every" repeats yearly, starting on that date.
		assertEquals("FREQ=YEARLY;", e.getOrganizer());
		assertEquals("03-03", begin(e).substring(5, 10));

		// "for" on a recurring event ends the repetition
		e = parse("Yoga every 2 weeks for 10 weeks");
		// UNTIL is 10 weeks × 7 = 70 days from today, compared as yyyyMMdd. startsWith leaves
		// whatever follows the date unchecked.
		assertTrue(e.getOrganizer().startsWith("FREQ=WEEKLY;UNTIL=" + day(70).replace("-", "")));
		assertEquals("weekly for 10 weeks every 2 weeks.", e.getRecurrenceDescription());
	}

	@Test
	public void relativeDays() {
		CalendarEventInstance e = parse("Call in 3 days");
		assertEquals("Call", e.getTitle());
		assertTrue(e.isAllDay());
		// A whole-day unit keeps the event all-day; "in 3 days" is today plus 3.
		assertEquals(day(3), begin(e).substring(0, 10));

		// a sub-day unit gives a timed event
		e = parse("Call in an hour");
		assertFalse(e.isAllDay());
		// The begin should be now plus 3 600 000 ms; the 61-second delta allows for the clock
		// moving between the parse and this check.
		assertEquals(60 * 60 * 1000, e.getBeginMillis() - System.currentTimeMillis(), 61 * 1000);

		assertEquals(day(7), begin(parse("Review next week")).substring(0, 10));
		// "next monday" skips the nearest Monday: untilNext plus 7. From a Wednesday that is (2 −
		// 4 + 7) % 7 = 5, plus 7 = 12 days.
		assertEquals(day(untilNext(Calendar.MONDAY) + 7), begin(parse("Gym next monday")).substring(0, 10));
	}

	@Test
	public void quotedTextIsKept() {
		CalendarEventInstance e = parse("\"Meet at noon\" tomorrow");
		// Quoted text becomes the title word for word, so "at noon" inside it sets no time and the
		// event stays all-day.
		assertEquals("Meet at noon", e.getTitle());
		assertTrue(e.isAllDay());
		assertEquals(day(1), begin(e).substring(0, 10));
		// Single quotes work like double quotes.
		assertEquals("Meet at noon", parse("'Meet at noon' tomorrow").getTitle());
	}

	@Test
	public void remindersDurationsAndText() {
		assertEquals(15, parse("Lunch").getIntervalMinutes());
		// With no reminder words, 15 minutes applies; "Remind 2 Hours" gives 120 and is matched in
		// either case.
		assertEquals(120, parse("Lunch Remind 2 Hours").getIntervalMinutes());

		CalendarEventInstance e = parse("Conference at 9am for 3 days");
		assertEquals(day(0) + " 09:00", begin(e));
		// A time plus "for 3 days" spans today, tomorrow and the day after, ending at 09:00 on
		// day(2) rather than 72 hours later.
		assertEquals(day(2) + " 09:00", end(e));

		e = parse("Dinner at Joe's\nbring wine");
		assertEquals("Dinner", e.getTitle());
		assertEquals("Joe's", e.getDescription());
		// The line after the newline is kept apart as extra text, reachable only through the
		// ExtendedCalendarEvent cast. The words after "at" on the first line go to the
		// description.
		assertEquals("bring wine", ((ExtendedCalendarEvent) e).getExtraText());
		// With no recurrence words, no rule is set.
		assertNull(e.getOrganizer());
	}
}

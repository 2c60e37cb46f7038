package com.ixnoto.widgets.core.quickadd.recognizers;

import com.ixnoto.widgets.core.quickadd.Frequency;
import com.ixnoto.widgets.core.quickadd.base.DateOrder;
import com.ixnoto.widgets.core.quickadd.base.DateUtils2;
import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Parses date ranges and single dates, with optional yearly or weekly recurrence
 */
public class DateRangeParser extends PatternParser {

	// from-to range patterns
	private Pattern numericRangePattern, shortNumericRangePattern,
					monthDayRangePattern, dayOfMonthRangePattern;

	// weekday range and single date patterns
	private Pattern weekdayRangePattern,
					numericDatePattern, shortNumericDatePattern,
					monthDayPattern,
					weekdayPattern;
	
	/**
	 * Copied from parser.dateOrder in initPatterns; decides which numeric group is the day, the
	 * month or the year.
	 */
	private DateOrder dateFormat;
	private String monthName, dayText;
	/**
	 * Shared by applyWeekday and parseWeekday and overwritten on each call. It starts as
	 * today's weekday, so an unrecognised word leaves the calendar on the current weekday.
	 */
	private int weekdayIndex; // temp calendar day value

	// single date built from the day-of-month regex, optionally preceded by every, next or nx
	Pattern dayOfMonthPattern;
	
	/**
	 * Constructor
	 * @param parser Parser instance
	 */
	public DateRangeParser(QuickAddParser parser, StringBuffer query) {
		

		super(parser);
		// Must run before findMatch, which matches against the patterns list built here.
		initPatterns();
		
		findMatch(query);
		
	}
	
	/**
	 * Sets a calendar to the given month and date in the start calendar's year,
	 * moving it to the next year if it is already past
	 * @param monthName String name of the month to use
	 * @param amount String number of the date or shortcut to use
	 * @param cal Calendar to adjust
	 */
	private void applyMonthDay(String monthName, String amount, Calendar cal)
	{
		this.monthName = monthName.toLowerCase();
		dayText = amount.toLowerCase();
		// One is added to the looked-up month value before the dMy setDate call below.
		int month = parser.months.get(this.monthName) + 1;
		// An ordinal word is looked up in parser.ordinalDays; anything else must be digits, or
		// parseInt throws NumberFormatException.
		int date = parser.ordinalDays.containsKey(dayText) ? parser.ordinalDays.get(dayText) : Integer.parseInt(dayText);
		DateUtils2.setDate(date, month,
				parser.startCal.get(Calendar.YEAR), cal, DateOrder.dMy);

		// if in the past, set for next year
		if(DateUtils2.isBeforeNow(cal))
		{
			// A date already past in the start calendar's year is moved to the same date one year
			// later.
			cal.add(Calendar.YEAR, 1);
		}
	}
	
	/**
	 * Sets a weekday
	 * @param dayName Weekday name, or shortcut
	 * @param cal Calendar to adjust
	 */
	private void applyWeekday(String dayName, Calendar cal)
	{
		weekdayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		dayText = dayName.toLowerCase();
		if(parser.weekdays.containsKey(dayText))
		{
			weekdayIndex = parser.weekdays.get(dayText);
			cal.set(Calendar.DAY_OF_WEEK, weekdayIndex);
		}
		else if(dayText.equals("tmr") || dayText.equals("tomorrow") || dayText.equals("2morrow"))
		{
			// Tomorrow words add one day instead of setting a weekday.
			cal.add(Calendar.DATE, 1);
		}
		else
		{
			cal.set(Calendar.DAY_OF_WEEK, weekdayIndex);
		}
	}
	
	/**
	 * Sets a single date, yearly if preceded by every
	 */
	private void parseDayOfMonth()
	{		
		// Both calendars get the same date, so the result is a single day. groups[0] is the
		// optional every, next or nx from wrapOn.
		applyMonthDay(groups[2], groups[1], parser.startCal);
		applyMonthDay(groups[2], groups[1], parser.endCal);

		// set recurrence
		String rWord = (groups[0] != null) ? groups[0].toLowerCase() : "";
		// Only every sets recurrence; next and nx are handled by parseNextOffset after dispatch.
		if (rWord.equals("every"))
		{
			parser.recurrence = Frequency.YEARLY;
		}
	}
	
	/**
	 * Set a range of months and dates
	 */
	private void parseMonthDayRange()
	{
		applyMonthDay(groups[0], groups[1], parser.startCal);
		applyMonthDay(groups[2], groups[3], parser.endCal);

		// get the correct year for the end date
		if (parser.endCal.before(parser.startCal))
		{
			// A range crossing the year end, e.g. Dec 20 to Jan 5 entered on Jan 2: both dates are
			// still ahead, but the end lies before the start, so it moves to next year.
			parser.endCal.add(Calendar.YEAR, 1);
		}
	}

	/**
	 * Sets a single date, yearly if preceded by every
	 */
	private void parseMonthDay()
	{
		applyMonthDay(groups[1], groups[2], parser.startCal);
		applyMonthDay(groups[1], groups[2], parser.endCal);

		String rWord = (groups[0] != null) ? groups[0].toLowerCase() : "";
		if (rWord.equals("every"))
		{
			parser.recurrence = Frequency.YEARLY;
		}
	}

	/**
	 * Parses a date range with the day before the month
	 */
	private void parseDayOfMonthRange()
	{
		// The day group comes before the month group here, so the arguments are swapped compared
		// with parseMonthDayRange.
		applyMonthDay(groups[1], groups[0], parser.startCal);
		applyMonthDay(groups[3], groups[2], parser.endCal);
		
		// get the correct year for the end date
		if (parser.endCal.before(parser.startCal))
		{
			parser.endCal.add(Calendar.YEAR, 1);
		}
	}
	
	/**
	 * Parses a numeric range, which includes year
	 */
	private void parseNumericRange()
	{
		// format into start and end dates
		DateUtils2.setDate(Integer.parseInt(groups[0]),
				Integer.parseInt(groups[1]),
				Integer.parseInt(groups[2]),
				parser.startCal, dateFormat);
		DateUtils2.setDate(Integer.parseInt(groups[3]),
				Integer.parseInt(groups[4]),
				Integer.parseInt(groups[5]),
				parser.endCal, dateFormat);
	}
	
	/**
	 * Parses a numeric range w/o year
	 */
	private void parseShortNumericRange()
	{
		// without a year, year-month-day is read as month-day
		DateOrder dateOrder = dateFormat;
		// There is no year group, so a year-first order would put the year into the day or month
		// slot.
		if(dateOrder == DateOrder.yMd)
		{
			dateOrder = DateOrder.Mdy;
		}
		
		// format into start and end dates
		DateUtils2.setDate(Integer.parseInt(groups[0]),
				Integer.parseInt(groups[1]),
				parser.startCal.get(Calendar.YEAR),
				parser.startCal, dateOrder);
		DateUtils2.setDate(Integer.parseInt(groups[2]),
				Integer.parseInt(groups[3]),
				parser.endCal.get(Calendar.YEAR),
				parser.endCal, dateOrder);

		// if in the past, set for next year
		if(DateUtils2.isBeforeNow(parser.startCal))
		{
			// Both dates shift together, so the range keeps its length. The end check below
			// handles a range that crosses the year end.
			parser.startCal.add(Calendar.YEAR, 1);
			parser.endCal.add(Calendar.YEAR, 1);
		}

		// get the correct year for the end date
		if (parser.endCal.before(parser.startCal))
		{
			parser.endCal.add(Calendar.YEAR, 1);
		}
	}
	
	/**
	 * Parses a range of weekdays
	 */
	private void parseWeekdayRange()
	{
		applyWeekday(groups[0], parser.startCal);
		applyWeekday(groups[1], parser.endCal);

		// A start earlier than now moves both dates a week ahead. An end that is still past moves
		// one more week.
		if (DateUtils2.isBeforeNow(parser.startCal))
		{
			parser.startCal.add(Calendar.DATE, 7); 
			parser.endCal.add(Calendar.DATE, 7); 
		}
		if (DateUtils2.isBeforeNow(parser.endCal))
		{
			parser.endCal.add(Calendar.DATE, 7); 
		}

		// if the end is before the start
		if (parser.endCal.before(parser.startCal))
		{
			// E.g. fri to mon: monday lands before friday in the same week and is pushed seven
			// days later.
			parser.endCal.add(Calendar.DATE, 7); 
		}
	}

	/**
	 * Parses a single date, with not repetition
	 */
	private void parseNumericDate()
	{
		// format into start and end dates
		DateUtils2.setDate(Integer.parseInt(groups[1]),
				Integer.parseInt(groups[2]),
				Integer.parseInt(groups[3]),
				parser.startCal, dateFormat);
		// Same date on both calendars: a single day with no recurrence.
		DateUtils2.setDate(Integer.parseInt(groups[1]),
				Integer.parseInt(groups[2]),
				Integer.parseInt(groups[3]),
				parser.endCal, dateFormat);
	}
	
	
	/**
	 * Parses a single numeric date without year, yearly if preceded by every
	 */
	private void parseShortNumericDate()
	{
		// without a year, year-month-day is read as month-day
		DateOrder dateOrder = dateFormat;
		if(dateOrder == DateOrder.yMd)
		{
			dateOrder = DateOrder.Mdy;
		}
		
		// format into start and end dates
		DateUtils2.setDate(Integer.parseInt(groups[1]),
				Integer.parseInt(groups[2]),
				parser.startCal.get(Calendar.YEAR),
				parser.startCal, dateOrder);
		DateUtils2.setDate(Integer.parseInt(groups[1]),
				Integer.parseInt(groups[2]),
				parser.endCal.get(Calendar.YEAR),
				parser.endCal, dateOrder);

		String rWord = (groups[0] != null) ? groups[0].toLowerCase() : "";
		
		// Recurrence is set before the past-date shift below, and that shift does not change it.
		if (rWord.equals("every"))
		{
			parser.recurrence = Frequency.YEARLY;
		}
		
		// if in the past, set for next year
		if(DateUtils2.isBeforeNow(parser.startCal))
		{
			parser.startCal.add(Calendar.YEAR, 1);
			parser.endCal.add(Calendar.YEAR, 1);
		}
		
		
		
	}

	/**
	 * Parses a single weekday or tomorrow, weekly if preceded by every
	 */
	private void parseWeekday()
	{
		// handle relative or absolute weekdays
		weekdayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Group 0 is the optional every, next or nx, so the weekday word is group 1.
		dayText = groups[1].toLowerCase();
		if(parser.weekdays.containsKey(dayText))
		{
			weekdayIndex = parser.weekdays.get(dayText);

			String rWord = (groups[0] != null) ? groups[0].toLowerCase() : "";
			if (rWord.equals("every"))
			{
				// Weekly recurrence is set only when every precedes a known weekday name.
				parser.recurrence = Frequency.WEEKLY;
			}

			// set calendar to weekday
			parser.startCal.set(Calendar.DAY_OF_WEEK, weekdayIndex);
			parser.endCal.set(Calendar.DAY_OF_WEEK, weekdayIndex);

			// if we've passed this day, set for next week
			if(DateUtils2.isBeforeNow(parser.startCal))
			{
				// A weekday already passed this week moves both calendars to the same weekday next
				// week.
				parser.startCal.add(Calendar.DATE, 7);
				parser.endCal.add(Calendar.DATE, 7);
			}
		}
		else if (dayText.equals("tmr") || dayText.equals("tomorrow") || dayText.equals("2morrow"))
		{
			parser.startCal.add(Calendar.DATE, 1);
			parser.endCal.add(Calendar.DATE, 1);
		}
		else
		{
			// set calendar to weekday
			parser.startCal.set(Calendar.DAY_OF_WEEK, weekdayIndex);
			parser.endCal.set(Calendar.DAY_OF_WEEK, weekdayIndex);
		}
	}

	/**
	 * Checks for next or nx and moves both dates a week ahead
	 */
	private void parseNextOffset()
	{
		// Runs after every dispatch branch, so next or nx adds one week on top of any date already
		// set.
		if(groups[0] != null && (groups[0].toLowerCase().equals("next") ||
				groups[0].toLowerCase().equals("nx")))
		{
			parser.startCal.add(Calendar.WEEK_OF_YEAR, 1); 
			parser.endCal.add(Calendar.WEEK_OF_YEAR, 1); 
		}
	}
	
	@Override
	protected void initPatterns()
	{
		// fetches regex parts
		String monthDayRegex = ((RecurrencePatterns)parser).buildMonthDayRegex();
		String dayOfMonthRegex = ((RecurrencePatterns)parser).buildDayOfMonthRegex();
		String weekdayRegex = ((RecurrencePatterns)parser).buildWeekdayRegex();
		// Set before the patterns below are built, because getFullDateRegex and getShortDateRegex
		// take it as an argument.
		dateFormat = parser.dateOrder;

		// from-to ranges
		numericRangePattern = Pattern.compile(
				Vocabulary.wrapFromTo(DateUtils2.getFullDateRegex(dateFormat)), Pattern.CASE_INSENSITIVE);
		shortNumericRangePattern = Pattern.compile(
				Vocabulary.wrapFromTo(DateUtils2.getShortDateRegex(dateFormat)), Pattern.CASE_INSENSITIVE);
		monthDayRangePattern = Pattern.compile(
				Vocabulary.wrapFromTo(monthDayRegex), Pattern.CASE_INSENSITIVE);
		dayOfMonthRangePattern = Pattern.compile(
				Vocabulary.wrapFromTo(dayOfMonthRegex), Pattern.CASE_INSENSITIVE);
		weekdayRangePattern = Pattern.compile(
				Vocabulary.wrapFromTo(weekdayRegex), Pattern.CASE_INSENSITIVE);
		
		// single dates, optionally preceded by every, next or nx
		numericDatePattern = Pattern.compile(
				Vocabulary.wrapOn(DateUtils2.getFullDateRegex(dateFormat)), Pattern.CASE_INSENSITIVE);
		shortNumericDatePattern = Pattern.compile(
				Vocabulary.wrapOn(DateUtils2.getShortDateRegex(dateFormat)), Pattern.CASE_INSENSITIVE);
		monthDayPattern = Pattern.compile(
				Vocabulary.wrapOn(monthDayRegex), Pattern.CASE_INSENSITIVE);
		dayOfMonthPattern = Pattern.compile(
				Vocabulary.wrapOn(dayOfMonthRegex), Pattern.CASE_INSENSITIVE);
		weekdayPattern = Pattern.compile(
				Vocabulary.wrapOn(weekdayRegex), Pattern.CASE_INSENSITIVE);
		

		// group priority ranked
		patterns = new ArrayList<Pattern>();
		// Range patterns come before the single-date patterns, because a range query also contains
		// a single date that the wrapOn patterns would match.
		patterns.add(numericRangePattern);
		patterns.add(shortNumericRangePattern);
		patterns.add(monthDayRangePattern);
		patterns.add(dayOfMonthRangePattern);
		patterns.add(weekdayRangePattern);
		patterns.add(numericDatePattern);
		patterns.add(shortNumericDatePattern);
		patterns.add(monthDayPattern);
		patterns.add(dayOfMonthPattern);
		patterns.add(weekdayPattern);
		

	}

	@Override
	public void parse()
	{
		if(groups != null)
		{

			// Pattern has no equals override, so this compares identity: matchedPattern must be
			// one of these field instances.
			if(matchedPattern.equals(numericRangePattern)) {

				parseNumericRange();

			} else if(matchedPattern.equals(shortNumericRangePattern)) {

				parseShortNumericRange();

			} else if(matchedPattern.equals(monthDayRangePattern)) {

				parseMonthDayRange();

			} else if(matchedPattern.equals(dayOfMonthRangePattern)) {

				parseDayOfMonthRange();

			} else if(matchedPattern.equals(weekdayRangePattern)) {

				parseWeekdayRange();

			} else if(matchedPattern.equals(numericDatePattern)) {
				parseNumericDate();

			} else if(matchedPattern.equals(shortNumericDatePattern)) {

				parseShortNumericDate();

			} else if(matchedPattern.equals(monthDayPattern)) {

				parseMonthDay();

			} else if(matchedPattern.equals(dayOfMonthPattern)) {

				parseDayOfMonth();

			} else if(matchedPattern.equals(weekdayPattern)) {

				parseWeekday();

			} 

			// next or nx moves the result a week ahead
			parseNextOffset();

		}
	}

}

/*
 * Reads a Hebrew date or date range from the quick-add text and writes it into the shared parser's
 * startCal and endCal, and for some forms also sets its recurrence. The constructor compiles eight
 * patterns from the HebrewRecurrenceParser's month and weekday regexes and the parser's date
 * order, then calls findMatch(text). apply() later picks a handler by the pattern held in
 * matchedPattern, and that handler reads the capture groups. Range forms fill each end from its
 * own groups, while single forms write the same date to both ends. Most handlers push a date that
 * is already past forward by a week or a year.
 */
package com.ixnoto.widgets.core.quickadd.hebrew;

import com.ixnoto.widgets.core.quickadd.Frequency;
import com.ixnoto.widgets.core.quickadd.base.DateOrder;
import com.ixnoto.widgets.core.quickadd.base.DateUtils2;
import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

public class HebrewDateRangeParser extends PatternParser {

	private Pattern dmyRangePattern;
	private Pattern dmyRelativeYearRangePattern;
	
	private Pattern dmyPattern;
	private Pattern dmyRelativeYearPattern;
	private Pattern monthNameYearPattern; 
	
	private Pattern monthNameRangePattern;
	private Pattern weekdayRangePattern;
	private Pattern weekdayPattern;
	
    /**
     * Calendar.DAY_OF_WEEK value. Each weekday handler first resets it to today's weekday, and a
     * name lookup may then replace it.
     */
    private int weekdayNumber;
    /**
     * Copied from the parser in buildPatterns. It selects the date regexes and tells
     * DateUtils2.setDate how to read its three numbers.
     */
    private DateOrder dateOrder;

	private String monthText;
	private String dayText;
	
	/**
	 * buildPatterns must run before findMatch, so that patterns and dateOrder are set when the
	 * text is searched.
	 */
	public HebrewDateRangeParser(QuickAddParser parser, StringBuffer text) {
    	super(parser);
    	buildPatterns();
    	findMatch(text);
	}
	
    /**
     * Applies the optional next-word group i to both ends, so a matched הבא moves a single date
     * one week later.
     */
    private void applyDayIndex(int i) {
    	addWeekIfNext(i, parser.startCal);
    	addWeekIfNext(i, parser.endCal);
    }
    
	/**
	 * Only the exact word הבא in group i counts. An absent group leaves cal unchanged.
	 */
	private void addWeekIfNext(int i, Calendar cal) {
		if (groups[i] != null && groups[i].toLowerCase().equals("הבא"))
			cal.add(Calendar.WEEK_OF_YEAR, 1);
	}
	
	/**
	 * Puts cal on the named weekday, or moves it one or two days for the tomorrow and
	 * day-after-tomorrow words. Any other word sets cal to today's day of the week.
	 */
	private void applyWeekday(String day, Calendar cal) {
		weekdayNumber = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        dayText = day.toLowerCase();

        if (parser.weekdays.containsKey(dayText)) {
        	weekdayNumber = parser.weekdays.get(dayText);
        	cal.set(Calendar.DAY_OF_WEEK, weekdayNumber);
        } else if (dayText.equals("מחר")) {
        	cal.add(Calendar.DATE, 1);
        } else if (dayText.equals("מחרתיים")) {
        	cal.add(Calendar.DATE, 2);
        } else {
        	cal.set(Calendar.DAY_OF_WEEK, weekdayNumber);
        }
	}

	/**
	 * Groups 0-2 and 3-5 are the two full dates; there is no prefix group because withRange adds
	 * none. The dates are set as written, with no year roll-over.
	 */
	private void parseDmyRange() {
        DateUtils2.setDate(Integer.parseInt(groups[0]), Integer.parseInt(groups[1]), Integer.parseInt(groups[2]), parser.startCal, dateOrder);
        DateUtils2.setDate(Integer.parseInt(groups[3]), Integer.parseInt(groups[4]), Integer.parseInt(groups[5]), parser.endCal, dateOrder);
	}

	/**
	 * Short dates carry no year, so yMd is read as Mdy and each end keeps its calendar's current
	 * year. Example with dMy, day 20 month 12 to day 5 month 1, when December 20 is still ahead:
	 * start is December 20 and end is January 5 of the same year, so end is before start and moves
	 * to next year.
	 */
	private void parseDmyRelativeYearRange() {
        DateOrder yearOffsetOrder = dateOrder == DateOrder.yMd? DateOrder.Mdy : dateOrder;
        DateUtils2.setDate(Integer.parseInt(groups[0]), Integer.parseInt(groups[1]), parser.startCal.get(Calendar.YEAR), parser.startCal, yearOffsetOrder);
        DateUtils2.setDate(Integer.parseInt(groups[2]), Integer.parseInt(groups[3]), parser.endCal.get(Calendar.YEAR), parser.endCal, yearOffsetOrder);
        if (DateUtils2.isBeforeNow(parser.startCal)) {
        	parser.startCal.add(Calendar.YEAR, 1);
        	parser.endCal.add(Calendar.YEAR, 1);
        }
        // Checked after the shared shift, so a range that crosses the new year ends in the
        // following year.
        if (parser.endCal.before(parser.startCal)) parser.endCal.add(Calendar.YEAR, 1);
	}

	/**
	 * Groups are start day, start month word, end day and end month word. Each month word must be
	 * a key of parser.months, and its value is made one-based here.
	 */
	private void parseMonthNameRange() {
        dayText = groups[0];
        monthText = groups[1];
        String endDayText = groups[2];
        String endMonthText = groups[3];
        int monthNum = parser.months.get(monthText) + 1;
        int endMonthNum = parser.months.get(endMonthText) + 1;
        int day = Integer.parseInt(dayText);
        int endDay = Integer.parseInt(endDayText);
        DateUtils2.setDate(day, monthNum, parser.startCal.get(Calendar.YEAR), parser.startCal, DateOrder.dMy);
        DateUtils2.setDate(endDay, endMonthNum, parser.endCal.get(Calendar.YEAR), parser.endCal, DateOrder.dMy);
        if (DateUtils2.isBeforeNow(parser.startCal)) {
        	parser.startCal.add(Calendar.YEAR, 1);
        	parser.endCal.add(Calendar.YEAR, 1);
        }
        if (parser.endCal.before(parser.startCal)) parser.endCal.add(Calendar.YEAR, 1);
	}

	/**
	 * Each side uses two groups, its day word and its optional next word: 0 and 1 for the start, 2
	 * and 3 for the end.
	 */
	private void parseWeekdayRange() {
	    applyWeekday(groups[0], parser.startCal);			
	    addWeekIfNext(1, parser.startCal);	
	    applyWeekday(groups[2], parser.endCal);		
	    addWeekIfNext(3, parser.endCal);
		
		// The three shifts run in order. A past start moves both ends a week, an end that is still
		// past moves again, and an end before the start moves a week on. Example: start Friday and
		// end Sunday, where Sunday lands before Friday in cal's week, so end becomes the Sunday
		// after.
		if (DateUtils2.isBeforeNow(parser.startCal)) {
			parser.startCal.add(Calendar.DATE, 7);
			parser.endCal.add(Calendar.DATE, 7);
		}
        if (DateUtils2.isBeforeNow(parser.endCal))
			parser.endCal.add(Calendar.DATE, 7);		
        if (parser.endCal.before(parser.startCal))
			parser.endCal.add(Calendar.DATE, 7);
	}

	/**
	 * Group 0 is the optional כל word from withOptionalPrefix, so the date sits in groups 1-3.
	 * Both ends get the same date, and the prefix is not read here.
	 */
	private void parseDmy() {
        DateUtils2.setDate(Integer.parseInt(groups[1]), Integer.parseInt(groups[2]), Integer.parseInt(groups[3]), parser.startCal, dateOrder);
        DateUtils2.setDate(Integer.parseInt(groups[1]), Integer.parseInt(groups[2]), Integer.parseInt(groups[3]), parser.endCal, dateOrder);
	}

	/**
	 * Uses the same year handling as the short range: yMd is read as Mdy, the current year is
	 * kept, and the date moves one year on if it is already past.
	 */
	private void parseDmyRelativeYear() {
        DateOrder relativeOrder = dateOrder == DateOrder.yMd? DateOrder.Mdy : dateOrder;
        DateUtils2.setDate(Integer.parseInt(groups[1]), Integer.parseInt(groups[2]), parser.startCal.get(Calendar.YEAR), parser.startCal, relativeOrder);
        DateUtils2.setDate(Integer.parseInt(groups[1]), Integer.parseInt(groups[2]), parser.endCal.get(Calendar.YEAR), parser.endCal, relativeOrder);
        // A missing prefix group becomes an empty string, so the equals check never sees null. A
        // כל prefix makes the event yearly.
        String prefix = groups[0] != null ? groups[0].toLowerCase() : "";
        if (prefix.equals("כל")) parser.recurrence = Frequency.YEARLY;
        if (DateUtils2.isBeforeNow(parser.startCal)) {
        	parser.startCal.add(Calendar.YEAR, 1);
        	parser.endCal.add(Calendar.YEAR, 1);
        }	
	}

	/**
	 * Group 0 is the prefix, group 1 the day text and group 2 the month word, which must be a key
	 * of parser.months.
	 */
	private void parseMonthNameYear() {
        monthText = groups[2].toLowerCase();
        dayText = groups[1].toLowerCase();
        int monthNum = parser.months.get(monthText) + 1;
        int dayNum;
        // Day text found in ordinalDays gives its mapped number. Otherwise it must be digits, or
        // parseInt throws NumberFormatException.
        if (parser.ordinalDays.containsKey(dayText))
        	dayNum = parser.ordinalDays.get(dayText);
        else
        	dayNum = Integer.parseInt(dayText);       
        DateUtils2.setDate(dayNum, monthNum, parser.startCal.get(Calendar.YEAR), parser.startCal, DateOrder.dMy);
        DateUtils2.setDate(dayNum, monthNum, parser.endCal.get(Calendar.YEAR), parser.endCal, DateOrder.dMy);
        if (DateUtils2.isBeforeNow(parser.startCal)) {
        	parser.startCal.add(Calendar.YEAR, 1);
        	parser.endCal.add(Calendar.YEAR, 1);
        }
        String prefix = groups[0] != null ? groups[0].toLowerCase() : "";
        if (prefix.equals("כל")) parser.recurrence = Frequency.YEARLY;		
	}

	/**
	 * Unlike applyWeekday, this moves both ends together and rolls a known weekday a week on when
	 * it is past. A כל prefix sets weekly recurrence only in that branch.
	 */
	private void parseWeekday() {
        weekdayNumber = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        dayText = groups[1].toLowerCase();
        
        if (parser.weekdays.containsKey(dayText)) {
        	weekdayNumber = parser.weekdays.get(dayText);
        	String prefix = groups[0] != null ? groups[0].toLowerCase() : "";
        	if (prefix.equals("כל")) parser.recurrence = Frequency.WEEKLY;
        	parser.startCal.set(Calendar.DAY_OF_WEEK, weekdayNumber);
        	parser.endCal.set(Calendar.DAY_OF_WEEK, weekdayNumber);
		    if (DateUtils2.isBeforeNow(parser.startCal)) {
		    	parser.startCal.add(Calendar.DATE, 7);
		    	parser.endCal.add(Calendar.DATE, 7);
		    }
        } else if (dayText.equals("מחר")) {
        	parser.startCal.add(Calendar.DATE, 1);
        	parser.endCal.add(Calendar.DATE, 1);
        } else if (dayText.equals("מחרתיים")) {
        	parser.startCal.add(Calendar.DATE, 2);
        	parser.endCal.add(Calendar.DATE, 2);
        } else {
        	parser.startCal.set(Calendar.DAY_OF_WEEK, weekdayNumber);
        	parser.endCal.set(Calendar.DAY_OF_WEEK, weekdayNumber);
        }
        // Group 2 is the next-word group and is applied after any roll-over. A past weekday
        // followed by הבא therefore ends up fourteen days after its first setting.
        applyDayIndex(2);
	}

	
	/**
	 * Casts the parser to HebrewRecurrenceParser for its month and weekday regexes, so this class
	 * works only with that parser type.
	 */
	protected void buildPatterns() {       	
        String monthRegex = ((HebrewRecurrenceParser)parser).buildMonthRegex();
        String weekdayRegex = ((HebrewRecurrenceParser)parser).buildWeekdayRegex();
        dateOrder = parser.dateOrder;

        // DATE + DATE //////////////////////////////
        dmyRangePattern = Pattern.compile(HebrewPatterns.withDateRange(DateUtils2.getFullDateRegex(dateOrder)), Pattern.CASE_INSENSITIVE);
        dmyRelativeYearRangePattern = Pattern.compile(HebrewPatterns.withDateRange(DateUtils2.getShortDateRegex(dateOrder)), Pattern.CASE_INSENSITIVE);
        monthNameRangePattern = Pattern.compile(HebrewPatterns.withDateRange(monthRegex), Pattern.CASE_INSENSITIVE);
        weekdayRangePattern = Pattern.compile(HebrewPatterns.withDateRange(weekdayRegex + HebrewPatterns.optionalNextSuffix()), Pattern.CASE_INSENSITIVE);
        
        // SINGLE DATE //////////////////////////////
        dmyPattern = Pattern.compile(HebrewPatterns.withOptionalPrefix(DateUtils2.getFullDateRegex(dateOrder)), Pattern.CASE_INSENSITIVE);
        dmyRelativeYearPattern = Pattern.compile(HebrewPatterns.withOptionalPrefix(DateUtils2.getShortDateRegex(dateOrder)), Pattern.CASE_INSENSITIVE);
        monthNameYearPattern = Pattern.compile(HebrewPatterns.withOptionalPrefix(monthRegex), Pattern.CASE_INSENSITIVE);
        weekdayPattern = Pattern.compile(HebrewPatterns.withOptionalPrefix(weekdayRegex + HebrewPatterns.optionalNextSuffix()), Pattern.CASE_INSENSITIVE);    
        
        // apply() tells the patterns apart with equals, which for Pattern is identity, so each
        // must be its own field. Range patterns are listed ahead of single-date ones.
        patterns = new ArrayList<Pattern>(); 
        patterns.add(dmyRangePattern);
        patterns.add(dmyRelativeYearRangePattern);
        patterns.add(monthNameRangePattern);
        patterns.add(weekdayRangePattern);
        patterns.add(dmyPattern);
        patterns.add(dmyRelativeYearPattern);
        patterns.add(monthNameYearPattern);
        patterns.add(weekdayPattern);
	}

	/**
	 * Does nothing when groups is null. Otherwise it runs the handler for the pattern held in
	 * matchedPattern.
	 */
	public void apply() {
        if (groups == null)  return;
        // DATE + DATE //////////////////////////////
        if (matchedPattern.equals(dmyRangePattern)) 				parseDmyRange();
        else if (matchedPattern.equals(dmyRelativeYearRangePattern)) 	parseDmyRelativeYearRange();
        else if (matchedPattern.equals(monthNameRangePattern)) 		parseMonthNameRange();
        else if (matchedPattern.equals(weekdayRangePattern)) 	parseWeekdayRange();
        
        // SINGLE DATE //////////////////////////////
        else if (matchedPattern.equals(dmyPattern)) 		parseDmy();
        else if (matchedPattern.equals(dmyRelativeYearPattern)) 	parseDmyRelativeYear();
        else if (matchedPattern.equals(monthNameYearPattern)) 		parseMonthNameYear();
        else if (matchedPattern.equals(weekdayPattern)) 		parseWeekday();
	}

	
}

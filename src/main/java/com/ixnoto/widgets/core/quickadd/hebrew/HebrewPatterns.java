/*
 * Holds the Hebrew words and regex fragments used by the Hebrew quick-add parsers. The static
 * with* helpers wrap a given pattern with a Hebrew prefix or suffix. Any capture groups they add
 * come before or after the wrapped pattern's own groups, which fixes the group indices the parsers
 * read. The constructor fills vocabulary maps keyed by Calendar constants or shortcut enums, and
 * the instance methods join map values into alternation regexes.
 */
package com.ixnoto.widgets.core.quickadd.hebrew;

import android.util.SparseArray;

import com.ixnoto.widgets.core.quickadd.base.BaseVocabulary;
import com.ixnoto.widgets.core.quickadd.base.DayShortcut;
import com.ixnoto.widgets.core.quickadd.base.Frequency;
import com.ixnoto.widgets.core.quickadd.base.TimeOfDay;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class HebrewPatterns extends BaseVocabulary {

	// A run of Hebrew letters
    public static Pattern hebrewWordPattern = Pattern.compile("([א-ת]+)", Pattern.CASE_INSENSITIVE); 

    /**
     * Each init call only assigns its own fresh map, so the calls do not depend on each other's
     * order.
     */
    public HebrewPatterns() {
    	initShortcuts();
    	initDayShortcuts();
    	initEmptyNames();
    	initMonthNames();
    	initRecurrenceNames();
    	initOtherNames();
    	initUnitNames();
    	initUnitNames();
    	initSingularUnitNames();
    	initTimeWords();
    	initOrdinalLetters();
    	initWeekdayNames();
    }
	
    /**
     * Adds one capture group, the optional "כל" word, so the wrapped pattern's own groups start
     * at index 1.
     */
    public static String withOptionalPrefix(String pattern) {
		String prefix = "(?:\\b)(?:ב(?:\\s)?(?:(כל)\\s)?(?:תאריך\\s)?)?"; 
		return prefix + pattern;
	}	
	/**
	 * Adds one capture group for the next word הבא, with an optional ה ending outside the group.
	 * When not required, the whole suffix group becomes optional.
	 */
	public static String withNextSuffix(String pattern, boolean required) {
	    pattern += "(?:\\b(הבא)(?:ה)?\\b)"; 
        if (false == required) pattern += "?";
        return pattern;    				
	}
	public static String nextSuffix(boolean required) {
		return withNextSuffix("", required);
	}
	
	/**
	 * Group 1 is an optional count of one to three digits before the wrapped pattern.
	 */
	public static String withEveryPrefix(String pattern) {
		return "(?: |^)(?:\\bכל )(?:(\\d{1,3}) +)?" + pattern;
	}
	
	/**
	 * Adds no capture groups, but the pattern appears twice, so its groups repeat for the end: a
	 * pattern with three groups yields groups 0-2 and 3-5. allowDate picks התאריך or השעה as the
	 * optional lead-in word.
	 */
	public static String withRange(String pattern, boolean allowDate) {
	    	return	"(?:\\b)(?:מ|ב|(?:החל מ)(?:\\s)?)?(?:" + (allowDate? "התאריך" : "השעה") + "\\b(?:\\s)?)?" +
	    		    "(?:ה(?:\\s)?)?" + pattern + "\\s?(?:עד\\b|-)\\s?(?:ה|ל)?\\s?" + pattern;
	}
	/**
	 * The optional count is the first group, ahead of the wrapped unit pattern's groups.
	 */
	public static String withDurationPrefix(String pattern) {
		return "(?: |^)(?:[ל|ב]משך )+(?:(\\d{1,3}) )?" + pattern;
	}
	public static String withTimePrefix(String pattern) {
		return "(?:\\b)(?:בשעה +|ב(?:\\s)?|@)" + pattern;
	}
	/**
	 * Part of day is captured after the time pattern's own groups.
	 */
	public static String withTimeAndPartOfDay(String pattern) {
		String partOfDay =  "(?:\\b(?:ב)(צהריים|צהרים|ערב|לילה|בוקר)\\b)?";
		return withTimePrefix(pattern) + partOfDay;
	}
	/**
	 * Groups come in this order: the starts/ends word, then the count, then the wrapped pattern's
	 * groups, as HebrewIntervalParser reads them.
	 */
	public static String withInPrefix(String pattern) {
		return "(?: |^)(?:(מתחיל|מסתיים)\\s)?(?:בעוד )+(?:(\\d{1,3}) )?" + pattern;
	}
	/**
	 * Unlike the other prefixes, the count here is required.
	 */
	public static String withReminderPrefix(String pattern) {
		return "(?: |^)(?:(?:תזכורת|להזכיר|התראה) +)+(?:(\\d{1,3}) +)" + pattern + "(?:\\sלפני)?";
	}

	public static String withAtPrefix(String pattern) {
		return "(?:^|\\s)(?:@ *)" + pattern;
	}
    
    public static String withDateRange(String pattern) {
    	return withRange(pattern, true);
    }
	
	public static String optionalNextSuffix() {
		return withNextSuffix("",  false);
	}
	
	/**
	 * Captures the hour 0-23 and, optionally, minutes 00-59 after a colon or dot.
	 */
	public static String timePattern() {
		return "(?:([01]?[0-9]|2[0-3])(?:[:.]([0-5][0-9]))?(?:\\s?)\\b)"; 
	}

	@Override
	public void initShortcuts() {
		shortcuts = new HashMap<String, Integer>(); 
	}

	/**
	 * Shortcut words for today and the next two days.
	 */
	@Override
	public void initDayShortcuts() {
		dayShortcuts = new HashMap<>(); 
		dayShortcuts.put(DayShortcut.TODAY, "היום");
		dayShortcuts.put(DayShortcut.TOMORROW, "מחר");
		dayShortcuts.put(DayShortcut.DAY_AFTER_TOMORROW, "מחרתיים");
	}

	@Override
	public void initEmptyNames() {
		emptyNames = new SparseArray<String>(); 
	}

	/**
	 * Keys are Calendar month constants, which start at zero.
	 */
	@Override
	public void initMonthNames() {
		monthNames = new SparseArray<String>(); 
		monthNames.put(Calendar.JANUARY,	"ינואר");
		monthNames.put(Calendar.FEBRUARY,	"פברואר");
		monthNames.put(Calendar.MARCH,		"מרץ");
		monthNames.put(Calendar.APRIL,		"אפריל");
		monthNames.put(Calendar.MAY,		"מאי");
		monthNames.put(Calendar.JUNE,		"יוני");
		monthNames.put(Calendar.JULY,		"יולי");
		monthNames.put(Calendar.AUGUST,		"אוגוסט");
		monthNames.put(Calendar.SEPTEMBER,  "ספטמבר");
		monthNames.put(Calendar.OCTOBER,    "אוקטובר");
		monthNames.put(Calendar.NOVEMBER,   "נובמבר");
		monthNames.put(Calendar.DECEMBER,   "דצמבר");
	}

	@Override
	public void initRecurrenceNames() {
		recurrenceNames = new HashMap<>(); 	
		recurrenceNames.put(Frequency.DAILY1,	 "יומי");
		recurrenceNames.put(Frequency.WEEKLY,	 "שבועי");
		recurrenceNames.put(Frequency.MONTHLY,	 "חודשי");
		recurrenceNames.put(Frequency.YEARLY, 	 "שנתי");
	}

	@Override
	public void initOtherNames() {
		otherNames = new SparseArray<String>(); 
	}

	@Override
	public void initUnitNames() {
		pluralUnitNames = new SparseArray<String>(); 
		pluralUnitNames.put(Calendar.SECOND,		"שניות");
		pluralUnitNames.put(Calendar.MINUTE,		"דקות");
		pluralUnitNames.put(Calendar.HOUR,   		"שעות");
		pluralUnitNames.put(Calendar.DAY_OF_YEAR, 	"ימים");
		pluralUnitNames.put(Calendar.WEEK_OF_YEAR, 	"שבועות");
		pluralUnitNames.put(Calendar.MONTH, 		"חודשים");
		pluralUnitNames.put(Calendar.YEAR, 			"שנים");
	}

	@Override
	public void initSingularUnitNames() {
		singularUnitNames = new HashMap<>(); 
		singularUnitNames.put(Calendar.SECOND,		"שניה");
		singularUnitNames.put(Calendar.MINUTE,	    "דקה");
		singularUnitNames.put(Calendar.HOUR,   		"שעה");
		singularUnitNames.put(Calendar.DAY_OF_YEAR, "יום");
		singularUnitNames.put(Calendar.WEEK_OF_YEAR,"שבוע");
		singularUnitNames.put(Calendar.MONTH,		"חודש");
		singularUnitNames.put(Calendar.YEAR, 		"שנה");
	}
	
	@Override
	public void initTimeWords() {
		timeWords = new HashMap<>();
		timeWords.put(TimeOfDay.NOW, 		"עכשיו");
		timeWords.put(TimeOfDay.NOON, 		"צהריים");
		timeWords.put(TimeOfDay.MIDNIGHT, 	"חצות");
	}

	/**
	 * Keys are Calendar weekday constants, as in initWeekdayNames.
	 */
	@Override
	public void initOrdinalLetters() {
		ordinalLetters = new SparseArray<String>();
		ordinalLetters.put(Calendar.SUNDAY,		"א'");
		ordinalLetters.put(Calendar.MONDAY,		"ב'");
		ordinalLetters.put(Calendar.TUESDAY,	"ג'");
		ordinalLetters.put(Calendar.WEDNESDAY,	"ד'");
		ordinalLetters.put(Calendar.THURSDAY,	"ה'");
		ordinalLetters.put(Calendar.FRIDAY,		"ו'");
		ordinalLetters.put(Calendar.SATURDAY,	"ש'");
	}

	@Override
	public void initWeekdayNames() {
		weekdayNames = new SparseArray<String>(); 
		weekdayNames.put(Calendar.SUNDAY,	   "ראשון");
		weekdayNames.put(Calendar.MONDAY,	   "שני");
		weekdayNames.put(Calendar.TUESDAY,	   "שלישי");
		weekdayNames.put(Calendar.WEDNESDAY,   "רביעי");
		weekdayNames.put(Calendar.THURSDAY,	   "חמישי");
		weekdayNames.put(Calendar.FRIDAY,	   "שישי");
		weekdayNames.put(Calendar.SATURDAY,    "שבת");
	}
	
	// *************** NON-STATIC ***************

	public SparseArray getMonthNames() {
		return monthNames;
	}

	public SparseArray getWeekdayNames() {
		return weekdayNames;
	}
	
	public SparseArray getOrdinalLetters() {
		return ordinalLetters;
	}
	
	public Map getTimeWords() {
		return timeWords;
	}

	public HashMap getSingularUnitNames() {
		return singularUnitNames;
	}
	
	public SparseArray getPluralUnitNames() {
		return pluralUnitNames;
	}
		
	public Map getRecurrenceNames() {
		return recurrenceNames;
	}
	
	/**
	 * Builds (?:\bב(unit1|unit2|...)\b\s) from the singular names, then appends the required next
	 * suffix, so group 0 is the unit word and group 1 the next word. The alternatives follow the
	 * HashMap's iteration order, and the trailing | is cut off before the group is closed.
	 */
	public String singularUnitPattern() {
		Object[] range = new String[singularUnitNames.size()];
		range = singularUnitNames.values().toArray(range);

		String specificUnit = "(?:\\bב(";
		for (int i = 0; i < range.length; i++)
			specificUnit += range[i] + "|";
		specificUnit = specificUnit.substring(0, specificUnit.length() - 1) + ")\\b\\s)";
		
        return specificUnit + HebrewPatterns.nextSuffix(true);
	}

	/**
	 * Joins the words the same way as singularUnitPattern, with one group holding the matched time
	 * word.
	 */
	public String timeWordPattern() {
		Object[] range = new String[timeWords.size()];
		range = timeWords.values().toArray(range);
		
		String pattern = "(?:(";
		for (int i = 0; i < range.length; i++)
			pattern += range[i] + "|";
		pattern = pattern.substring(0, pattern.length() - 1) + ")\\b)";
		
		return pattern;
	}	

	/**
	 * One group holding the matched recurrence word, bounded by \b on both sides.
	 */
	public String recurrencePattern() {
		Object[] range = new String[recurrenceNames.size()];
		range = recurrenceNames.values().toArray(range);
		
		String pattern = "(?:\\b(";
		for (int i = 0; i < range.length; i++)	
		pattern += range[i] + "|";
		pattern = pattern.substring(0, pattern.length() - 1) + ")\\b)";
		
		return pattern;
	}	

}

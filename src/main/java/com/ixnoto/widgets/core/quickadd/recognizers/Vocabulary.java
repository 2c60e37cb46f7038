package com.ixnoto.widgets.core.quickadd.recognizers;

import android.util.SparseArray;

import com.ixnoto.widgets.core.quickadd.base.BaseVocabulary;
import com.ixnoto.widgets.core.quickadd.base.DayShortcut;
import com.ixnoto.widgets.core.quickadd.base.Ordinal;
import com.ixnoto.widgets.core.quickadd.base.Frequency;
import com.ixnoto.widgets.core.quickadd.base.TimeOfDay;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Vocabulary extends BaseVocabulary 
{

	/**
	 * Wraps a regex with a preceding next or nx
	 * @param p String regex without groups
	 * @return The same regex with a required NEXT preceding it
	 */
	public static String wrapNext(String p)
	{
		// Fully non-capturing, so the group numbers of p are unchanged. A single whitespace
		// character must follow the word.
		return "(?:\\b(?:next|nx)\\s)"+p;
	}
	
	/**
	 * Wraps the passed regex with an optional ON and an optional every, next or nx
	 * @param p Pattern to wrap
	 * @return New pattern with the prefix, every, next or nx captured in the first group
	 */
	public static String wrapOn(String p)
	{
		// on is not captured, so every, next or nx is group 1 and is null when absent, which is
		// why callers null-check groups[0]. The possessive ?+ keeps a matched prefix word from
		// being handed back to p.
		return "(?:(?:^?)\\bon +)?(?:\\b(every|next|nx) )?+"+p;
	}
	
	/**
	 * Wraps the passed regex within EVERY with an optional count
	 * @param p Pattern to wrap
	 * @return New pattern with preceding every, and the optional count captured in the first group
	 */
	public static String wrapEvery(String p)
	{
		// The count is 1 to 3 digits, or a or an, which callers turn into 1. The count group is
		// null when the count is omitted.
		return "(?: |^)(?:\\bevery )(?:(\\d{1,3}|a(?:n?)) +)?+"+p;
	}
	
	/**
	 * Wraps a regex with FOR and an optional count
	 * @param p String regex without groups
	 * @return The same regex with FOR preceding it, and the optional count captured in the first group
	 */
	public static String wrapFor(String p)
	{
		// The repeated for group accepts for for. A missing count leaves group 1 null, which
		// OffsetParser reads as 0.
		return "(?: |^)(?:\\bfor )+(?:(\\d{1,3}|a(?:n?)) +)?+"+p;
	}

	/**
	 * Wraps a regex with AT, clock style, without a first group capture
	 * @param p String regex without groups
	 * @return The same regex preceded by AT, @, whitespace or the start
	 */
	public static String wrapAt(String p)
	{
		return "(?:\\bat +|\\s|@|^)"+p;
	}
	
	/**
	 * Wraps a regex with IN and a count
	 * @param p String regex without groups
	 * @return The same regex with an optional start or end in the first group and the count in the second
	 */
	public static String wrapIn(String p)
	{
		// Group 1 is start or end, and .* allows any words between it and in. The count is
		// required here, unlike in wrapEvery and wrapFor.
		return "(?:(?:(?:(\\bstart|\\bend).*)?(?:\\s)?\\bin) )(?:(\\d{1,3}|a(?:n?)) +)"+p;
	}
	
	/**
	 * Wraps a regex with a reminder word and a count
	 * @param p String regex without groups
	 * @return The same regex with the count captured in the first group
	 */
	public static String wrapReminder(String p)
	{
		// Requires a digit count of 1 to 3 digits; a or an is not accepted here.
		return "(?:(?: reminder|remind|remind me) +)+(?:(\\d{1,3}) +)"+p;
	}
	
	/**
	 * Convenience method for matching at or in.
	 *
	 * @param p String regex without groups
	 * @return The same regex preceded by at, @ or in
	 */
	public static String wrapAtOrIn(String p) {
		// The word must open the string or follow whitespace, so at inside another word does not
		// match.
		return "(?:(?:^|\\s)(?:at +|@ *|in +))"+p;
	}
	
	/**
	 * Repeats a regex as a range, with an optional from, at, @ or start before it
	 * and end, until, till, a hyphen or to between the two parts
	 * @param p String regex without groups
	 * @return The range regex
	 */
	public static String wrapFromTo(String p)
	{
		// p appears twice, so its groups are captured twice. A p with two groups yields groups 0
		// to 3: the first date and then the second. The optional prefix is not captured.
		return "(?:\\b(?:from|at|@|start.*)(?:\\s?))?"+p+"(?: end.* +| +until +| +till +| *- *| +to +)"+p;
	}
	
	/**
	 * Get regular-expression for matching times such as 2pm, 3:45am or 18:02.
	 * @return Time capture
	 *  Groups: 1 = hour, 2 = minutes, 3 = optional am/pm
	 */
	public static String timePattern()
	{
		// matches fuzzy-long style: 2pm, 3:45am, 18:02, etc
		return "(?:([01]?[0-9]|2[0-3])(?:[:.]([0-5][0-9]))?"+
		"(?:\\s?)([ap]m)?\\b)";
	}

	/**
	 * Get regular-expression for matching compact times with AM or PM.
	 * @return Time capture
	 *  Groups: 1 = hour and minutes, 2 = am/pm
	 */
	public static String compactTimePattern()
	{
		// matches compact time with am-pm
		return "(?:((?:[01]?[0-9]|2[0-3])(?:[0-5][0-9]))(?:\\s?)([ap]m)\\b)";
	}

	/**
	 * Get regular-expression for matching AM, PM time formats.
	 * @return Time capture
	 *  Groups: 1 = hour, 2 = minutes, 3 = am/pm
	 */
	public static String amPmTimePattern()
	{
		// Same as timePattern, except that am or pm is required. Hours up to 23 are still
		// accepted.
		return "(?:([01]?[0-9]|2[0-3])(?:[:.]([0-5][0-9]))?"+
		"(?:\\s?)([ap]m)\\b)";
	}

	@Override
	public void initOrdinals()
	{
		ordinals = new HashMap<Ordinal, String>();
		ordinals.put(Ordinal.FIRST, "first");
		ordinals.put(Ordinal.SECOND, "second");
		ordinals.put(Ordinal.THIRD, "third");
		ordinals.put(Ordinal.FOURTH, "fourth");
		ordinals.put(Ordinal.FIFTH, "fifth");
		ordinals.put(Ordinal.SIXTH, "sixth");
		ordinals.put(Ordinal.SEVENTH, "seventh");
		ordinals.put(Ordinal.EIGHTH, "eighth");
		ordinals.put(Ordinal.NINTH, "ninth");
		ordinals.put(Ordinal.TENTH, "tenth");
	}

	@Override
	public void initDayShortcuts()
	{
		dayShortcuts = new HashMap<DayShortcut, String>();
		dayShortcuts.put(DayShortcut.TODAY, "today");
		dayShortcuts.put(DayShortcut.TODAY_SHOURCUT1, "2day");
		dayShortcuts.put(DayShortcut.TOMORROW, "tomorrow");
		dayShortcuts.put(DayShortcut.TOMORROW_SHORTCUT1, "tmr");
		dayShortcuts.put(DayShortcut.TOMORROW_SHORTCUT2, "2morrow");
	}

	@Override
	public void initMonthsShort()
	{
		monthsShort = new SparseArray<String>();
		monthsShort.put(Calendar.JANUARY, "jan");
		monthsShort.put(Calendar.FEBRUARY, "feb");
		monthsShort.put(Calendar.MARCH, "mar");
		monthsShort.put(Calendar.APRIL, "apr");
		monthsShort.put(Calendar.MAY, "may");
		monthsShort.put(Calendar.JUNE, "jun");
		monthsShort.put(Calendar.JULY, "jul");
		monthsShort.put(Calendar.AUGUST, "aug");
		monthsShort.put(Calendar.SEPTEMBER, "sep");
		monthsShort.put(Calendar.OCTOBER, "oct");
		monthsShort.put(Calendar.NOVEMBER, "nov");
		monthsShort.put(Calendar.DECEMBER, "dec");
	}

	@Override
	public void initMonthsLong()
	{
		monthsLong = new SparseArray<String>();
		monthsLong.put(Calendar.JANUARY, "january");
		monthsLong.put(Calendar.FEBRUARY, "february");
		monthsLong.put(Calendar.MARCH, "march");
		monthsLong.put(Calendar.APRIL, "april");
		monthsLong.put(Calendar.MAY, "may");
		monthsLong.put(Calendar.JUNE, "june");
		monthsLong.put(Calendar.JULY, "july");
		monthsLong.put(Calendar.AUGUST, "august");
		monthsLong.put(Calendar.SEPTEMBER, "september");
		monthsLong.put(Calendar.OCTOBER, "october");
		monthsLong.put(Calendar.NOVEMBER, "november");
		monthsLong.put(Calendar.DECEMBER, "december");
	}

	@Override
	public void initRepeatWords()
	{
		repeatWords = new HashMap<Frequency, String>();
		repeatWords.put(Frequency.DAILY1, "daily");
		repeatWords.put(Frequency.DAILY2, "everyday");
		repeatWords.put(Frequency.WEEKLY, "weekly");
		repeatWords.put(Frequency.MONTHLY, "monthly");
		repeatWords.put(Frequency.YEARLY, "yearly");
	}

	@Override
	public void initUnitsShort()
	{
		// Keys are Calendar fields, so a matched word can be passed straight to Calendar.add.
		unitsShort = new SparseArray<String>();
		unitsShort.put(Calendar.MINUTE, "min");
		unitsShort.put(Calendar.WEEK_OF_YEAR, "wk");
		unitsShort.put(Calendar.MONTH, "mth");
		unitsShort.put(Calendar.YEAR, "yr");
	}

	@Override
	public void initUnitsLong()
	{
		unitsLong = new SparseArray<String>();
		unitsLong.put(Calendar.SECOND, "seconds");
		unitsLong.put(Calendar.MINUTE, "minutes");
		unitsLong.put(Calendar.HOUR, "hours");
		unitsLong.put(Calendar.DAY_OF_YEAR, "days");
		unitsLong.put(Calendar.WEEK_OF_YEAR, "weeks");
		unitsLong.put(Calendar.MONTH, "months");
		unitsLong.put(Calendar.YEAR, "years");
	}

	@Override
	public void initUnitsSingular()
	{
		// for quick singular conversions
		unitsSingular = new HashMap<Integer, String>();
		unitsSingular.put(Calendar.SECOND, "second");
		unitsSingular.put(Calendar.MINUTE, "minute");
		unitsSingular.put(Calendar.HOUR, "hour");
		unitsSingular.put(Calendar.DAY_OF_YEAR, "day");
		unitsSingular.put(Calendar.WEEK_OF_YEAR, "week");
		unitsSingular.put(Calendar.MONTH, "month");
		unitsSingular.put(Calendar.YEAR, "year");
	}

	@Override
	public void initNowWords()
	{
		nowWords = new HashMap<TimeOfDay, String>();
		nowWords.put(TimeOfDay.NOW, "now");
		nowWords.put(TimeOfDay.NOON, "noon");
		nowWords.put(TimeOfDay.MIDNIGHT, "midnight");
	}

	@Override
	public void initWeekdaysShort()
	{
		weekdaysShort = new SparseArray<String>();
		weekdaysShort.put(Calendar.SUNDAY, "sun");
		weekdaysShort.put(Calendar.MONDAY, "mon");
		weekdaysShort.put(Calendar.TUESDAY, "tue");
		weekdaysShort.put(Calendar.WEDNESDAY, "wed");
		weekdaysShort.put(Calendar.THURSDAY, "thu");
		weekdaysShort.put(Calendar.FRIDAY, "fri");
		weekdaysShort.put(Calendar.SATURDAY, "sat");
	}

	@Override
	public void initWeekdaysLong()
	{
		weekdaysLong = new SparseArray<String>();
		weekdaysLong.put(Calendar.SUNDAY, "sunday");
		weekdaysLong.put(Calendar.MONDAY, "monday");
		weekdaysLong.put(Calendar.TUESDAY, "tuesday");
		weekdaysLong.put(Calendar.WEDNESDAY, "wednesday");
		weekdaysLong.put(Calendar.THURSDAY, "thursday");
		weekdaysLong.put(Calendar.FRIDAY, "friday");
		weekdaysLong.put(Calendar.SATURDAY, "saturday");
	}
	
	public SparseArray getMonthsLong()
	{
		return monthsLong;
	}
	
	public SparseArray getMonthsShort()
	{
		return monthsShort;
	}
	
	/**
	 * Get the entire list of ordinals
	 * @return All ordinals
	 */
	public Map getOrdinals()
	{
		return ordinals;
	}

	/**
	 * Get the entire list of using long-form names
	 * @return All weekdays
	 */
	public SparseArray getWeekdaysLong()
	{
		return weekdaysLong;
	}

	/**
	 * Get the entire list of short-form weekdays
	 * @return All weekdays
	 */
	public SparseArray getWeekdaysShort()
	{
		return weekdaysShort;
	}
	
	/**
	 * Get the words that represent now
	 * @return All now words
	 */
	public Map getNowWords()
	{
		return nowWords;
	}
	
	/**
	 * Get units in singular form
	 * @return All units
	 */
	public HashMap getUnitsSingular()
	{
		return unitsSingular;
	}
	
	/**
	 * Get short-form units, such as min, mth, wk
	 * @return All short-form units
	 */
	public SparseArray getUnitsShort()
	{
		return unitsShort;
	}
	
	/**
	 * Get the list that translates words to recurrence ids
	 * @return Repeat words translation list
	 */
	public Map getRepeatWords()
	{
		return repeatWords;
	}
	
	/**
	 * Converts the NowWords dictionary into a regular expression
	 * @returns Regex with the now word in group 1
	 */
	public String nowWordsPattern()
	{
		String words[] = new String[nowWords.size()];
		// The order of the alternatives follows HashMap iteration order, not insertion order.
		nowWords.values().toArray(words);
		String pattern = "(?:\\b(";
		for(int i=0;i<words.length;i++)
		{
			pattern += words[i]+"|";
		}
		// Removes the trailing pipe. This assumes at least one word; with an empty map it would
		// cut the opening parenthesis instead.
		pattern = pattern.substring(0,pattern.length()-1)+")\\b)";

		return pattern;
	}
	
	/**
	 * Converts the repeat dictionary into a regular expression, with an optional repeat(s) prefix
	 * @returns Regex with the repeat word in group 1
	 */
	public String repeatWordsPattern()
	{
		// Group one: word to recur
		String words[] = new String[repeatWords.size()];
		repeatWords.values().toArray(words);
		// The optional repeat or repeats prefix is not captured, so the word stays in group 1.
		String pattern = "(?:(?:repeat(?:s?) )?\\b(";
		for(int i=0;i<words.length;i++)
		{
			pattern += words[i]+"|";
		}
		pattern = pattern.substring(0,pattern.length()-1)+")\\b)";

		return pattern;
	}


}

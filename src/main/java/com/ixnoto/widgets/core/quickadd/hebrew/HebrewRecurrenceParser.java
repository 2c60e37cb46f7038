package com.ixnoto.widgets.core.quickadd.hebrew;

import android.util.SparseArray;

import com.ixnoto.widgets.core.quickadd.Frequency;
import com.ixnoto.widgets.core.quickadd.base.DescriptionParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;
import com.ixnoto.widgets.core.quickadd.base.TimeOfDay;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A hebrew quick add parser.
 */
public class HebrewRecurrenceParser extends QuickAddParser {
  /**
   * Field initialisers run before the constructor body, so lexicon is ready when parseAll runs.
   */
  HebrewPatterns lexicon = new HebrewPatterns();

  public HebrewRecurrenceParser() {
    parseAll();
  }

  /**
   * Uses several contiguous parsers to remove pieces of the quick add text.
   */
  @Override
  public StringBuffer preprocess(StringBuffer quickAddText) {
    // Each constructor searches the buffer at once, so matching follows this construction order.
    // apply() below runs in its own order. IntervalParser and FrequencyParser build their patterns
    // from frequencies, which must already be filled.
    HebrewDateRangeParser dateRangeParser = new HebrewDateRangeParser(this, quickAddText);
    HebrewIntervalParser hebrewIntervalParser = new HebrewIntervalParser(this, quickAddText);
    FrequencyParser frequencyParser = new FrequencyParser(this, quickAddText);
    HebrewOffsetParser offsetParser = new HebrewOffsetParser(this, quickAddText);
    IntervalParser intervalParser = new IntervalParser(this, quickAddText);
    TimeParser timeParser = new TimeParser(this, quickAddText);
    dateRangeParser.apply();
    timeParser.apply();
    hebrewIntervalParser.apply();
    frequencyParser.apply();
    offsetParser.apply();
    intervalParser.apply();
    return quickAddText;
  }

  /**
   * Maps the hebrew unit names to calendar fields.
   */
  @Override
  public void reset() {
    Map<Integer,String> singular = lexicon.getSingularUnitNames();
    SparseArray<String> plural = lexicon.getPluralUnitNames();
    // The keys are the unit words that buildNumberRegex turns into alternatives. Singular and
    // plural map to the same Calendar field. SECOND has no entry, so seconds are not an interval
    // unit here.
    frequencies = new HashMap<String,Integer>();
    frequencies.put(singular.get(Calendar.MINUTE), Calendar.MINUTE);
    frequencies.put(plural.get(Calendar.MINUTE), Calendar.MINUTE);
    frequencies.put(singular.get(Calendar.HOUR), Calendar.HOUR);
    frequencies.put(plural.get(Calendar.HOUR), Calendar.HOUR);
    frequencies.put(singular.get(Calendar.DAY_OF_YEAR), Calendar.DAY_OF_YEAR);
    frequencies.put(plural.get(Calendar.DAY_OF_YEAR), Calendar.DAY_OF_YEAR);
    frequencies.put(singular.get(Calendar.WEEK_OF_YEAR), Calendar.WEEK_OF_YEAR);
    frequencies.put(plural.get(Calendar.WEEK_OF_YEAR), Calendar.WEEK_OF_YEAR);
    frequencies.put(singular.get(Calendar.MONTH), Calendar.MONTH);
    frequencies.put(plural.get(Calendar.MONTH), Calendar.MONTH);
    frequencies.put(singular.get(Calendar.YEAR), Calendar.YEAR);
    frequencies.put(plural.get(Calendar.YEAR), Calendar.YEAR);
  }
  
  @Override
  protected DescriptionParser createDateParser(StringBuffer quickAddText) {
    return new TextParser(this, quickAddText);
  }

  /**
   * Produces a map of hebrew date words to Frequencys.
   */
  @Override
  public void parseDate() {
    Map<Integer,String> singular = lexicon.getSingularUnitNames();
    SparseArray<String> plural = lexicon.getPluralUnitNames();
    Map<com.ixnoto.widgets.core.quickadd.base.Frequency,String> recurrence = lexicon.getRecurrenceNames();
    // FrequencyParser lowercases the matched word before lookup. Hebrew letters have no case, so
    // these keys match unchanged. A word repeated across the singular, plural and recurrence names
    // maps to the same Frequency, so overwrites change nothing.
    times = new HashMap<String,Frequency>();
    times.put(singular.get(Calendar.SECOND), Frequency.SECONDLY);
    times.put(singular.get(Calendar.MINUTE), Frequency.MINUTELY);
    times.put(singular.get(Calendar.HOUR), Frequency.HOURLY);
    times.put(plural.get(Calendar.SECOND), Frequency.SECONDLY);
    times.put(plural.get(Calendar.MINUTE), Frequency.MINUTELY);
    times.put(plural.get(Calendar.HOUR), Frequency.HOURLY);
    times.put(recurrence.get(com.ixnoto.widgets.core.quickadd.base.Frequency.HOURLY), Frequency.HOURLY);
    times.put(singular.get(Calendar.DAY_OF_YEAR), Frequency.DAILY);
    times.put(plural.get(Calendar.DAY_OF_YEAR), Frequency.DAILY);
    times.put(recurrence.get(com.ixnoto.widgets.core.quickadd.base.Frequency.DAILY1), Frequency.DAILY); 
    times.put(singular.get(Calendar.WEEK_OF_YEAR), Frequency.WEEKLY);
    times.put(plural.get(Calendar.WEEK_OF_YEAR), Frequency.WEEKLY);
    times.put(recurrence.get(com.ixnoto.widgets.core.quickadd.base.Frequency.WEEKLY), Frequency.WEEKLY);
    times.put(singular.get(Calendar.MONTH), Frequency.MONTHLY);
    times.put(plural.get(Calendar.MONTH), Frequency.MONTHLY);
    times.put(recurrence.get(com.ixnoto.widgets.core.quickadd.base.Frequency.MONTHLY), Frequency.MONTHLY);
    times.put(singular.get(Calendar.YEAR), Frequency.YEARLY);
    times.put(plural.get(Calendar.YEAR), Frequency.YEARLY);
    times.put(recurrence.get(com.ixnoto.widgets.core.quickadd.base.Frequency.YEARLY), Frequency.YEARLY);
  }

  /**
   * Produces a map of hebrew month words to month indexes
   */
  @Override
  public void parseTime() {
    SparseArray<String> names = lexicon.getMonthNames();
    keywords = new HashMap<String,Integer>();
    // Calendar months run from 0 (JANUARY) to 11 (DECEMBER). Indexes with no name are skipped.
    for (int i=0; i <= Calendar.DECEMBER; i++) {
      if ( names.get(i) != null) {
        keywords.put(names.get(i), i);
      }
    }
    // This is resolved once, when parseTime runs, so the word keeps the month that was current at
    // build time. It also keeps keywords non-empty for buildMonthRegex.
    keywords.put("חודש" , Calendar.getInstance().get(Calendar.MONTH));
  }

  /**
   * Maps the hebrew noon and midnight words to hours.
   */
  @Override
  public void parseRepeat() {
    Map<TimeOfDay,String> times = lexicon.getTimeWords();
    // The values are hours, not weekdays. Midnight is stored as 24, not 0, and passed to
    // DateUtils2.setTime as is.
    weekdays = new HashMap<String,Integer>();
    weekdays.put(times.get(TimeOfDay.NOON), 12);
    weekdays.put(times.get(TimeOfDay.MIDNIGHT), 24);
  }

  /**
   * Produces a map of the hebrew day keywords to weekdays
   */
  @Override
  public void parseReminder() {
    SparseArray<String> names = lexicon.getWeekdayNames();
    SparseArray<String> letters = lexicon.getOrdinalLetters();
    calendars = new HashMap<String,Integer>();
    // Calendar weekdays run from 1 (SUNDAY) to 7 (SATURDAY). A day's name and its ordinal letter
    // map to the same value.
    for (int i=1; i <= Calendar.SATURDAY; i++) {
      calendars.put(names.get(i), i);
      calendars.put(letters.get(i), i);
    }
  }
  
  /**
   * Leaves the shortcut map empty.
   */
  @Override
  public void parseTitle() {
    // An empty map rather than null, so lookups return null instead of throwing.
    shortcuts = new HashMap<>();
  }
  
  /**
   * Builds a regex of the day words and the weekday names.
   */
  public String resetTimes() {
    // Needs calendars filled by parseReminder and at least one day word; the substring drops the
    // trailing '|'. With day words a, b and key c the result is (?:יום\s)?(?:(a|b|c)(?:\s|$|\b)).
    String[] names = new String[lexicon.dayShortcuts.size()];
    lexicon.dayShortcuts.values().toArray(names);
    String tempRegex = "(?:יום\\s)?(?:(";
    for (int i=0; i < names.length; i++) {
      tempRegex += names[i] + "|";
    }
    tempRegex = tempRegex.substring(0, tempRegex.length() -1);
    names = new String[calendars.size()];
    calendars.keySet().toArray(names);
    for (int i=0; i < names.length; i++) {
      tempRegex += "|" + names[i];
    }
    return tempRegex + ")(?:\\s|$|\\b))"; 
  }

  /**
   * Builds a regex of a day number followed by a month name.
   */
  public String buildMonthRegex() {
    // Group 1 is a one- or two-digit day and group 2 the month word after a one-letter prefix,
    // e.g. "15 ב" followed by a month name.
    String[] months = keywords.keySet().toArray(new String[keywords.size()]);
    String tempRegex = "(\\d{1,2})\\s(?:ל|ב)(?:(";
    for (int i=0; i < months.length; i++) {
      tempRegex += months[i] + "|";
    }
    tempRegex = tempRegex.substring(0, tempRegex.length() -1);
    return tempRegex + ")\\b)";
  }

  /**
   * Builds a regex of the hebrew unit names.
   */
  public String buildNumberRegex() {
    // Needs reset to have filled frequencies; the substring drops the trailing '|'. Group 1
    // captures the unit word, which callers then look up in frequencies.
    String[] frequencies = this.frequencies.keySet().toArray(new String[this.frequencies.size()]);
    String tempRegex = "(?:\\b(";
    for (int i=0; i < frequencies.length; i++) {
      tempRegex += frequencies[i] + "|";
    }
    tempRegex = tempRegex.substring(0, tempRegex.length() -1);
    return tempRegex + ")\\b)";
  }

}

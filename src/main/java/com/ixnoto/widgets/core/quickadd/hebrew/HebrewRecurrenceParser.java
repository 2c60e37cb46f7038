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
   * Field initialisers run before the constructor body, so lexicon is ready when initTables runs.
   */
  HebrewPatterns lexicon = new HebrewPatterns();

  public HebrewRecurrenceParser() {
    initTables();
  }

  /**
   * Uses several contiguous parsers to remove pieces of the quick add text.
   */
  @Override
  public StringBuffer preprocess(StringBuffer quickAddText) {
    // Each constructor searches the buffer at once, so matching follows this construction order.
    // apply() below runs in its own order. IntervalParser and FrequencyParser build their patterns
    // from unitFields, which must already be filled.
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
  public void initUnitFields() {
    Map<Integer,String> singular = lexicon.getSingularUnitNames();
    SparseArray<String> plural = lexicon.getPluralUnitNames();
    // The keys are the unit words that buildUnitRegex turns into alternatives. Singular and
    // plural map to the same Calendar field. SECOND has no entry, so seconds are not an interval
    // unit here.
    unitFields = new HashMap<String,Integer>();
    unitFields.put(singular.get(Calendar.MINUTE), Calendar.MINUTE);
    unitFields.put(plural.get(Calendar.MINUTE), Calendar.MINUTE);
    unitFields.put(singular.get(Calendar.HOUR), Calendar.HOUR);
    unitFields.put(plural.get(Calendar.HOUR), Calendar.HOUR);
    unitFields.put(singular.get(Calendar.DAY_OF_YEAR), Calendar.DAY_OF_YEAR);
    unitFields.put(plural.get(Calendar.DAY_OF_YEAR), Calendar.DAY_OF_YEAR);
    unitFields.put(singular.get(Calendar.WEEK_OF_YEAR), Calendar.WEEK_OF_YEAR);
    unitFields.put(plural.get(Calendar.WEEK_OF_YEAR), Calendar.WEEK_OF_YEAR);
    unitFields.put(singular.get(Calendar.MONTH), Calendar.MONTH);
    unitFields.put(plural.get(Calendar.MONTH), Calendar.MONTH);
    unitFields.put(singular.get(Calendar.YEAR), Calendar.YEAR);
    unitFields.put(plural.get(Calendar.YEAR), Calendar.YEAR);
  }
  
  @Override
  protected DescriptionParser createDescriptionParser(StringBuffer quickAddText) {
    return new TextParser(this, quickAddText);
  }

  /**
   * Produces a map of hebrew date words to Frequencys.
   */
  @Override
  public void initFrequencyWords() {
    Map<Integer,String> singular = lexicon.getSingularUnitNames();
    SparseArray<String> plural = lexicon.getPluralUnitNames();
    Map<com.ixnoto.widgets.core.quickadd.base.Frequency,String> recurrence = lexicon.getRecurrenceNames();
    // FrequencyParser lowercases the matched word before lookup. Hebrew letters have no case, so
    // these keys match unchanged. A word repeated across the singular, plural and recurrence names
    // maps to the same Frequency, so overwrites change nothing.
    frequencyWords = new HashMap<String,Frequency>();
    frequencyWords.put(singular.get(Calendar.SECOND), Frequency.SECONDLY);
    frequencyWords.put(singular.get(Calendar.MINUTE), Frequency.MINUTELY);
    frequencyWords.put(singular.get(Calendar.HOUR), Frequency.HOURLY);
    frequencyWords.put(plural.get(Calendar.SECOND), Frequency.SECONDLY);
    frequencyWords.put(plural.get(Calendar.MINUTE), Frequency.MINUTELY);
    frequencyWords.put(plural.get(Calendar.HOUR), Frequency.HOURLY);
    frequencyWords.put(recurrence.get(com.ixnoto.widgets.core.quickadd.base.Frequency.HOURLY), Frequency.HOURLY);
    frequencyWords.put(singular.get(Calendar.DAY_OF_YEAR), Frequency.DAILY);
    frequencyWords.put(plural.get(Calendar.DAY_OF_YEAR), Frequency.DAILY);
    frequencyWords.put(recurrence.get(com.ixnoto.widgets.core.quickadd.base.Frequency.DAILY1), Frequency.DAILY); 
    frequencyWords.put(singular.get(Calendar.WEEK_OF_YEAR), Frequency.WEEKLY);
    frequencyWords.put(plural.get(Calendar.WEEK_OF_YEAR), Frequency.WEEKLY);
    frequencyWords.put(recurrence.get(com.ixnoto.widgets.core.quickadd.base.Frequency.WEEKLY), Frequency.WEEKLY);
    frequencyWords.put(singular.get(Calendar.MONTH), Frequency.MONTHLY);
    frequencyWords.put(plural.get(Calendar.MONTH), Frequency.MONTHLY);
    frequencyWords.put(recurrence.get(com.ixnoto.widgets.core.quickadd.base.Frequency.MONTHLY), Frequency.MONTHLY);
    frequencyWords.put(singular.get(Calendar.YEAR), Frequency.YEARLY);
    frequencyWords.put(plural.get(Calendar.YEAR), Frequency.YEARLY);
    frequencyWords.put(recurrence.get(com.ixnoto.widgets.core.quickadd.base.Frequency.YEARLY), Frequency.YEARLY);
  }

  /**
   * Produces a map of hebrew month words to month indexes
   */
  @Override
  public void initMonths() {
    SparseArray<String> names = lexicon.getMonthNames();
    months = new HashMap<String,Integer>();
    // Calendar months run from 0 (JANUARY) to 11 (DECEMBER). Indexes with no name are skipped.
    for (int i=0; i <= Calendar.DECEMBER; i++) {
      if ( names.get(i) != null) {
        months.put(names.get(i), i);
      }
    }
    // This is resolved once, when initMonths runs, so the word keeps the month that was current at
    // build time. It also keeps months non-empty for buildMonthRegex.
    months.put("חודש" , Calendar.getInstance().get(Calendar.MONTH));
  }

  /**
   * Maps the hebrew noon and midnight words to hours.
   */
  @Override
  public void initNamedHours() {
    Map<TimeOfDay,String> timeWords = lexicon.getTimeWords();
    // Midnight is stored as 24, not 0, and passed to DateUtils2.setTime as is.
    namedHours = new HashMap<String,Integer>();
    namedHours.put(timeWords.get(TimeOfDay.NOON), 12);
    namedHours.put(timeWords.get(TimeOfDay.MIDNIGHT), 24);
  }

  /**
   * Produces a map of the hebrew day keywords to weekdays
   */
  @Override
  public void initWeekdays() {
    SparseArray<String> names = lexicon.getWeekdayNames();
    SparseArray<String> letters = lexicon.getOrdinalLetters();
    weekdays = new HashMap<String,Integer>();
    // Calendar weekdays run from 1 (SUNDAY) to 7 (SATURDAY). A day's name and its ordinal letter
    // map to the same value.
    for (int i=1; i <= Calendar.SATURDAY; i++) {
      weekdays.put(names.get(i), i);
      weekdays.put(letters.get(i), i);
    }
  }
  
  /**
   * Leaves the shortcut map empty.
   */
  @Override
  public void initOrdinalDays() {
    // An empty map rather than null, so lookups return null instead of throwing.
    ordinalDays = new HashMap<>();
  }
  
  /**
   * Builds a regex of the day words and the weekday names.
   */
  public String buildWeekdayRegex() {
    // Needs weekdays filled by initWeekdays and at least one day word; the substring drops the
    // trailing '|'. With day words a, b and key c the result is (?:יום\s)?(?:(a|b|c)(?:\s|$|\b)).
    String[] names = new String[lexicon.dayShortcuts.size()];
    lexicon.dayShortcuts.values().toArray(names);
    String tempRegex = "(?:יום\\s)?(?:(";
    for (int i=0; i < names.length; i++) {
      tempRegex += names[i] + "|";
    }
    tempRegex = tempRegex.substring(0, tempRegex.length() -1);
    names = new String[weekdays.size()];
    weekdays.keySet().toArray(names);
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
    String[] monthWords = months.keySet().toArray(new String[months.size()]);
    String tempRegex = "(\\d{1,2})\\s(?:ל|ב)(?:(";
    for (int i=0; i < monthWords.length; i++) {
      tempRegex += monthWords[i] + "|";
    }
    tempRegex = tempRegex.substring(0, tempRegex.length() -1);
    return tempRegex + ")\\b)";
  }

  /**
   * Builds a regex of the hebrew unit names.
   */
  public String buildUnitRegex() {
    // Needs initUnitFields to have filled unitFields; the substring drops the trailing '|'.
    // Group 1 captures the unit word, which callers then look up in unitFields.
    String[] units = this.unitFields.keySet().toArray(new String[this.unitFields.size()]);
    String tempRegex = "(?:\\b(";
    for (int i=0; i < units.length; i++) {
      tempRegex += units[i] + "|";
    }
    tempRegex = tempRegex.substring(0, tempRegex.length() -1);
    return tempRegex + ")\\b)";
  }

}

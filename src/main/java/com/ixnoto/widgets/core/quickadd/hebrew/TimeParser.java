package com.ixnoto.widgets.core.quickadd.hebrew;

import com.ixnoto.widgets.core.quickadd.base.DateUtils2;
import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Used to parse many types of time strings from hebrew text.
 */
public class TimeParser extends PatternParser {
  private Pattern timeRangePattern, singleTimePattern, namedTimePattern;
  /**
   * These are fields rather than locals, so apply() can seed them before a handler runs.
   */
  private boolean startPm, endPm;

  public TimeParser(QuickAddParser parser, StringBuffer quickAddText) {
    super(parser);
    buildPatterns();
    findMatch(quickAddText);
  }
  
    /**
     * Based on the word used and the hour, AM or PM is chosen
     */
  private boolean resolvePm(String partOfDay, int hour, boolean pm) {
    // Hours 0–4 and 12 take "לילה" as AM and either spelling of "צהריים" as PM. Hours 5–9 take
    // "בוקר" as AM and "ערב" as PM. Hours 10–11 take "לילה" as PM and "בוקר" as AM. Any other word
    // or hour keeps the incoming pm.
    if ((hour >= 0 && hour <= 4) || hour == 12) {
      if (partOfDay.equals("לילה")) {
        pm = false;
      } else if (partOfDay.equals("צהריים") || partOfDay.equals("צהרים")) {
        pm = true;
      }
    } else if (hour >= 5 && hour <= 9) {
      if (partOfDay.equals("בוקר")) {
        pm = false;
      } else if (partOfDay.equals("ערב")) {
        pm = true;
      }
    } else if (hour >= 10 && hour <= 11) {
      if (partOfDay.equals("לילה")) {
        pm = true;
      } else if (partOfDay.equals("בוקר")) {
        pm = false;
      }
    }
    return pm;
  }

  /**
   * No time was found: the end minute is cleared and the flag is set.
   */
  private void applyNoTime() {
    // Only the end minute changes; startCal is left as it was.
    parser.endCal.set(Calendar.MINUTE, 0);
    parser.allDay = true;
  }

  /**
   * The found pattern contains a named hebrew time, such as noon or midnight;
   * other words use the current time.
   */
  private void applyNamedTime() {
    // Named hours come from namedHours (12 or 24). Other time words fall back to the current hour
    // and minute.
    if (parser.namedHours.containsKey(groups[0])) {
      DateUtils2.setTime(parser.namedHours.get(groups[0]), 0, false, parser.startCal);
      // The end minute is 0 plus settings.duration and may exceed 59, e.g. a 90-minute duration
      // passes 90.
      DateUtils2.setTime(parser.namedHours.get(groups[0]), parser.settings.duration + 0,
            false, parser.endCal);
    } else {
      Calendar cal = Calendar.getInstance();
      DateUtils2.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
            false, parser.startCal);
      DateUtils2.setTime(cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE) + parser.settings.duration, false, parser.endCal);
    }
  }

  /**
   * The found pattern contains a single hebrew time with an optional part-of-day word.
   */
  private void applySingleTime() {
    // Without a part-of-day word, the defaults from settings decide AM/PM and the hour is kept.
    // With one, 12 becomes 0 after resolving, so "12" with a PM word reaches setTime as 0 with pm
    // true.
    if (groups[2] != null) {
      startPm = resolvePm(groups[2], Integer.parseInt(groups[0]), startPm);
      endPm = startPm;
      if (groups[0].equals("12")) {
        groups[0] = "0";
      }
    }
    DateUtils2.setTime(DateUtils2.parseIntOrZero(groups[0]), DateUtils2.parseIntOrZero(groups[1]), startPm,
          parser.startCal);
    // The end keeps the start hour and adds settings.duration to the minute, e.g. 10:45 with a
    // duration of 30 passes minute 75.
    DateUtils2.setTime(DateUtils2.parseIntOrZero(groups[0]),
          DateUtils2.parseIntOrZero(groups[1]) + parser.settings.duration, endPm, parser.endCal);
  }

  /**
   * The found pattern contains a range of hebrew times.
   */
  private void applyTimeRange() {
    // Groups 0–1 are the start hour and minute, and groups 2–3 the end hour and minute.
    DateUtils2.setTime(DateUtils2.parseIntOrZero(groups[0]), DateUtils2.parseIntOrZero(groups[1]), startPm,
          parser.startCal);
    DateUtils2.setTime(DateUtils2.parseIntOrZero(groups[2]), DateUtils2.parseIntOrZero(groups[3]), endPm, parser.endCal);
  }

  /**
   * Prepares the time patterns used to match the quick add text.
   */
  protected void buildPatterns() {
    timeRangePattern =
        Pattern.compile(HebrewPatterns.withRange(HebrewPatterns.timePattern(),
          false), Pattern.CASE_INSENSITIVE);
    singleTimePattern =
        Pattern.compile(HebrewPatterns.withTimeAndPartOfDay(HebrewPatterns.timePattern()),
          Pattern.CASE_INSENSITIVE);
    namedTimePattern =
        Pattern.compile(HebrewPatterns
          .withTimePrefix(((HebrewRecurrenceParser) parser).lexicon.timeWordPattern()),
                        Pattern.CASE_INSENSITIVE);
    patterns = new ArrayList<Pattern>();
    patterns.add(timeRangePattern);
    patterns.add(singleTimePattern);
    patterns.add(namedTimePattern);
  }
  
  public void apply() {
    // Reset on every call so flags from an earlier apply() do not carry over.
    parser.allDay = false;
    
    endPm = parser.settings.assumePm;
    startPm = parser.settings.assumePm;
    
    if (groups != null) {
      if (matchedPattern.equals(timeRangePattern)) {
        applyTimeRange();
      } else if (matchedPattern.equals(singleTimePattern)) {
        applySingleTime();
      } else if (matchedPattern.equals(namedTimePattern)) {
        applyNamedTime();
      }
      // An end earlier than the start crosses midnight, e.g. 23:00 to 01:00 ends the next day.
      if (parser.endCal.before(parser.startCal)) {
        parser.endCal.add(Calendar.DATE, 1);  // may need to end on different day
      }
      // This runs after the end fix so both move together and the duration is kept. A start
      // already in the past moves to the next day.
      if (DateUtils2.isBeforeNow(parser.startCal)) {
        parser.startCal.add(Calendar.DATE, 1);
        parser.endCal.add(Calendar.DATE, 1);
      }   
    } else {
      applyNoTime();
    }
  }
}

/*
 * Extends the event holder with the timing of one occurrence: begin and end as millis, Julian days
 * and minutes of day, plus a repeat interval and a generated recurrence rule. setBeginFromCalendar
 * and setEndFromCalendar derive days and millis from a Calendar and read isAllDay, so setAllDay
 * must come first. compareEvents gives the sort order, and the shallow clone is what
 * TouchDownProvider uses to turn one multi-day event into one instance per day.
 * buildRecurrenceRule stores its rule through setOrganizer, which is where getRecurrenceRule reads
 * it.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.text.format.Time;

import com.ixnoto.widgets.core.base.common.DateTimeUtils;
import com.ixnoto.widgets.core.quickadd.Frequency;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarEventInstance extends CalendarEntry implements Cloneable, Comparable {
  
  /**
   * For all-day events set through setBeginFromCalendar this is UTC midnight of the begin day, not
   * local time.
   */
  private long beginMillis;
  
  /**
   * For all-day events this is UTC midnight of the day after the last day, so the bound is
   * exclusive.
   */
  private long endMillis;
  
  private int endJulianDay;
  
  private int beginJulianDay;
  
  /**
   * Minute of the day, from 0 up to 1440, where TouchDownProvider uses 1440 for an end that falls
   * at midnight.
   */
  private int beginMinute;
  
  private int endMinute;
  
  private int interval;
  
  /**
   * A java.util.Calendar field constant such as Calendar.HOUR.
   */
  private int intervalUnit;
  
  private String recurrenceDescription = "";

  private int availability;

  private String recurrenceException;

  private long originalInstanceTime;

  private long instanceId;

  private long lastDate;

  /**
   * Formats a moment as year, month and day, a literal T, then hour, minute and second and a
   * literal Z, the form an RRULE UNTIL value takes.
   */
  private static SimpleDateFormat untilFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

  static {
    // Setting the zone once here makes every formatted value UTC, which matches the trailing Z.
    untilFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone makes a shallow copy: primitives are copied, while the account and strings are
    // shared with the original.
    return super.clone();
  }

  /**
   * Orders by begin day, then by begin moment. On equal begins the longer event comes first, by
   * later end day and then by later end moment, and all-day events come before timed ones.
   * Example: two events begin at the same moment, A ending the next day and B the same day, so A
   * has the larger endJulianDay and A.compareEvents(B) returns -1.
   */
  public int compareEvents(CalendarEventInstance other) {
    int result = 0;
    
    if (beginJulianDay < other.beginJulianDay)
      result = -1;
    else if (beginJulianDay > other.beginJulianDay)
      result = 1;
    else {
      final long originalBegin = beginMillis;
      // All-day begins are held at UTC midnight, so they go through DateTimeUtils.toLocalMillis
      // with "UTC" before being compared with the other side.
      final long beginMillis = isAllDay() ? DateTimeUtils.toLocalMillis(originalBegin, "UTC") : originalBegin;
      final long otherOriginalBegin = other.beginMillis;
      final long otherBeginMillis = other.isAllDay() ? DateTimeUtils.toLocalMillis(otherOriginalBegin, "UTC") : otherOriginalBegin;
      
      if (beginMillis < otherBeginMillis)
        result = -1;
      else if (beginMillis > otherBeginMillis)
        result = 1;
      else if (endJulianDay < other.endJulianDay)
        result = 1;
      else if (endJulianDay > other.endJulianDay)
        result = -1;
      else {
        final long originalEnd = endMillis;
        final long endMillis = isAllDay() ? DateTimeUtils.toLocalMillis(originalEnd, "UTC") : originalEnd;
        final long otherOriginalEnd = other.endMillis;
        final long otherEndMillis = other.isAllDay() ? DateTimeUtils.toLocalMillis(otherOriginalEnd, "UTC") : otherOriginalEnd;
        
        if (endMillis < otherEndMillis)
          result = 1;
        else if (endMillis > otherEndMillis)
          result = -1;
        else if (isAllDay() && !other.isAllDay())
          result = -1;
        else if (!isAllDay() && other.isAllDay())
          result = 1;
      }
    }
    
    return result;
  }

  @Override
  public int compareTo(Object o) {
    // The cast throws ClassCastException for any argument that is not a CalendarEventInstance.
    return compareEvents((CalendarEventInstance) o);
  }

  public String getRecurrenceDescription() {
    return recurrenceDescription;
  }
  
  /**
   * The unit set here, a Calendar field, is what getIntervalMinutes maps to minutes.
   */
  public void setRepeat(int interval, int intervalUnit) {
    this.interval = interval;
    this.intervalUnit = intervalUnit;
  }

  /**
   * UNTIL is added only when both until and count are positive. INTERVAL is added only when
   * interval is above 1, and then frequency must be non-null or reading frequency.unit throws
   * NullPointerException.
   */
  public void buildRecurrenceRule(Frequency frequency, long until, int interval, int count, String countUnits) {
    String rrule = "";
    String description = "";
    if (frequency != null) {
      // Frequency's toString goes into the rule verbatim, and its lowercased form starts the
      // description.
      rrule = "FREQ=" + frequency + ";";
      description = frequency.toString().toLowerCase();
    }

    if (until > 0 && count > 0) {
      // The Calendar only wraps until, and untilFormat renders that moment in UTC.
      Calendar untilCalendar = Calendar.getInstance();
      untilCalendar.setTimeInMillis(until);
      rrule += "UNTIL=" + untilFormat.format(untilCalendar.getTime()) + ";";
      // count and countUnits affect only the text, and the rule itself gets UNTIL, not COUNT.
      description += " for " + count + " " + countUnits;
    }
    if (interval > 1) {
      rrule += "INTERVAL=" + interval + ";";
      // Example: interval 2 with no until gives the rule "FREQ=<frequency>;INTERVAL=2;" and the
      // text "<frequency lowercased> every 2 <unit>.".
      description += " every " + interval + " " + frequency.unit + ".";
    }
    // Replaces any organizer value. A null frequency, no until and an interval of at most 1 leave
    // the rule as "".
    setOrganizer(rrule);
    this.recurrenceDescription = description;
  }
  

  public void setBeginFromCalendar(Calendar c) {
    if (isAllDay()) {
      // All-day path: takes the Julian day of the Calendar's moment in its own zone, then stores
      // UTC midnight of that day and forces the zone to "UTC".
      beginJulianDay = DateTimeUtils.getJulianDay(c.getTimeInMillis(), c.getTimeZone().getID());
      this.beginMillis = new Time("UTC").setJulianDay(beginJulianDay);
      setTimeZone("UTC");
      // The recurrence field gets the same zone id as timeZone on both paths.
      setRecurrence("UTC");
    } else {
      beginMillis = c.getTimeInMillis();
      String timeZone = c.getTimeZone().getID();
      setTimeZone(timeZone);
      setRecurrence(timeZone);
      beginJulianDay = DateTimeUtils.getJulianDay(beginMillis, timeZone);
    }
  }

  public void setEndFromCalendar(Calendar c) {
    if (isAllDay()) {
      endJulianDay = DateTimeUtils.getJulianDay(c.getTimeInMillis(), c.getTimeZone().getID());
      // The + 1 makes the end the midnight after the last day, so a one-day event on day D keeps
      // endJulianDay D and ends at UTC midnight of D + 1.
      endMillis = new Time("UTC").setJulianDay(endJulianDay + 1);
      setTimeZone("UTC");
      setRecurrence("UTC");
    } else {
      endMillis = c.getTimeInMillis();
      String timeZone = c.getTimeZone().getID();
      setTimeZone(timeZone);
      setRecurrence(timeZone);
      endJulianDay = DateTimeUtils.getJulianDay(endMillis, timeZone);
    }
  }

  /**
   * Codes not listed count as 1 minute per interval. Example: DAY_OF_YEAR with interval 2 gives
   * 2880, and interval 0 always gives 0.
   */
  public int getIntervalMinutes() {
    int minutes = 1;
    if (intervalUnit == Calendar.MINUTE)
      minutes = 1;
    else if (intervalUnit == Calendar.HOUR)
      minutes = 60;
    else if (intervalUnit == Calendar.DAY_OF_YEAR)
      minutes = 1440;
    else if (intervalUnit == Calendar.WEEK_OF_YEAR)
      minutes = 10080;
    else if (intervalUnit == Calendar.MONTH)
      minutes = 43200;
    else if (intervalUnit == Calendar.YEAR)
      minutes = 525600;
    // Plain int arithmetic: with YEAR units the product passes Integer.MAX_VALUE and wraps once
    // interval reaches 4086, since 525600 × 4086 exceeds 2147483647.
    return minutes * interval;
  }

  public void setEndJulianDay(int endJulianDay) {
    this.endJulianDay = endJulianDay;
  }

  public void setBeginJulianDay(int beginJulianDay) {
    this.beginJulianDay = beginJulianDay;
  }

  public void setBeginMillis(long beginMillis) {
    this.beginMillis = beginMillis;
  }

  public void setBeginMinute(int beginMinute) {
    this.beginMinute = beginMinute;
  }

  public void setEndMillis(long endMillis) {
    this.endMillis = endMillis;
  }

  public void setEndMinute(int endMinute) {
    this.endMinute = endMinute;
  }

  public long getBeginMillis() {
    return beginMillis;
  }

  public long getEndMillis() {
    return endMillis;
  }

  public int getEndJulianDay() {
    return endJulianDay;
  }

  public int getBeginJulianDay() {
    return beginJulianDay;
  }

  public int getBeginMinute() {
    return beginMinute;
  }

  public int getEndMinute() {
    return endMinute;
  }

  /*
   * The names the queries and the birthday events use for the instance's bounds.
   */
  public void setInstanceBegin(long begin) {
    setBeginMillis(begin);
  }

  public void setBegin(long begin) {
    setBeginMillis(begin);
  }

  public long getBegin() {
    return getBeginMillis();
  }

  public void setInstanceEnd(long end) {
    setEndMillis(end);
  }

  public void setEnd(long end) {
    setEndMillis(end);
  }

  /**
   * The event start is stored in modifiedTime, so getModifiedTime returns it.
   */
  public void setStartTime(long dtstart) {
    setModifiedTime(dtstart);
  }

  /**
   * The event end is stored in syncTime, so getSyncTime returns it.
   */
  public void setEndTime(long dtend) {
    setSyncTime(dtend);
  }

  public void setStartDay(int day) {
    setBeginJulianDay(day);
  }

  public int getStartDay() {
    return getBeginJulianDay();
  }

  public void setEndDay(int day) {
    setEndJulianDay(day);
  }

  public int getEndDay() {
    return getEndJulianDay();
  }

  public void setStartMinute(int minute) {
    setBeginMinute(minute);
  }

  public int getStartMinute() {
    return getBeginMinute();
  }

  public void setAvailability(int availability) {
    this.availability = availability;
  }

  public void setRecurrenceException(String recurrenceException) {
    this.recurrenceException = recurrenceException;
  }

  public void setOriginalInstanceTime(long originalInstanceTime) {
    this.originalInstanceTime = originalInstanceTime;
  }

  public void setInstanceId(long instanceId) {
    this.instanceId = instanceId;
  }

  public void setLastDate(long lastDate) {
    this.lastDate = lastDate;
  }
}

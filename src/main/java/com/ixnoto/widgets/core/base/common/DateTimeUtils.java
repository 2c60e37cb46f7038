package com.ixnoto.widgets.core.base.common;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.ixnoto.widgets.core.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * A library of Date/Time functions and helpers.
 */
public final class DateTimeUtils {

    /**
     * Shared by every caller. The Formatter writes into builder, so each use clears builder first
     * and holds its lock while formatting.
     */
    private static Formatter formatter;
    private static StringBuilder builder;
    static {
        builder = new StringBuilder(50);
        // The Formatter keeps the default locale taken when the class loads.
        formatter = new Formatter(builder, Locale.getDefault());
    }

    /**
     * Gets Java time in milliseconds since 1.1.1970 and translates it into Julian Day, given the time zone
     *
     * @param time someTime in milliseconds
     * @param timeZone name of the required time zone like "GMT"
     * @return julian day
     */
    public static int getJulianDay(long time, String timeZone) {
        Time t = new Time(timeZone);
        t.set(time);
        // set() fills in gmtoff for this instant in the given zone, so the Julian day uses that
        // zone's offset at that moment, daylight saving included.
        return Time.getJulianDay(time, t.gmtoff);
    }

    /**
     * Converts time to human-readable form: 2d 5h
     * @param time time in millisec since 1970
     * @param absolute true to compare against the current time in UTC
     * @return Human-readable string with formatted time difference.
     */
    public static String formatElapsed(long time, boolean absolute) {
        String result = "";

        Time now;
        if (absolute) {
            now = new Time(Time.TIMEZONE_UTC);
        } else {
            now = new Time();
        }
        now.setToNow();
        // toMillis(true) makes Time ignore its isDst flag and work it out.
        long milli = now.toMillis(true);
        // Positive only when time lies ahead. A past time makes every part zero or negative, so no
        // branch below matches and the result is empty.
        long milliDiff = time - milli;

        // These are fixed lengths. A year is 365 days, and a month is one twelfth of that,
        // 2628000000 ms or about 30.4 days.
        long yearMillis = 31536000000L;
        long monthMillis = 2628000000L;
        long weekMillis = DateUtils.WEEK_IN_MILLIS;
        long dayMillis = DateUtils.DAY_IN_MILLIS;
        long hourMillis = DateUtils.HOUR_IN_MILLIS;
        long minuteMillis = DateUtils.MINUTE_IN_MILLIS;

        // Each unit takes what the larger ones left over. For example, 3 days 5 hours 30 minutes
        // ahead gives "3d5h".
        long years = milliDiff / yearMillis;
        milliDiff = milliDiff % yearMillis;
        long months = milliDiff / monthMillis;
        milliDiff = milliDiff % monthMillis;
        long weeks = milliDiff / weekMillis;
        milliDiff = milliDiff % weekMillis;
        long days = milliDiff / dayMillis;
        milliDiff = milliDiff % dayMillis;
        long hours = milliDiff / hourMillis;
        milliDiff = milliDiff % hourMillis;
        long minutes = milliDiff / minuteMillis;
        milliDiff = milliDiff % minuteMillis;

        // Only the largest nonzero unit and the one right after it are shown. A zero in between
        // hides the rest, so 1 year, 0 months and 2 weeks gives "1y".
        if (years > 0) {
            result = result + years + "y";
            if (months > 0) {
                result = result + months + "mo";
            }
        } else if (months > 0) {
            result = result + months + "mo";
            if (weeks > 0) {
                result = result + weeks + "w";
            }
        } else if (weeks > 0) {
            result = result + weeks + "w";
            if (days > 0) {
                result = result + days + "d";
            }
        } else if (days > 0) {
            result = result + days + "d";
            if (hours > 0) {
                result = result + hours + "h";
            }
        } else if (hours > 0) {
            result = result + hours + "h";
        } else if (minutes > 0) {
            // At least a minute but under an hour shows "< 1h". Under a minute gives the empty
            // string.
            result = "< 1h";
        }

        return result;

    }

    /**
     * Converts original Julian Day +local time zone to "Today" if it's actual today or to formatted date string
     * @param context
     * @param julianDay
     * @return Today or a date string with weekday and year
     */
    public static String formatDay(Context context, int julianDay) {
        String result;

        Time now = new Time();
        now.setToNow();
        long milliAsItIs = now.toMillis(true);
        // Today is taken in the device's default zone before comparing with julianDay.
        int todayJulian = Time.getJulianDay(milliAsItIs, now.gmtoff);

        if (todayJulian == julianDay) {
            result = context.getString(R.string.today);
        } else {
            // Reuses now, moving it to the requested day in the default zone.
            now.setJulianDay(julianDay);
            long correctedMilliseconds = now.toMillis(true);
            // Locking builder keeps two threads from mixing their output in the shared buffer.
            synchronized (builder) {
                builder.setLength(0);
                result = DateUtils.formatDateRange(context, formatter, correctedMilliseconds,
                        correctedMilliseconds,
                        DateUtils.FORMAT_SHOW_WEEKDAY |
                        DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_SHOW_DATE).toString();
            }
        }

        return result;
    }

    /**
     * Formats time in millis as date and time with abbreviated month, in the local time zone
     * @param context
     * @param time
     * @return
     */
    public static String formatDateTime(Context context, long time) {
        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, time, flags);
    }

    /**
     * Formats time in millis as date and time with abbreviated month, in UTC
     * @param context
     * @param time
     * @return
     */
    public static String formatDateTimeShort(Context context, long time) {
        // FORMAT_UTC shows the UTC wall-clock time of the instant, not the local one.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, time, flags);
    }

    /**
     * Formats the range of the event already localized enough
     * @param context
     * @param start event start time in milliseconds +local timezone
     * @param end event end time in milliseconds +local timezone
     * @param abbrev true if date and weekday are to be shown
     * @return
     */
    public static String formatDateRange(Context context, String timezone,
            boolean allDay,
            long start, long end,
            boolean abbrev) {
        int flags = 0;
        if (allDay) {
            // All-day ranges are read as UTC dates, and no time of day is shown.
            flags |= DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE;
        } else {
            // For a non-abbreviated range within one local day, the time alone is enough. A range
            // crossing local midnight also gets the date.
            if (abbrev || !isSameDay(start, end)) {
                flags |= DateUtils.FORMAT_SHOW_TIME  | DateUtils.FORMAT_SHOW_DATE;
            } else {
                flags |= DateUtils.FORMAT_SHOW_TIME ;
            }
            // 24-hour format
            if (DateFormat.is24HourFormat(context)) {
                flags |= DateUtils.FORMAT_24HOUR;
            }
        }
        if (abbrev) {
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
        }

        synchronized (builder) {
            builder.setLength(0);
            return DateUtils.formatDateRange(context, formatter, start, end, flags).toString();
        }
    }

    /**
     * Given current system time, returns the formatted current date
     * @param context
     * @param allday true to abbreviate all parts of the date
     * @return
     */
    public static String formatCurrentRange(Context context, boolean allday) {
        Time now = new Time();
        now.setToNow();
        long milliAsItIs = now.toMillis(true);
        synchronized (builder) {
            builder.setLength(0);
            int flags = allday ? DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE : DateUtils.FORMAT_SHOW_DATE;
            return DateUtils.formatDateRange(context, formatter, milliAsItIs,
                    milliAsItIs, flags).toString();
        }
    }

    /**
     * Compares 2 Times set in milliseconds since 1970 and returns true, if they belong to the same date of the same month & year
     * @param time1 UTC time in milliseconds
     * @param time2 UTC time in milliseconds
     * @return true if both times are withing the same calendar day
     */
    private static boolean isSameDay(long time1, long time2) {
        // Both instants are read in the default zone, so this means the same local calendar day.
        Time t1 = new Time();
        t1.set(time1);
        int year1 = t1.year;
        int month1 = t1.month;
        int day1 = t1.monthDay;
        t1.set(time2);
        int year2 = t1.year;
        int month2 = t1.month;
        int day2 = t1.monthDay;
        return year1 == year2 && month1 == month2 && day1 == day2;
    }

    /**
     * Given time in milliseconds, and corresponding timeZone, calculates it in Local Time Zone.
     * @param time
     * @param origTimeZone
     * @return
     */
    public static long toLocalMillis(long time, String origTimeZone) {
        Time originalTime = new Time(origTimeZone);
        originalTime.set(time);
        originalTime.normalize(true);

        Time localTime = new Time();
        // Copies the wall-clock fields. 12:00 in origTimeZone becomes 12:00 local, so the instant
        // shifts by the difference between the two offsets.
        localTime.set(originalTime.second, originalTime.minute, originalTime.hour, originalTime.monthDay, originalTime.month, originalTime.year);
        // normalize(true) works out daylight saving for the local zone and returns the new millis.
        return localTime.normalize(true);
    }

    /**
     * Given time in milliseconds, and corresponding timeZone, calculates it in UTC Time Zone.
     * A null timeZone means the local time zone.
     * @param time
     * @param origTimeZone
     * @return
     */
    public static long toUtcMillis(long time, String origTimeZone) {
        Time originalTime;
        // A null zone reads the time in the device's default zone.
        if (origTimeZone == null) {
            originalTime = new Time();
        } else {
            originalTime = new Time(origTimeZone);
        }
        originalTime.set(time);
        originalTime.normalize(true);

        Time utcTime = new Time(Time.TIMEZONE_UTC);
        // The same wall-clock fields are reread as UTC, so 09:00 local becomes 09:00 UTC.
        utcTime.set(originalTime.second, originalTime.minute, originalTime.hour, originalTime.monthDay, originalTime.month, originalTime.year);
        return utcTime.normalize(true);
    }

    public static String formatRelative(Context context, long when) {
        // Relative spans go down to seconds. Times more than a day away are shown as a date with
        // time, all fields abbreviated.
        return (String) android.text.format.DateUtils.getRelativeDateTimeString(context,
                when, android.text.format.DateUtils.SECOND_IN_MILLIS,
                android.text.format.DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
    }
}

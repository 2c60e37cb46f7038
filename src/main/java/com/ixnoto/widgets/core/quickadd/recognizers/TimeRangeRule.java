/*
 * Finds a time or time range in the quick-add text and writes it into the shared parser's startCal
 * and endCal, or marks the entry all-day when nothing matched. Six patterns cover from-to ranges
 * in normal and compact form, "at" times in plain, am/pm and compact form, and named times, and
 * apply dispatches on the one that matched. Single times get an end settings.duration minutes
 * after the start. A range whose end falls before its start is moved to the next day.
 */
package com.ixnoto.widgets.core.quickadd.recognizers;

import com.ixnoto.widgets.core.quickadd.base.DateUtils2;
import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

public class TimeRangeRule extends PatternParser {

    private Pattern timeRangePattern;
    private Pattern compactRangePattern;
    private Pattern atTimePattern;
    private Pattern atAmPmTimePattern;
    private Pattern atCompactTimePattern;
    private Pattern namedTimePattern;

    /**
     * The dual, plain and am/pm helpers set both of these before calling DateUtils2.setTime, so
     * those paths carry nothing over from an earlier match.
     */
    private boolean startPm;
    private boolean endPm;

    public TimeRangeRule(QuickAddParser parser, StringBuffer s) {
        super(parser);
        initPatterns();
        findMatch(s);
    }

    private void applyTimeValue(String text, String amPm, Calendar cal, boolean defPm) {

        int hour = 0;
        int min = 0;

        // compact times: "hhmm" or "hmm"
        if (text.length() == 4) {
            hour = Integer.parseInt(text.substring(0, 2));
            min = Integer.parseInt(text.substring(2, 4));
        }
        else {
            hour = Integer.parseInt(text.substring(0, 1));
            min = Integer.parseInt(text.substring(1, 3));
        }

        // pm is chosen when amPm equals "pm" in any case. amPm must not be null, since toLowerCase
        // is called on it.
        DateUtils2.setTime(hour, min, amPm.toLowerCase().equals("pm"), cal);

    }

    private void applyCompactRange() {
        // Groups 0 and 1 hold the start digits and marker, and groups 2 and 3 hold the end's.
        applyTimeValue(groups[0], groups[1], parser.startCal, startPm);
        applyTimeValue(groups[2], groups[3], parser.endCal, endPm);
    }

    /**
     * Both calendars get the same time, and the end is then moved durationMinutes later.
     */
    private void applyCompactTime() {
        applyTimeValue(groups[0], groups[1], parser.startCal, startPm);
        applyTimeValue(groups[0], groups[1], parser.endCal, endPm);
        parser.endCal.add(Calendar.MINUTE, parser.settings.duration);
    }

    @SuppressWarnings("static-access")
    private void applyNoTime() {
        // This only runs when no pattern matched. It is the one path that leaves allDay true.
        parser.endCal.set(Calendar.MINUTE, 0);
        parser.allDay = true;
    }

    private void applyNamedTime() {
        // A word found in namedHours sets its hour with minute 0 and puts the end at minute
        // settings.duration. Any other matched word takes the current clock time for the start.
        if (parser.namedHours.containsKey(groups[0])) {
            DateUtils2.setTime((parser.namedHours.get(groups[0])), 0, false, parser.startCal);
            DateUtils2.setTime((parser.namedHours.get(groups[0])), 0 + parser.settings.duration, false,
                    parser.endCal);
        }
        else {
            Calendar now = Calendar.getInstance();

            DateUtils2.setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false, parser.startCal);
            DateUtils2.setTime(now.get(Calendar.HOUR_OF_DAY), (now.get(Calendar.MINUTE) + parser.settings.duration), false, parser.endCal);
        }

    }

    private void applyAmPmTime() {

        startPm = groups[2].toLowerCase().equals("pm");
        endPm = startPm;

        DateUtils2.setTime(DateUtils2.parseIntOrZero(groups[0]), DateUtils2.parseIntOrZero(groups[1]), startPm,
                parser.startCal);

        // The end keeps the start hour and adds the duration to the minute, so "at 3:15 pm" with a
        // duration of 30 passes 3 and 45. A missing minute group parses as 0.
        DateUtils2.setTime(DateUtils2.parseIntOrZero(groups[0]), DateUtils2.parseIntOrZero(groups[1])
                + parser.settings.duration, endPm, parser.endCal);

    }

    private void applyPlainTime() {

        if (groups[2] != null) {
            startPm = groups[2].toLowerCase().equals("pm");
        }
        else {
            // Without a marker the time takes the settings.assumePm default.
            startPm = parser.settings.assumePm;
        }

        endPm = startPm;

        DateUtils2.setTime(DateUtils2.parseIntOrZero(groups[0]), DateUtils2.parseIntOrZero(groups[1]), startPm,
                parser.startCal);

        DateUtils2.setTime(DateUtils2.parseIntOrZero(groups[0]), DateUtils2.parseIntOrZero(groups[1])
                + parser.settings.duration, endPm, parser.endCal);

    }

    private void applyDualTime() {

        // An end marker applies to both times, and a start marker then overrides it for the start
        // alone. "from 1 to 3pm" makes both pm, while "from 10am to 2pm" keeps the start am.
        if (groups[5] != null) {
            startPm = groups[5].toLowerCase().equals("pm");
            endPm = groups[5].toLowerCase().equals("pm");
        }
        else {
            endPm = parser.settings.assumePm;
            startPm = parser.settings.assumePm;
        }

        if (groups[2] != null) {
            startPm = groups[2].toLowerCase().equals("pm");
        }

        DateUtils2.setTime(DateUtils2.parseIntOrZero(groups[0]), DateUtils2.parseIntOrZero(groups[1]), startPm,
                parser.startCal);

        DateUtils2.setTime(DateUtils2.parseIntOrZero(groups[3]), DateUtils2.parseIntOrZero(groups[4]), endPm,
                parser.endCal);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initPatterns() {

        timeRangePattern = Pattern.compile(
                Vocabulary.wrapFromTo(Vocabulary.timePattern()), Pattern.CASE_INSENSITIVE);
        
        compactRangePattern = Pattern.compile(
                Vocabulary.wrapFromTo(Vocabulary.compactTimePattern()), Pattern.CASE_INSENSITIVE);
        
        atTimePattern = Pattern.compile(Vocabulary.wrapAt(Vocabulary.timePattern()),
                Pattern.CASE_INSENSITIVE);

        atAmPmTimePattern = Pattern.compile(Vocabulary.wrapAt(Vocabulary.amPmTimePattern()),
                Pattern.CASE_INSENSITIVE);
        
        atCompactTimePattern = Pattern.compile(
                Vocabulary.wrapAt(Vocabulary.compactTimePattern()), Pattern.CASE_INSENSITIVE);
        
        namedTimePattern = Pattern.compile(((RecurrencePatterns) parser).tokens.nowWordsPattern(),
                Pattern.CASE_INSENSITIVE);

        patterns = new ArrayList<Pattern>();
        patterns.add(timeRangePattern);
        patterns.add(compactRangePattern);
        patterns.add(atCompactTimePattern);
        patterns.add(atTimePattern);
        patterns.add(atAmPmTimePattern);
        patterns.add(namedTimePattern);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply() {

        parser.allDay = false;

        if (groups != null) {
            if (matchedPattern.equals(timeRangePattern)) {
                applyDualTime();
            }
            else if (matchedPattern.equals(compactRangePattern)) {
                applyCompactRange();
            }
            else if (matchedPattern.equals(atTimePattern)) {
                applyPlainTime();
            }
            else if (matchedPattern.equals(atAmPmTimePattern)) {
                applyAmPmTime();
            }
            else if (matchedPattern.equals(namedTimePattern)) {
                applyNamedTime();
            }
            else if (matchedPattern.equals(atCompactTimePattern)) {
                applyCompactTime();
            }
            
            // This runs after any matched branch. A range from 11pm to 1am ends before it starts
            // on the same day, so the end moves to the next day.
            if (parser.endCal.before(parser.startCal)) {
                parser.endCal.add(Calendar.DAY_OF_MONTH, 1);
            }

        }
        else {
            applyNoTime();
        }

    }

}

/*
 * Builds its lookup tables from the Vocabulary words at construction, then turns them into regex
 * fragments that the recognizer rules compile. preprocess builds six rules on the same buffer,
 * each matching as it is constructed, and then applies them in a fixed order so their writes to
 * the shared fields land in sequence. The rules cast their parser to this class to reach tokens
 * and the regex builders, so they work only with it. The buffer passed in is returned as the same
 * object.
 */
package com.ixnoto.widgets.core.quickadd.recognizers;

import android.util.SparseArray;

import com.ixnoto.widgets.core.quickadd.Frequency;
import com.ixnoto.widgets.core.quickadd.base.DescriptionParser;
import com.ixnoto.widgets.core.quickadd.base.Ordinal;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;
import com.ixnoto.widgets.core.quickadd.base.TimeOfDay;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills the shared lookup tables (unitFields, frequencyWords, months, namedHours, weekdays,
 * ordinalDays) from the Vocabulary words and turns those tables into the regexes the rules compile.
 */
public class RecurrencePatterns extends QuickAddParser {

    /**
     * The field initializer runs before the constructor body, so the table setup started from the
     * constructor can already read tokens.
     */
    Vocabulary tokens = new Vocabulary();

    public RecurrencePatterns() {
        initTables();
    }

    /**
     * Builds the list of unit regular expressions
     */
    public String buildUnitRegex(boolean plurals) {
        // Keys come in HashMap iteration order, which is unspecified. For example, with keys
        // "minute" and "week" and plurals on, the result is (?:\b(minute|week)(?:s?)\b), and group
        // 1 holds the key.
        String[] keys = new String[unitFields.size()];
        unitFields.keySet().toArray(keys);

        String regex = "(?:\\b(";

        for (int i = 0; i < keys.length; i++) {
            regex += keys[i] + "|";
        }

        // Dropping the last character removes the trailing "|", so the table must hold at least
        // one key; otherwise the cut removes the opening parenthesis.
        regex = regex.substring(0, regex.length() - 1);
        regex += ")";

        if (plurals) {
            // The optional "s" sits outside group 1, so a plural such as "weeks" still captures
            // the singular key that unitFields is looked up by.
            regex += "(?:s?)";
        }

        regex += "\\b)";

        return regex;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer preprocess(StringBuffer s) {

        // Every rule is constructed, and so runs its match on s, before any of them applies a
        // result.
        DateRangeParser dateRangeParser = new DateRangeParser(this, s);
        IntervalParser intervalParser = new IntervalParser(this, s);
        FrequencyRule frequencyRule = new FrequencyRule(this, s);
        OffsetParser offsetParser = new OffsetParser(this, s);
        OrdinalRule ordinalRule = new OrdinalRule(this, s);
        TimeRangeRule timeRangeRule = new TimeRangeRule(this, s);

        // The apply order decides which rule writes the shared parser fields last. TimeRangeRule
        // also clears allDay before its own result.
        dateRangeParser.parse();
        timeRangeRule.apply();
        intervalParser.parse();
        frequencyRule.apply();
        offsetParser.parse();
        ordinalRule.apply();

        return s;
    }

    @Override
    public void initUnitFields() {

        SparseArray<String> unitsShort = tokens.getUnitsShort();
        HashMap<Integer, String> unitsSingular = tokens.getUnitsSingular();

        // Short and singular spellings map to the same Calendar field, so either form captured by
        // buildUnitRegex resolves to a field. No entry maps to Calendar.SECOND.
        unitFields = new HashMap<String, Integer>();

        unitFields.put(unitsShort.get(Calendar.MINUTE), Calendar.MINUTE);
        unitFields.put(unitsSingular.get(Calendar.MINUTE), Calendar.MINUTE);
        unitFields.put(unitsSingular.get(Calendar.HOUR), Calendar.HOUR);

        unitFields.put(unitsSingular.get(Calendar.DAY_OF_YEAR), Calendar.DAY_OF_YEAR);
        unitFields.put(unitsSingular.get(Calendar.WEEK_OF_YEAR), Calendar.WEEK_OF_YEAR);
        unitFields.put(unitsShort.get(Calendar.WEEK_OF_YEAR), Calendar.WEEK_OF_YEAR);

        unitFields.put(unitsSingular.get(Calendar.MONTH), Calendar.MONTH);
        unitFields.put(unitsShort.get(Calendar.MONTH), Calendar.MONTH);

        unitFields.put(unitsSingular.get(Calendar.YEAR), Calendar.YEAR);
        unitFields.put(unitsShort.get(Calendar.YEAR), Calendar.YEAR);

    }

    /**
     * @see com.ixnoto.widgets.core.quickadd.base.QuickAddParser#createDescriptionParser(java.lang.StringBuffer)
     */
    @Override
    protected DescriptionParser createDescriptionParser(StringBuffer s) {
        // Supplies WordParser, built on the same buffer, as this parser's description parser.
        return new WordParser(this, s);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initFrequencyWords() {
        HashMap<Integer, String> unitsSingular = tokens.getUnitsSingular();
        SparseArray<String> unitsShort = tokens.getUnitsShort();
        Map<String, String> repeatWords = tokens.getRepeatWords();

        // Keys are the singular and short unit words plus the repeat words. repeatWords is keyed
        // by the base Frequency constants, while the stored values are the quickadd Frequency
        // type. The unit words match those in unitFields, which lets FrequencyRule resolve a
        // captured interval unit here.
        frequencyWords = new HashMap<String, Frequency>();

        frequencyWords.put(unitsSingular.get(Calendar.SECOND), Frequency.SECONDLY);

        frequencyWords.put(unitsSingular.get(Calendar.MINUTE), Frequency.MINUTELY);
        frequencyWords.put(unitsShort.get(Calendar.MINUTE), Frequency.MINUTELY);

        frequencyWords.put(unitsSingular.get(Calendar.HOUR), Frequency.HOURLY);
        frequencyWords.put(repeatWords.get(com.ixnoto.widgets.core.quickadd.base.Frequency.HOURLY), Frequency.HOURLY);

        frequencyWords.put(unitsSingular.get(Calendar.DAY_OF_YEAR), Frequency.DAILY);
        frequencyWords.put(repeatWords.get(com.ixnoto.widgets.core.quickadd.base.Frequency.DAILY1), Frequency.DAILY);
        frequencyWords.put(repeatWords.get(com.ixnoto.widgets.core.quickadd.base.Frequency.DAILY2), Frequency.DAILY);

        frequencyWords.put(unitsSingular.get(Calendar.WEEK_OF_YEAR), Frequency.WEEKLY);
        frequencyWords.put(unitsShort.get(Calendar.WEEK_OF_YEAR), Frequency.WEEKLY);
        frequencyWords.put(repeatWords.get(com.ixnoto.widgets.core.quickadd.base.Frequency.WEEKLY), Frequency.WEEKLY);

        frequencyWords.put(unitsSingular.get(Calendar.MONTH), Frequency.MONTHLY);
        frequencyWords.put(unitsShort.get(Calendar.MONTH), Frequency.MONTHLY);
        frequencyWords.put(repeatWords.get(com.ixnoto.widgets.core.quickadd.base.Frequency.MONTHLY), Frequency.MONTHLY);

        frequencyWords.put(unitsSingular.get(Calendar.YEAR), Frequency.YEARLY);
        frequencyWords.put(unitsShort.get(Calendar.YEAR), Frequency.YEARLY);
        frequencyWords.put(repeatWords.get(com.ixnoto.widgets.core.quickadd.base.Frequency.YEARLY), Frequency.YEARLY);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initMonths() {
        SparseArray<String> monthsLong = tokens.getMonthsLong();
        SparseArray<String> monthsShort = tokens.getMonthsShort();

        // Indices 0 to 11 follow Calendar's zero-based months, where JANUARY is 0. A month with no
        // long or short word is skipped, not stored under a null key.
        months = new HashMap<String, Integer>();

        for (int i = 0; i <= 11; i++) {

            if (monthsLong.get(i) != null)
                months.put(monthsLong.get(i), i);

            if (monthsShort.get(i) != null) {
                months.put(monthsShort.get(i), i);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initNamedHours() {

        Map<String, String> nowWords = tokens.getNowWords();
        namedHours = new HashMap<String, Integer>();

        // TimeRangeRule passes each of these hours straight to DateUtils2.setTime as a non-pm
        // hour.
        namedHours.put(nowWords.get(TimeOfDay.NOON), 12);
        namedHours.put(nowWords.get(TimeOfDay.MIDNIGHT), 24);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initWeekdays() {

        SparseArray<String> weekdaysLong = tokens.getWeekdaysLong();
        SparseArray<String> weekdaysShort = tokens.getWeekdaysShort();

        weekdays = new HashMap<String, Integer>();
        // Values run 1 to 7, the range of Calendar.DAY_OF_WEEK.
        for (int i = 1; i <= 7; i++) {
            weekdays.put(weekdaysLong.get(i), i);
            weekdays.put(weekdaysShort.get(i), i);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initOrdinalDays() {

        Map<String, String> ordinals = tokens.getOrdinals();

        // Ordinal words map to day numbers 1 through 10, which the month-day regexes offer beside
        // plain digits.
        ordinalDays = new HashMap<String, Integer>();
        ordinalDays.put(ordinals.get(Ordinal.FIRST), 1);
        ordinalDays.put(ordinals.get(Ordinal.SECOND), 2);
        ordinalDays.put(ordinals.get(Ordinal.THIRD), 3);
        ordinalDays.put(ordinals.get(Ordinal.FOURTH), 4);
        ordinalDays.put(ordinals.get(Ordinal.FIFTH), 5);
        ordinalDays.put(ordinals.get(Ordinal.SIXTH), 6);
        ordinalDays.put(ordinals.get(Ordinal.SEVENTH), 7);
        ordinalDays.put(ordinals.get(Ordinal.EIGHTH), 8);
        ordinalDays.put(ordinals.get(Ordinal.NINTH), 9);
        ordinalDays.put(ordinals.get(Ordinal.TENTH), 10);
    }

    /**
     * Builds the regex of day shortcuts and weekday names.
     * 
     * @return the regex
     */
    public String buildWeekdayRegex() {

        // Day shortcuts come first, then every weekday name, and group 1 captures whichever word
        // matched. dayShortcuts must be non-empty, or the cut that drops the trailing "|" removes
        // the opening parenthesis.
        String[] values = new String[tokens.dayShortcuts.size()];
        tokens.dayShortcuts.values().toArray(values);
        String regex = "(?:\\b(";

        for (int i = 0; i < values.length; i++) {
            regex += values[i] + "|";
        }

        regex = regex.substring(0, regex.length() - 1);

        String[] keys = new String[weekdays.size()];
        weekdays.keySet().toArray(keys);

        for (int i = 0; i < keys.length; i++) {
            // Each weekday key is prefixed with "|", so no separator has to be trimmed after this
            // loop.
            regex += "|" + keys[i];
        }

        regex += ")\\b)";

        return regex;
    }

    /**
     * Builds the list of date triggers
     */
    public String buildMonthDayRegex() {

        // Group 1 is the month word and group 2 the day, after one or more spaces. For example,
        // "june 3rd" gives "june" and "3", because the suffix stays outside the group.
        String[] keys = months.keySet().toArray(new String[months.size()]);
        String regex = "(?:\\b(";

        for (int i = 0; i < keys.length; i++) {
            regex += keys[i] + "|";
        }

        regex = regex.substring(0, regex.length() - 1);
        regex += ")\\b) +(?:\\b(";
        String[] values = ordinalDays.keySet().toArray(new String[ordinalDays.size()]);

        for (int i = 0; i < values.length; i++) {
            // The ordinal list keeps its trailing "|", because the digit alternative is appended
            // right after it.
            regex += values[i] + "|";
        }

        regex += "(?:\\d{1,2}))(?:th|nd|rd|st)?\\b)";

        return regex;

    }

    /**
     * Builds the list of "day of month" triggers
     */
    public String buildDayOfMonthRegex() {

        String[] values = ordinalDays.keySet().toArray(new String[ordinalDays.size()]);

        String regex = "(?:\\b(";

        for (int i = 0; i < values.length; i++) {
            regex += values[i] + "|";
        }

        // Group 1 captures the day, either an ordinal word or one or two digits. The month comes
        // after "of" in group 2, the reverse of buildMonthDayRegex.
        regex += "(?:\\d{1,2}))(?:th|nd|rd|st)?\\b)";

        // Day and month are joined by one whitespace character, "of", and one or more spaces, as
        // in "3rd of june".
        regex += "(?:\\sof +)";
        regex += "(?:\\b(";
        String[] keys = months.keySet().toArray(new String[months.size()]);

        for (int i = 0; i < keys.length; i++) {
            regex += keys[i] + "|";
        }

        // Unlike the day list, the month list has its trailing "|" removed before the group
        // closes.
        regex = regex.substring(0, regex.length() - 1);
        regex += ")\\b)";

        return regex;

    }

}

/*
 * Recognizes a repeat phrase in the quick-add text and records it on the shared parser as a
 * recurrence, plus a repeat interval when a count is given. The constructor compiles two patterns
 * and runs the match on the text. apply then writes recurrence, and for the counted form also
 * repeatInterval, depending on which pattern matched.
 */
package com.ixnoto.widgets.core.quickadd.recognizers;

import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class FrequencyRule extends PatternParser {

    private Pattern frequencyPattern;
    private Pattern intervalPattern;

    public FrequencyRule(QuickAddParser parser, StringBuffer s) {
        super(parser);
        initPatterns();
        findMatch(s);
    }

    private void applyIntervalFrequency() {

        // A missing count leaves 0, and the article "a" counts as 1. For example, "2 weeks" stores
        // 2 with WEEKLY.
        int interval = 0;
        if (groups[0] != null) {
            if (groups[0].toLowerCase().equals("a")) {
                interval = 1;
            }
            else {
                // Any count other than "a" must be digits, or parseInt throws
                // NumberFormatException.
                interval = Integer.parseInt(groups[0]);
            }
        }

        // A unit that is not a key in frequencyWords leaves recurrence null.
        parser.recurrence = parser.frequencyWords.get(groups[1].toLowerCase());
        parser.repeatInterval = interval;
    }

    private void applyFrequency() {
        // A lone repeat word in group 0 sets only recurrence and leaves repeatInterval as it was.
        parser.recurrence = parser.frequencyWords.get(groups[0].toLowerCase());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initPatterns() {

        frequencyPattern = Pattern.compile(
                ((RecurrencePatterns) parser).tokens.repeatWordsPattern(), Pattern.CASE_INSENSITIVE);

        // The unit regex is built with plurals on, so "weeks" matches while group 1 still holds
        // the singular unit; the cast ties this rule to RecurrencePatterns.
        intervalPattern = Pattern.compile(
                Vocabulary.wrapEvery(((RecurrencePatterns) parser).buildUnitRegex(true)), Pattern.CASE_INSENSITIVE);

        patterns = new ArrayList<Pattern>();
        patterns.add(frequencyPattern);
        patterns.add(intervalPattern);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply() {

        // Without a match neither recurrence nor repeatInterval is touched.
        if (groups != null) {
            if (matchedPattern.equals(frequencyPattern)) {
                applyFrequency();
            }
            else if (matchedPattern.equals(intervalPattern)) {
                applyIntervalFrequency();
            }
        }
    }
}

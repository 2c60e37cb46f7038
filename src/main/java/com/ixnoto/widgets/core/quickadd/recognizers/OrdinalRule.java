/*
 * Reads a count and a time unit from the quick-add text and stores them on the shared parser as
 * reminderCount and reminderUnit. The constructor compiles the single reminder pattern and runs
 * the match, and apply writes only when that pattern matched.
 */
package com.ixnoto.widgets.core.quickadd.recognizers;

import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class OrdinalRule extends PatternParser {

    private Pattern pattern;

    public OrdinalRule(QuickAddParser parser, StringBuffer s) {
        super(parser);
        initPatterns();
        findMatch(s);
    }

    private void applyReminder() {

        // Group 0 must be digits, or parseInt throws. The unit in group 1 is looked up lower-cased
        // in unitFields, and an unknown word stores null.
        parser.reminderCount = Integer.parseInt(groups[0]);
        parser.reminderUnit = parser.unitFields.get(groups[1].toLowerCase());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initPatterns() {

        pattern = Pattern.compile(
                Vocabulary.wrapReminder(((RecurrencePatterns) parser).buildUnitRegex(true)), Pattern.CASE_INSENSITIVE);

        patterns = new ArrayList<Pattern>();
        patterns.add(pattern);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply() {

        if ((groups != null) && matchedPattern.equals(pattern)) {
            applyReminder();
        }
    }
}

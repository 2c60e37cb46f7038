package com.ixnoto.widgets.core.quickadd.hebrew;

import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A hebrew interval recurrence parser.
 */
public class IntervalParser extends PatternParser {
  private Pattern unitPattern;
  private Map unitMap = null;

  public IntervalParser(QuickAddParser parser, StringBuffer quickAddText) {
    super(parser);
    // Patterns are built from the parser's unitFields before findMatch searches the text.
    buildPatterns();
    initUnitMap();
    findMatch(quickAddText);
  }

  /**
   * Maps the hebrew unit names to english unit names.
   */
  private void initUnitMap() {
    unitMap = new HashMap<String, String>();
    unitMap.put("דקה", "minute");
    unitMap.put("דקות", "minute");
    unitMap.put("שעה", "hour");
    unitMap.put("שעות", "hour");
    unitMap.put("יום", "day");
    unitMap.put("ימים", "day");
    unitMap.put("שבוע", "week");
    unitMap.put("שבועות", "week");
    unitMap.put("חודש", "month");
    unitMap.put("חודשים", "month");
    unitMap.put("שנה", "year");
    unitMap.put("שנים", "year");
 }

  /**
   * Sets the interval and its unit from the matched groups.
   */
  private void applyInterval() {
    // No count means an interval of 1. A count beyond int range makes parseInt throw.
    if (groups[0] != null) {
      parser.reminderCount = Integer.parseInt(groups[0]);
    } else {
      parser.reminderCount = 1;
    }
    // The Calendar field for the unit is stored in reminderUnit. A word missing from unitFields
    // would unbox null and throw.
    parser.reminderUnit = parser.unitFields.get(groups[1]);
  }
  
  /**
   * Prepare the pattern used to search the quick add text.
   */
  protected void buildPatterns() {
    unitPattern = Pattern.compile(HebrewPatterns
        .withReminderPrefix(((HebrewRecurrenceParser) parser).buildUnitRegex()),
                                  Pattern.CASE_INSENSITIVE);
    patterns = new ArrayList<Pattern>();
    patterns.add(unitPattern);
  }

  public void apply() {
    // Nothing is set unless unitPattern matched.
    if ((groups != null) && matchedPattern.equals(unitPattern)) {
      applyInterval();
    }
  }
}

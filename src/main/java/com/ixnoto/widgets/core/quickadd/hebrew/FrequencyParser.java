package com.ixnoto.widgets.core.quickadd.hebrew;

import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A hebrew frequency parser.
 */
public class FrequencyParser extends PatternParser {
  private Pattern frequencyPattern, intervalPattern;

  public FrequencyParser(QuickAddParser parser, StringBuffer quickAddText) {
    super(parser);
    buildPatterns();
    findMatch(quickAddText);
  }

  /**
   * A quantity followed by a unit name.
   */
  private void applyIntervalFrequency() {
    // Without a count the interval is 1; it is stored in parser.repeatInterval. A count beyond
    // int range makes parseInt throw.
    int interval = 1;
    if (groups[0] != null) {
      interval = Integer.parseInt(groups[0]);
    }
    // An unknown word leaves recurrence null rather than throwing.
    parser.recurrence = parser.frequencyWords.get(groups[1].toLowerCase());
    parser.repeatInterval = interval;
  }

  /**
   * Simply the name of a recurrence frequency.
   */
  private void applyFrequency() {
    parser.recurrence = parser.frequencyWords.get(groups[0].toLowerCase());
  }

  /**
   * Prepare the patterns used to search the quick add text.
   */
  protected void buildPatterns() {
    frequencyPattern =
        Pattern.compile( ((HebrewRecurrenceParser) parser).lexicon.recurrencePattern(), Pattern.CASE_INSENSITIVE);
    intervalPattern =
        Pattern.compile(HebrewPatterns.withEveryPrefix(((HebrewRecurrenceParser) parser).buildUnitRegex()), Pattern.CASE_INSENSITIVE);
    patterns = new ArrayList<Pattern>();
    patterns.add(frequencyPattern);
    patterns.add(intervalPattern);
  }

  public void apply() {
    if (groups != null) {
      // A match on neither pattern changes nothing.
      if (matchedPattern.equals(frequencyPattern)) {
        applyFrequency();
      } else if (matchedPattern.equals(intervalPattern)) {
        applyIntervalFrequency();
      }
    }
  }
}

package com.ixnoto.widgets.core.quickadd.hebrew;

import com.ixnoto.widgets.core.quickadd.base.DescriptionParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.regex.Pattern;

/**
 * Matches a run of words and punctuation in the quick add text.
 */
public class TextParser extends DescriptionParser {
  public TextParser(QuickAddParser parser, StringBuffer quickAddText) {
    super(parser);
    // Patterns must exist before findMatch searches the text.
    buildPatterns();
    findMatch(quickAddText);
  }

  /**
   * Builds the default pattern.
   */
  @Override
  protected void buildPatterns() {
    // Only the first word may contain '@'. Each later space-separated word excludes it, and the
    // possessive *+ never gives words back.
    pattern = Pattern.compile(HebrewPatterns.withAtPrefix("([\\w|\\p{Punct}]+(?:\\s[\\w|\\p{Punct}&&[^@]]+)*+)"),
                              Pattern.CASE_INSENSITIVE);
    super.buildPatterns();
  }
}

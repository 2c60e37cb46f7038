/*
 * Rule parser that sets the parser's description from the first group of its single pattern, or
 * clears the description when findMatch found nothing.
 */
package com.ixnoto.widgets.core.quickadd.base;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class DescriptionParser extends PatternParser {

	protected Pattern pattern;

	public DescriptionParser(QuickAddParser parser) {
		super(parser);
	}

	private void clearDescription() {
		parser.description = "";
	}

	private void setDescriptionFromGroup() {
		parser.description = groups[0];
	}

	protected void buildPatterns() {
		patterns = new ArrayList();
		patterns.add(pattern);
	}

	public void apply() {
		// A match from any other pattern leaves the description unchanged.
		if (groups != null) {
			if (matchedPattern.equals(pattern))
				setDescriptionFromGroup();
		} else {
			clearDescription();
		}
	}
}

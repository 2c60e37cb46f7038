/*
 * Base class for rule parsers that share a text buffer with QuickAddParser. findMatch tries the
 * patterns in list order, keeps the first one that matches, copies its groups and removes the
 * matched text from the buffer, so later rules do not see that text. Subclasses then write the
 * groups into the parser's fields.
 */
package com.ixnoto.widgets.core.quickadd.base;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PatternParser {

	protected QuickAddParser parser;
	protected ArrayList patterns = new ArrayList();
	protected Pattern matchedPattern = null;
	protected String[] groups = null;

	public PatternParser(QuickAddParser parser) {
		this.parser = parser;
	}

	// Rule steps: initPatterns fills patterns, parse or apply writes the match into the parser
	protected void initPatterns() {
	}

	public void parse() {
	}

	public void apply() {
	}

	// Collects the match groups and removes the matched text from the buffer
	protected static String[] extractGroups(Matcher matcher, StringBuffer stringBuffer) {

		String result = stringBuffer.toString();
		String[] groups = null;

		// A pattern without groups yields null and leaves the buffer untouched. Example: the
		// buffer "lunch at 12" with the pattern at (\d+) gives the groups ["12"] and the buffer
		// "lunch ".
		if (matcher.groupCount() > 0) {
			groups = new String[matcher.groupCount()];
			for (int j = 1; j <= matcher.groupCount(); j++) {
				groups[j - 1] = matcher.group(j);
				// replaceFirst rescans from the start and removes the first match, which is the
				// same match that find located.
				result = matcher.replaceFirst("");
			}
			stringBuffer.replace(0, stringBuffer.length(), result);
		}

		return groups;
	}

	protected void findMatch(StringBuffer stringBuffer) {

		// Both fields are reset, so a failed search leaves no result from an earlier call.
		matchedPattern = null;
		groups = null;
		int i = 0;
		while (matchedPattern == null && i < patterns.size()) {
			Matcher matcher = ((Pattern) patterns.get(i)).matcher(stringBuffer);
			if (matcher.find()) {
				matchedPattern = (Pattern) patterns.get(i);
				groups = extractGroups(matcher, stringBuffer);
			} else {
				i++;
			}
		}
	}
}

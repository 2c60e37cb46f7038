package com.ixnoto.widgets.core.quickadd.recognizers;

import com.ixnoto.widgets.core.quickadd.base.DescriptionParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.regex.Pattern;

/**
 * Parses a word group preceded by at, @ or in
 *   
 */
public class WordParser extends DescriptionParser {
	
	/**
	 * Constructor
	 * @param parser Parser instance
	 */
	public WordParser(QuickAddParser parser, StringBuffer query) {
		
		super(parser);
		
		// builds the description pattern
		buildPatterns();
		
		findMatch(query);
		
	}
	
	@Override
	protected void buildPatterns()
	{
		// Captures words separated by single whitespace characters; words after the first cannot
		// contain @. Inside the class, the pipe is a literal character.
		this.pattern = Pattern.compile(Vocabulary.wrapAtOrIn("([\\w|\\p{Punct}]+(?:\\s[\\w|\\p{Punct}&&[^@]]+)*+)"), Pattern.CASE_INSENSITIVE);
		// The pattern is assigned before the base buildPatterns call.
		super.buildPatterns();
	}
}

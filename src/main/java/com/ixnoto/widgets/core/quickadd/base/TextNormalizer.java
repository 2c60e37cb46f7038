/*
 * Collapses whitespace and drops one trailing comma, then stores the result as the parser's
 * cleanText.
 */
package com.ixnoto.widgets.core.quickadd.base;

public class TextNormalizer extends PatternParser {

	StringBuffer buffer;

	public TextNormalizer(QuickAddParser parser, StringBuffer buffer) {
		super(parser);
		this.buffer = buffer;
	}

	public void normalize() {

		String text = buffer.toString().replaceAll("\\s+", " ").trim();
		// Example: "lunch  team," becomes "lunch team", while a lone "," is kept.
		if (text.length() > 1 && text.endsWith(",")) {
			text = text.substring(0, text.length() - 1);
		}

		parser.cleanText = text;
	}
}

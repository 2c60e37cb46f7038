/*
 * Reads a duration phrase such as למשך 2 שעות. The duration becomes either the event's length or,
 * for a recurring event whose unit is a day or more, the repeat span. The constructor builds one
 * pattern from the HebrewRecurrenceParser's unit regex and searches the text, and apply() acts
 * only on that match.
 */
package com.ixnoto.widgets.core.quickadd.hebrew;

import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

public class HebrewOffsetParser extends PatternParser {

	private Pattern offsetPattern;
	
	public HebrewOffsetParser(QuickAddParser parser, StringBuffer text) {
    	super(parser);
    	buildPatterns();
    	findMatch(text);
	}
	
	private void applyOffset() {	
        // Group 0 is the optional count, taken as 1 when absent ("למשך שעה" is one hour). Group 1 is
        // the unit word, which must be a key of unitFields or unboxing the null throws.
        int offset = groups[0] != null ? Integer.parseInt(groups[0]) : 1;
        int calType = parser.unitFields.get(groups[1].toLowerCase());

        // A day count includes the start day, so 3 days ends 2 days after the start.
        if (calType == Calendar.DAY_OF_YEAR)
        	offset--;

        // With sub-day units or no recurrence, the end is set to start plus offset and all-day is
        // cleared. Otherwise the event end is left alone, and repeatCount, repeatEnd (start plus
        // offset, in milliseconds) and repeatText are set.
        if (parser.recurrence == null || calType == Calendar.MINUTE || calType == Calendar.HOUR || calType == Calendar.SECOND) {
        	parser.endCal.setTime(parser.startCal.getTime());
        	parser.endCal.add(calType, offset); 
            parser.allDay = false;
        } else {
            parser.repeatCount = offset;
            Calendar repeatEndCal = Calendar.getInstance();
        	repeatEndCal.setTime(parser.startCal.getTime());
        	repeatEndCal.add(calType, offset);
            parser.repeatEnd = repeatEndCal.getTimeInMillis();	
            parser.repeatText = groups[1].toLowerCase();
        }
	}
	
	
	protected void buildPatterns() {
        String unitRegex = ((HebrewRecurrenceParser)parser).buildUnitRegex();
        offsetPattern = Pattern.compile(HebrewPatterns.withDurationPrefix(unitRegex), Pattern.CASE_INSENSITIVE);
        
        patterns = new ArrayList<Pattern>(); 
        patterns.add(offsetPattern);
	}

	public void apply() {
        if (groups == null)  return;   
        if (matchedPattern.equals(offsetPattern)) 
        	applyOffset();
	}

}

/*
 * Moves the start and end of the parsed event by a relative amount. The amount comes either from
 * "in N units" with an optional starts/ends word, or from one unit followed by the next word. The
 * constructor compiles both patterns from the HebrewRecurrenceParser's unit regex and lexicon and
 * then searches the text. apply() runs the handler for the matched pattern on parser.startCal and
 * parser.endCal.
 */
package com.ixnoto.widgets.core.quickadd.hebrew;

import com.ixnoto.widgets.core.quickadd.base.DateOrder;
import com.ixnoto.widgets.core.quickadd.base.DateUtils2;
import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

public class HebrewIntervalParser extends PatternParser {

	private Pattern unitAddPattern;
	private Pattern nextUnitPattern;
	
	public HebrewIntervalParser(QuickAddParser parser, StringBuffer text) {
    	super(parser);
    	buildPatterns();
    	findMatch(text);
	}
	
	/**
	 * Moves both ends one unit forward. The unit word must be a key of unitFields.
	 */
	private void addOneUnit() {
        // Group 0 is the unit word of the singular-unit pattern, and group 1 is its required next
        // word.
        if (groups[0] == null) return;
        int calType = parser.unitFields.get(groups[0].toLowerCase());
	    parser.startCal.add(calType, 1);
	    parser.endCal.add(calType, 1);
	}

	/**
	 * Example: בעוד 3 שעות has no starts/ends word, a count of 3 and the unit hour, so allDay goes
	 * false and both ends move three hours.
	 */
	private void addUnitAmount() {
        Calendar today = Calendar.getInstance();
        // Group 0 is the optional starts/ends word, group 1 the count, and group 2 the unit word,
        // which must be a key of unitFields.
        int calType = parser.unitFields.get(groups[2].toLowerCase());
        
        // Units below a day turn off the all-day flag.
        if (calType == Calendar.HOUR || calType == Calendar.MINUTE || calType == Calendar.SECOND) 
        	parser.allDay = false;	

        int amount = groups[1] != null? Integer.parseInt(groups[1]) : 1;
	    
        // An absent word or מתחיל moves the start as well. With מסתיים only the end moves.
        if (groups[0] == null || groups[0].toLowerCase().equals("מתחיל")) {
            // When the calendar still equals the current instant, it is first set to today's date
            // by day, month and year. Calendar.MONTH is zero-based, hence the +1.
            if (parser.startCal.getTime().equals(Calendar.getInstance().getTime()))
            	DateUtils2.setDate(today.get(Calendar.DATE), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR), parser.startCal, DateOrder.dMy);
    	    parser.startCal.add(calType, amount);   
        }
   
        if (parser.endCal.getTime().equals(Calendar.getInstance().getTime()))
        	DateUtils2.setDate(today.get(Calendar.DATE), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR), parser.endCal, DateOrder.dMy);
	    parser.endCal.add(calType, amount);
	    
        // Clamps the end to the start if it lands earlier.
        if (parser.endCal.before(parser.startCal))
        	parser.endCal.setTimeInMillis(parser.startCal.getTimeInMillis());	
	}
	
	
	/**
	 * The cast means this parser works only with a HebrewRecurrenceParser owner.
	 */
	protected void buildPatterns() {
        String unitRegex = ((HebrewRecurrenceParser)parser).buildUnitRegex();
	    unitAddPattern = Pattern.compile(HebrewPatterns.withInPrefix(unitRegex), Pattern.CASE_INSENSITIVE);
	    nextUnitPattern = Pattern.compile(((HebrewRecurrenceParser)parser).lexicon.singularUnitPattern(), Pattern.CASE_INSENSITIVE);
	        
        patterns = new ArrayList<Pattern>(); 
        patterns.add(unitAddPattern);
        patterns.add(nextUnitPattern);
	}

	public void apply() {
        if (groups == null)  return;   
        if (matchedPattern.equals(unitAddPattern)) 
            addUnitAmount();
        else if (matchedPattern.equals(nextUnitPattern))
            addOneUnit();
	}

}

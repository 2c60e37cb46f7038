package com.ixnoto.widgets.core.quickadd.recognizers;

import com.ixnoto.widgets.core.quickadd.base.DateOrder;
import com.ixnoto.widgets.core.quickadd.base.DateUtils2;
import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Parses relative dates such as in 3 days, or next week
 */
public class IntervalParser extends PatternParser {
	
	// list of match patterns
	private Pattern inPattern, nextPattern;
	
	/**
	 * Constructor
	 * @param parser Parser instance
	 */
	public IntervalParser(QuickAddParser parser, StringBuffer query) {
		super(parser);
		initPatterns();
		findMatch(query);
	}
	
	/**
	 * Applies an unit-interval that goes next+unit
	 */
	private void applyUnitInterval()
	{
		// Group 0 is the unit word, and one unit is added: next week moves both dates seven days.
		Integer unit = parser.unitFields.get(groups[0].toLowerCase());
		
		// adds a unit interval to start/end
		parser.startCal.add(unit, 1);
		parser.endCal.add(unit, 1);		
	}
	
	/**
	 * Sets the end, and the start unless only the end is given, to today plus a number of units
	 */
	private void applyStartEnd()
	{
		// get current day
		Calendar cal = Calendar.getInstance();	
		
		// Group 0 is start or end, group 1 is the count and group 2 is the unit.
		Integer unit = parser.unitFields.get(groups[2].toLowerCase());
		// time units turn off the all-day flag
		if (unit == Calendar.HOUR || unit == Calendar.MINUTE || unit == Calendar.SECOND)
		{
			parser.allDay = false;
		}
		int count;
		// The count group is required by wrapIn, so groups[1] is never null here. Words other than
		// a or an must be digits.
		if(groups[1].toLowerCase().equals("a") || groups[1].toLowerCase().equals("an"))
		{
			count = 1;
		}
		else
		{
			count = Integer.parseInt(groups[1]);
		}
		
		// write start date, unless only the end is given
		if(groups[0] == null || groups[0].toLowerCase().equals("start"))
		{
			DateUtils2.setDate(cal.get(Calendar.DAY_OF_MONTH),
		 			cal.get(Calendar.MONTH)+1,
		 			cal.get(Calendar.YEAR),
		 			parser.startCal, DateOrder.dMy);
			
			parser.startCal.add(unit, count);
		}
		
		// write end date
		DateUtils2.setDate(cal.get(Calendar.DAY_OF_MONTH),
	 			cal.get(Calendar.MONTH)+1,
	 			cal.get(Calendar.YEAR),
	 			parser.endCal, DateOrder.dMy);
		
		parser.endCal.add(unit, count);
		
		// the end is never before the start
		if(parser.endCal.before(parser.startCal))
		{
			// E.g. end in 2 days with a start three days ahead: the end is clamped to the start.
			parser.endCal.setTimeInMillis(parser.startCal.getTimeInMillis());
		}
	}
	
	@Override
	protected void initPatterns()
	{
		// fetches unit regexes
		String units = ((RecurrencePatterns)parser).buildUnitRegex(true);
		String nextUnits = ((RecurrencePatterns)parser).buildUnitRegex(false);
		
		inPattern = Pattern.compile(Vocabulary.wrapIn(units), Pattern.CASE_INSENSITIVE);
		nextPattern = Pattern.compile(Vocabulary.wrapNext(nextUnits), Pattern.CASE_INSENSITIVE);
		
		// group priority ranked
		patterns = new ArrayList<Pattern>();
		patterns.add(inPattern);
		patterns.add(nextPattern);
	}
	
	@Override
	public void parse()
	{
		if(groups != null)
		{
			if(matchedPattern.equals(inPattern))
			{
				// in N units
				 applyStartEnd();
			}
			else if(matchedPattern.equals(nextPattern))
			{
				// next unit
				applyUnitInterval();
			}
		}
	}

}

package com.ixnoto.widgets.core.quickadd.recognizers;

import com.ixnoto.widgets.core.quickadd.base.PatternParser;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Handles durations preceded by for, such as for 3 days.
 * Sets the end date, or the repeat end for recurring events.
 */
public class OffsetParser extends PatternParser {
	
	// matches a duration preceded by for
	private Pattern pattern;
	
	/**
	 * Constructor
	 */
	public OffsetParser(QuickAddParser parser, StringBuffer query) {
		super(parser);
		initPatterns();
		findMatch(query);
	}
	
	/**
	 * Applies the offset to the end date or the repeat end
	 */
	private void applyOffset()
	{
		
		// set vars 
		Integer offset, unit;
		if(groups[0] != null)
		{
			if(groups[0].toLowerCase().equals("a") || groups[0].toLowerCase().equals("an"))
			{
				offset = 1;
			}
			else
			{
				offset = Integer.parseInt(groups[0]);
			}
		}
		else
		{
			// No count gives an offset of 0.
			offset = 0;
		}
		// The unit word maps to a Calendar field. An unknown word gives null, and the int
		// comparisons below then throw on unboxing.
		unit = parser.unitFields.get(groups[1].toLowerCase());

		// days count the start day
		if (unit == Calendar.DAY_OF_YEAR) {
			// Days include the start day: for 3 days ends two days after the start.
			offset -= 1;
		}
		
		// for recurring events with units longer than an hour, set the repeat end
		if(parser.recurrence != null &&
				unit != Calendar.MINUTE &&
				unit != Calendar.HOUR &&
				unit != Calendar.SECOND) {
			
			// interval count for the recurrence
			parser.repeatCount = offset;
			// The offset is added to a copy, so startCal itself is not moved.
			Calendar tempCal = Calendar.getInstance();
			tempCal.setTime(parser.startCal.getTime());
			tempCal.add(unit, offset);
			parser.repeatEnd = tempCal.getTimeInMillis();
			// Pluralised by appending s, e.g. week becomes weeks.
			parser.repeatText = groups[1].toLowerCase()+"s";
		} else {
			// set the end to the start plus the offset
			Date d = new Date(parser.startCal.getTimeInMillis());
			parser.endCal.setTime(d);
			parser.endCal.add(unit, offset);
			// An explicit duration turns off the all-day flag.
			parser.allDay = false;
		}

	}
	
	@Override
	protected void initPatterns()
	{
		// fetches unit regex
		String units = ((RecurrencePatterns)parser).buildUnitRegex(true);
		
		pattern = Pattern.compile(
				Vocabulary.wrapFor(units), Pattern.CASE_INSENSITIVE);
		
		// group priority ranked
		patterns = new ArrayList<Pattern>();
		patterns.add(pattern);
	}

	@Override
	public void parse()
	{
		if((groups != null) && (matchedPattern.equals(pattern)))
		{
			applyOffset();
		}
	}

}

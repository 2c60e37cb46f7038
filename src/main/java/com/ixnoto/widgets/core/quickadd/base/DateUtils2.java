/*
 * Numeric date helpers for the quick-add parser: regexes for full and short dates in the locale's
 * order, plus setters that write the matched numbers into a Calendar. In each full-date regex, the
 * order of the groups is the x, y, z order that setDate expects for the same DateOrder.
 */
package com.ixnoto.widgets.core.quickadd.base;

import java.util.Calendar;

public class DateUtils2 {

	public static int toFullYear(int year) {
		// Any value with fewer than four digits is treated as a short year, so 24 becomes 2024,
		// while 1999 stays 1999.
		if (year / 1000 == 0) {
			return year + 2000;
		}
		return year;
	}
	
	public static int parseIntOrZero(String value) {
		return value != null ? Integer.parseInt(value) : 0;
	}
	
	public static String getFullDateRegex(DateOrder dateOrder) {
		
		String result = "";
		
		switch (dateOrder) {
		
		case dMy:
			// There are three groups, in the order day, month, year. The separator is a slash or a
			// single backslash, and the year has four or two digits.
			result = "(?:([1-3][0-9]|[0-3][1-9]|[1-9])(?:/|\\\\)(1[0-2]|0[1-9]|[1-9])(?:/|\\\\)(\\d{4}|\\d{2}))";
			break;
			
		case Mdy:
			result = "(?:(1[0-2]|0[1-9]|[1-9])(?:/|\\\\)([1-3][0-9]|[0-3][1-9]|[1-9])(?:/|\\\\)(\\d{4}|\\d{2}))";
			break;
			
		case yMd:
	        result = "(?:(\\d{4}|\\d{2})(?:/|\\\\)(1[0-2]|0[1-9]|[1-9])(?:/|\\\\)([1-3][0-9]|[0-3][1-9]|[1-9]))";
	        break;
		}
		
		return result;
	}

	public static String getShortDateRegex(DateOrder dateOrder) {
		
		String result = "";
		
		switch (dateOrder) {
		
		case dMy:
			result = "(?:([1-3][0-9]|[0-3][1-9]|[1-9])(?:/|\\\\)(1[0-2]|0[1-9]|[1-9]))";
			break;
			
		case Mdy:
			result = "(?:(1[0-2]|0[1-9]|[1-9])(?:/|\\\\)([1-3][0-9]|[0-3][1-9]|[1-9]))";
			break;
			
		case yMd:
	        // Short yMd dates use month then day, the same as Mdy.
	        result = "(?:(1[0-2]|0[1-9]|[1-9])(?:/|\\\\)([1-3][0-9]|[0-3][1-9]|[1-9]))";
	        break;
		}
		
		return result;
	}

	
	public static void setDate(int x, int y, int z, Calendar calendar, DateOrder dateOrder) {
		
		switch (dateOrder) {
		
		case dMy:
			calendar.set(Calendar.DAY_OF_MONTH, x);
			// Calendar months are zero-based. Example for dMy with 5, 3, 24: day 5, month index 2
			// (March), year 2024.
			calendar.set(Calendar.MONTH, y - 1);
			calendar.set(Calendar.YEAR, DateUtils2.toFullYear(z)); 
			break;
			
		case Mdy:
			calendar.set(Calendar.MONTH, x - 1);
			calendar.set(Calendar.DAY_OF_MONTH, y);
			calendar.set(Calendar.YEAR, DateUtils2.toFullYear(z));			
			break;
			
		case yMd:
			calendar.set(Calendar.YEAR, DateUtils2.toFullYear(x));
			calendar.set(Calendar.MONTH, y - 1);
			calendar.set(Calendar.DAY_OF_MONTH, z);
			break;
			
		}		
	}
	
	public static void setTime(int hour, int minute, boolean isPm, Calendar calendar) {
		// Hours below 12 are taken as 12-hour clock values, with isPm choosing the half of the
		// day. Hours of 12 and above set the 24-hour field and ignore isPm. Example: 3 with isPm
		// gives 15:00, and 15 gives 15:00 either way.
		if (hour < 12) {
			calendar.set(Calendar.HOUR, hour);
			calendar.set(Calendar.AM_PM, isPm ? Calendar.PM : Calendar.AM);
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, hour);
		}
		calendar.set(Calendar.MINUTE, minute);
		// Only the seconds are zeroed; the milliseconds keep whatever the calendar held.
		calendar.set(Calendar.SECOND, 0);		
	}
	
	public static boolean isBeforeNow(Calendar calendar) {
		return calendar.before(Calendar.getInstance());
	}
}

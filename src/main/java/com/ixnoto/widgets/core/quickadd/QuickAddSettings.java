/*
 * Holds the quick-add parsing defaults, which load fills from preferences and the system date
 * format order. QuickAddParser.loadSettings calls load before any parsing.
 */
package com.ixnoto.widgets.core.quickadd;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixnoto.widgets.core.quickadd.base.DateOrder;

import java.util.Calendar;

public class QuickAddSettings {

	public boolean assumePm;
	public int morningHour;
	public DateOrder dateOrder;
	public int duration;
	public int reminder;
	public int reminderUnit;
	
	public void load(Context context) {
		
		assumePm = PreferenceHelper.getBoolean(context, "QuickAddAssumePM", false);
		
		String dateFormatOrder = new String(DateFormat.getDateFormatOrder(context));
		// valueOf requires the order string to equal a DateOrder constant name exactly; otherwise
		// it throws IllegalArgumentException.
		dateOrder = DateOrder.valueOf(dateFormatOrder);
		
		// The stored strings must be integers, or parseInt throws NumberFormatException. The
		// defaults are 60 and 15, and the reminder unit set below makes 15 mean minutes.
		duration = Integer.parseInt(PreferenceHelper.getString(context, "QuickAddDefaultDuration", "60"));
		
		// completely hardcoded
		morningHour = 10;
		
		reminder = Integer.parseInt(PreferenceHelper.getString(context, "QuickAddDefaultReminder", "15"));
		reminderUnit = Calendar.MINUTE;
	}
}

/*
 * Finds where a day falls in a six-row, seven-column month grid that a MonthDisplayHelper lays
 * out. Days in the shown month use the helper directly, and days from the adjacent months are
 * placed by offset arithmetic. Both methods return -1 for null or for a day that falls outside the
 * 42 cells.
 */
package com.ixnoto.widgets.core.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.MonthDisplayHelper;

public class CalendarUtils
{

    public CalendarUtils()
    {
    }

    /**
     * Returns the 0-based column of t, or -1 when t is null or not shown.
     */
    public static int getColumnOfDay(MonthDisplayHelper monthHelper, Time t)
    {
        if(t == null)
            return -1;
        if(monthHelper.getYear() == t.year && monthHelper.getMonth() == t.month)
            return monthHelper.getColumnOf(t.monthDay);
        // A day of 15 or later outside the shown month is taken as the previous month, and an
        // earlier day as the next month; the year and month of t are not compared again.
        if(t.monthDay >= 15)
        {
            // With a 30-day previous month and offset 3, day 30 gives index 2 (column 2), and day
            // 27 gives -1, which means not shown.
            int index = (t.monthDay - t.getActualMaximum(Time.MONTH_DAY)) + monthHelper.getOffset() - 1;
            if(index >= 0)
                return index % 7;
        } else
        {
            // Cells after the shown month follow its last day; with 31 days and offset 3,
            // next-month day 5 gives index 31 + 3 + 5 - 1 = 38, so column 3, and any index of 42
            // or more is past the sixth row.
            int index = (monthHelper.getNumberOfDaysInMonth() + monthHelper.getOffset() + t.monthDay) - 1;
            if(index < 42)
                return index % 7;
        }
        return -1;
    }

    /**
     * Same cell index as getColumnOfDay, divided by 7 to give the row; the next-month index 38
     * gives row 5.
     */
    public static int getRowOfDay(MonthDisplayHelper monthHelper, Time t)
    {
        if(t == null)
            return -1;
        if(monthHelper.getYear() == t.year && monthHelper.getMonth() == t.month)
            return monthHelper.getRowOf(t.monthDay);
        if(t.monthDay >= 15)
        {
            int index = (t.monthDay - t.getActualMaximum(Time.MONTH_DAY)) + monthHelper.getOffset() - 1;
            if(index >= 0)
                return index / 7;
        } else
        {
            int index = (monthHelper.getNumberOfDaysInMonth() + monthHelper.getOffset() + t.monthDay) - 1;
            if(index < 42)
                return index / 7;
        }
        return -1;
    }

    /**
     * Builds a service intent asking CalendarUpdateService to switch this widget to the agenda for
     * the given date in milliseconds.
     */
    public static Intent createSwitchViewIntent(Context context, int appWidgetId, long date)
    {
        Intent intent = new Intent(context, CalendarUpdateService.class);
        intent.setAction("com.ixnoto.widgets.core.calendar.action.SWITCHVIEW");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("CalendarAgendaVisible-%d", true);
        intent.putExtra("CalendarAgendaDate-%d", date);
        return intent;
    }
}

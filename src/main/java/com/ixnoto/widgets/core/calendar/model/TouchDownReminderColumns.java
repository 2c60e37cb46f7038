/*
 * Supplies CalendarColumnSource names as string literals that match ReminderColumns, except for
 * three roles that return an SQL expression, a literal or a reused column instead of their own
 * column. No state is kept.
 */
package com.ixnoto.widgets.core.calendar.model;

class TouchDownReminderColumns implements CalendarColumnSource
{
	@Override
    public String getCalendarId()
    {
        return "calendar_id";
    }

	@Override
    public String getTitle()
    {
        return "title";
    }

	@Override
    public String getLocation()
    {
        return "eventLocation";
    }

	@Override
    public String getDescription()
    {
        return "description";
    }

	@Override
    public String getColor()
    {
        return "color";
    }

	@Override
    public String getStart()
    {
        return "dtstart";
    }

	@Override
    public String getEnd()
    {
        return "dtend";
    }

	@Override
    public String getTimeZone()
    {
        return "eventTimezone";
    }

	@Override
    public String getEndTimeZone()
    {
        return "eventTimezone";
    }

	@Override
    public String getDuration()
    {
        return "duration";
    }

	@Override
    public String getAllDay()
    {
        return "allDay";
    }

	@Override
    public String getRrule()
    {
        return "rrule";
    }

	@Override
    public String getRdate()
    {
        return "rdate";
    }

	@Override
    public String getEventStatus()
    {
        return "eventStatus";
    }

	@Override
    public String getHasAlarm()
    {
        // An SQL expression rather than a column name: in a projection it yields a column named
        // hasAlarm whose value is always 0.
        return "0 as hasAlarm";
    }

	@Override
    public String getSelfAttendeeStatus()
    {
        // Reuses the eventStatus column, so self attendee status reads the same value as event
        // status.
        return getEventStatus();
    }

    @Override
    public String getVisible()
    {
        // A literal, not a column name, so in SQL it evaluates to the constant 1 for every row.
        return "1";
    }
}

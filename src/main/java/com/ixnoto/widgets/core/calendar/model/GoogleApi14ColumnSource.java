/*
 * Maps each column role that CalendarContract-based code asks for through CalendarColumnSource to
 * the matching CalendarContract column constant, so callers can build queries without literal
 * column names. Every method returns a constant and no state is kept. Most names come from
 * CalendarContract.Events, but color and visibility are taken from CalendarContract.Calendars
 * instead.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.provider.CalendarContract;

class GoogleApi14ColumnSource implements CalendarColumnSource
{
	@Override
    public String getCalendarId()
    {
        return CalendarContract.Events.CALENDAR_ID;
    }

	@Override
    public String getTitle()
    {
        return CalendarContract.Events.TITLE;
    }

	@Override
    public String getLocation()
    {
        return CalendarContract.Events.EVENT_LOCATION;
    }

	@Override
    public String getDescription()
    {
        return CalendarContract.Events.DESCRIPTION;
    }

	@Override
    public String getColor()
    {
        // Comes from the Calendars table rather than Events, unlike the other event fields.
        return CalendarContract.Calendars.CALENDAR_COLOR;
    }

	@Override
    public String getStart()
    {
        return CalendarContract.Events.DTSTART;
    }

	@Override
    public String getEnd()
    {
        return CalendarContract.Events.DTEND;
    }

	@Override
    public String getTimeZone()
    {
        return CalendarContract.Events.EVENT_TIMEZONE;
    }

	@Override
    public String getEndTimeZone()
    {
        // Start and end zone map to two separate columns here, whereas the literal-string sources
        // in this package return eventTimezone for both.
        return CalendarContract.Events.EVENT_END_TIMEZONE;
    }

	@Override
    public String getDuration()
    {
        // Duration is the alternative to DTEND: GoogleApi14Provider.insertEvent writes one or the
        // other depending on whether a recurrence rule is present.
        return CalendarContract.Events.DURATION;
    }

	@Override
    public String getAllDay()
    {
        return CalendarContract.Events.ALL_DAY;
    }

	@Override
    public String getRrule()
    {
        return CalendarContract.Events.RRULE;
    }

	@Override
    public String getRdate()
    {
        return CalendarContract.Events.RDATE;
    }

	@Override
    public String getEventStatus()
    {
        return CalendarContract.Events.STATUS;
    }

	@Override
    public String getHasAlarm()
    {
        return CalendarContract.Events.HAS_ALARM;
    }

	@Override
    public String getSelfAttendeeStatus()
    {
        return CalendarContract.Events.SELF_ATTENDEE_STATUS;
    }

	@Override
    public String getVisible()
    {
        // Like the color, this comes from Calendars, not Events.
        return CalendarContract.Calendars.VISIBLE;
    }
}

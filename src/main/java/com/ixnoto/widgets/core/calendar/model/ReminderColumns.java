package com.ixnoto.widgets.core.calendar.model;

class ReminderColumns implements CalendarColumnSource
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

	/**
	 * Returns the same column as getTimeZone, so the start and end zones always read the same
	 * value.
	 */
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
        return "hasAlarm";
    }

	@Override
    public String getSelfAttendeeStatus()
    {
        return "selfAttendeeStatus";
    }

    /**
     * Visibility maps to the column named selected, not visible.
     */
    @Override
    public String getVisible()
    {
        return "selected";
    }
}

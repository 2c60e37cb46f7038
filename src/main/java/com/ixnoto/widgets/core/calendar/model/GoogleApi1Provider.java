package com.ixnoto.widgets.core.calendar.model;

class GoogleApi1Provider extends ProviderAdapter
{
    public GoogleApi1Provider()
    {
        super(ProviderType.GOOGLE_API_1.ordinal(),
                "content://calendar/calendars",
                "content://calendar/events",
                "content://calendar/instances/when",
                "content://calendar/reminders",
                "vnd.android.cursor.item/event",
                "com.android.calendar",
                ".LaunchActivity", ".AgendaActivity",
                "Google",
                new CalendarColumnsBasic(),
                new ReminderColumns(),
                new DefaultEventColumns());
    }

}

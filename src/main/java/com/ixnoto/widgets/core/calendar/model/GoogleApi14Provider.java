/*
 * Adapts ProviderAdapter to the CalendarContract provider: the constructor supplies its content
 * URIs, launch details and column mappings, and three overrides talk to CalendarContract directly.
 * insertEvent turns a CalendarEventInstance into an Events row and then adds one reminder row
 * keyed by the new event id. launchCalendar opens the calendar app at a point in time, and
 * createEditIntent prefills an edit screen from an instance. No state is kept beyond what the
 * superclass holds.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;

class GoogleApi14Provider extends ProviderAdapter
{
    public GoogleApi14Provider()
    {
        // The type id is the enum ordinal, so reordering ProviderType constants changes the id
        // this provider passes up.
        super(ProviderType.GOOGLE_API_14.ordinal(),
                CalendarContract.Calendars.CONTENT_URI.toString(),
                CalendarContract.Events.CONTENT_URI.toString(),
                CalendarContract.Instances.CONTENT_URI.toString(),
                CalendarContract.Reminders.CONTENT_URI.toString(),
                "vnd.android.cursor.item/event",
                "com.google.android.calendar",
                ".LaunchActivity", ".AgendaActivity",
                "Google (API 4.0+)",
                new CalendarColumnsV2(),
                new GoogleApi14ColumnSource(),
                new EventColumns());
    }

    @Override
    public Uri insertEvent(Context context, CalendarEventInstance calendarEntry, long reminderMinutes)
    {
        long start = calendarEntry.getBeginMillis();
        long end = calendarEntry.getEndMillis();
        String rrule = calendarEntry.getRecurrence();

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarEntry.getName());
        // The title is left out when null or empty, whereas location and description are put even
        // when null.
        if (calendarEntry.getTitle() != null && !calendarEntry.getTitle().equals(""))
            event.put(CalendarContract.Events.TITLE, calendarEntry.getTitle());
        event.put(CalendarContract.Events.EVENT_LOCATION, calendarEntry.getLocation());
        event.put(CalendarContract.Events.DESCRIPTION, calendarEntry.getDescription());
        event.put(CalendarContract.Events.EVENT_TIMEZONE, calendarEntry.getTimeZone());
        // The instance has one time zone, which is written as both the start and the end zone.
        event.put(CalendarContract.Events.EVENT_END_TIMEZONE, calendarEntry.getTimeZone());
        event.put(CalendarContract.Events.ALL_DAY, calendarEntry.isAllDay() ? 1 : 0);
        event.put(CalendarContract.Events.DTSTART, start);
        // A recurring event stores DURATION and no DTEND; a one-off event stores DTEND. An empty
        // rrule counts as no recurrence.
        if (rrule != null && !rrule.equals(""))
        {
            event.put(CalendarContract.Events.RRULE, calendarEntry.getRecurrence());
            if (calendarEntry.isAllDay())
            {
                // Rounds up to whole days: a span of exactly one day gives P1D, and 25 hours gives
                // (90000000 + 86399999) / 86400000 = 2, so P2D.
                long duration = (end - start + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS;
                event.put(CalendarContract.Events.DURATION, "P" + duration + "D");
            }
            else
            {
	            // Truncates to whole seconds: a 90-minute event gives 5400, written as P5400S.
	            long duration = ((end - start) / DateUtils.SECOND_IN_MILLIS);
	            event.put(CalendarContract.Events.DURATION, "P" + duration + "S");
            }
        }
        else
        {
            event.put(CalendarContract.Events.DTEND, end);
        }

        ContentResolver contentResolver = context.getContentResolver();

        Uri createdEventUri = null;
        // An IllegalArgumentException from insert is swallowed, leaving createdEventUri null, so
        // no reminder is added and the method returns null.
        try
        {
            createdEventUri = contentResolver.insert(Uri.parse(getEventUri()), event);
        }
        catch (IllegalArgumentException e)
        {
        }

        // A reminder is added only for a positive lead time and a successful insert. The event id
        // is the last path segment of the returned URI, so .../events/42 gives 42.
        if (reminderMinutes > 0 && createdEventUri != null)
        {
            long eventId = Long.parseLong(createdEventUri.getLastPathSegment());
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_DEFAULT);
            reminder.put(CalendarContract.Reminders.MINUTES, reminderMinutes);
            contentResolver.insert(Uri.parse(getReminderUri()), reminder);
        }

        return createdEventUri;
    }

    @Override
    public void launchCalendar(Context context, boolean dayView, long time)
    {
        // Builds CalendarContract.CONTENT_URI/time/<millis> for an ACTION_VIEW intent.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, time);
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        // NEW_TASK is needed to start an activity from a context that is not itself an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Any failure to start, such as no app handling the URI, is ignored, so the caller gets no
        // error.
        try
        {
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    @Override
    public Intent createEditIntent(CalendarEventInstance cei)
    {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType(getMimeType());

        // With a null instance the intent carries only the action and MIME type, with no extras or
        // flags.
        if (cei != null)
        {
            if (cei.isAllDay())
            {
                // All-day bounds come from Julian days, not millis: each day is set on a Time in
                // the default zone and converted with toMillis(true), which ignores the DST flag.
                // This gives midnight of the begin and end days.
                final Time time = new Time();
                intent.putExtra(CalendarContract.Events.ALL_DAY, true);
                time.setJulianDay(cei.getBeginJulianDay());
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.toMillis(true));
                time.setJulianDay(cei.getEndJulianDay());
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time.toMillis(true));
            }
            else
            {
                intent.putExtra(CalendarContract.Events.ALL_DAY, false);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cei.getBeginMillis());
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cei.getEndMillis());
            }

            if (cei.getTitle() != null && !cei.getTitle().equals(""))
                intent.putExtra(CalendarContract.Events.TITLE, cei.getTitle());
            intent.putExtra(CalendarContract.Events.DESCRIPTION, cei.getDescription());
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, cei.getLocation());

            // The recurrence is passed whenever it is non-null, even if empty, unlike insertEvent,
            // which treats an empty rule as none.
            if (cei.getRecurrence() != null)
                intent.putExtra(CalendarContract.Events.RRULE, cei.getRecurrence());

            intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}

/*
 * Adapts the TouchDownExt content provider to ProviderAdapter, with view, edit and launch actions
 * sent as windroid intents. queryEvents builds a SQL selection from the filter flags and chosen
 * calendars and queries the instance URI with the start and end millis appended as ids. It then
 * fills one CalendarEventInstance per row by fixed column position, recomputing days and minutes
 * in the default zone. queryCalendars reads the calendar table the same positional way.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.ixnoto.widgets.core.base.common.DateTimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class TouchDownProvider extends ProviderAdapter {
  public TouchDownProvider() {
    super(ProviderType.TOUCHDOWN.ordinal(),
          TouchDownCalendarUris.calendarsUri.toString(),
          TouchDownEventUris.allEventsUri.toString(),
          TouchDownInstanceUris.allEventsUri.toString(),
          TouchDownReminderUris.remindersUri.toString(),
          "vnd.android.cursor.item/event",
          "com.nitrodesk.droid20.nitroid",
          ".calendar.CalendarView",
          ".calendar.CalendarView",
          "TouchDown",
          new TouchDownCalendarColumns(),
          new TouchDownReminderColumns(),
          new UidEventColumns());
  }

  @Override
  public Intent createViewIntent(CalendarEventInstance instance) {
    // The extra carries accountName, which queryEvents fills from cursor column 23.
    final Intent intent = new Intent("windroid.SHOW_EVENT");
    if (instance != null)
      intent.putExtra("windroid.extra.OBJECT_ID", instance.getAccountName());
    // The flags are distinct single bits, so adding them equals OR-ing them.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    return intent;
  }

  @Override
  public Uri insertEvent(Context context, CalendarEventInstance entry, long reminder) {
    return null;
  }

  @Override
  public List queryEvents(CalendarProvider account, Context context, long startTime, int daysToLoad, boolean hideRecurring, boolean excludeDeclined, boolean expandEvents, List selectedCalendars) {
    // An empty but non-null list means no calendar is chosen, so no query runs. A null list
    // instead falls back to the provider's own selected flag further down.
    if (selectedCalendars != null && selectedCalendars.isEmpty())
      return new ArrayList();

    final CalendarColumnSource eventColumns = getEventColumns();
    final EventColumnNames instanceColumns = getInstanceColumns();

    // The always-true seed lets every later clause be appended with " AND ".
    String selection = "1=1";
    if (excludeDeclined)
      selection += String.format(" AND %s!=%d", eventColumns.getStatus(), getDeclinedStatus());
    if (hideRecurring)
      selection +=
          String.format(" AND (%s IS NULL OR %s='') AND (%s IS NULL OR %s='')", eventColumns.getRecurrenceRule(), eventColumns.getRecurrenceRule(), eventColumns.getRecurrenceDate(),
                        eventColumns.getRecurrenceDate());

    if (selectedCalendars != null) {
      // The always-false seed lets each calendar be OR-ed in. Calendars 3 and 7 give " AND (1=0
      // OR <id>=3 OR <id>=7)", and if none belongs to this adapter the clause matches nothing.
      selection += " AND (1=0 ";

      for (final Iterator calendarIt = selectedCalendars.iterator(); calendarIt.hasNext(); ) {
        CalendarInfo calendarInfo = (CalendarInfo) calendarIt.next();
        // Calendars of other adapters are skipped, which relies on ProviderAdapter equality.
        if (!calendarInfo.getProviderAdapter().equals(this))
          continue;
        selection += " OR " + eventColumns.getCalendarId() + "=" + calendarInfo.getCalendarId();
      }

      selection += ")";
    } else
      selection += " AND (" + eventColumns.getSelected() + " = 1) ";

    Time time = new Time();
    time.set(startTime);
    // The Julian day after startTime, taken with time's offset. Expansion below drops days before
    // it, so an event that begins on startTime's own day keeps only its later days.
    int startDay = Time.getJulianDay(startTime + DateUtils.DAY_IN_MILLIS, time.gmtoff);
    // Moves forward by local calendar days, and normalize turns the result into the end of the
    // query range.
    time.monthDay += daysToLoad;
    // normalize rolls overflow forward, so day 28 of a 30-day month plus 7 days becomes day 5 of
    // the next month. The call returns millis.
    long maxResultTime = time.normalize(true);
    
    // startTime and maxResultTime become the last two path segments, giving
    // .../allevents/<start>/<end>.
    final Uri.Builder builder = ContentUris.appendId(ContentUris.appendId(Uri.parse(getInstanceUri()).buildUpon(), startTime), maxResultTime);
    

    // Begin ascending, then later end first, then the adapter's two sort columns.
    final String sortOrder = String.format("%s ASC, end DESC, %s ASC, %s ASC", instanceColumns.getBegin(), eventColumns.getSortColumn(), eventColumns.getSecondarySortColumn());

    // A null projection returns every column in the provider's own order, so the fixed indexes
    // below depend on that order.
    final String[] projection = null;
    final String[] selectionArgs = null;
    final Cursor c = context.getContentResolver().query(builder.build(), projection, selection, selectionArgs, sortOrder);

    List list = new ArrayList();

    if (c != null) {
      while (c.moveToNext()) {
        CalendarEventInstance instance = new CalendarEventInstance();
        instance.setAccount(account);
        instance.setEventId(c.getInt(0));
        // The day values from columns 1 and 7 are overwritten below by days recomputed from the
        // millis.
        instance.setEndJulianDay(c.getInt(1));
        instance.setDescription(c.getString(3));
        instance.setVisibility(c.getInt(5));
        // Visibility 2 is treated as declined, and the row is dropped before its other columns are
        // read.
        if (excludeDeclined && instance.getVisibility() == 2)
          continue;
        instance.setLocation(c.getString(6));
        instance.setBeginJulianDay(c.getInt(7));
        instance.setOrganizer(c.getString(8));
        instance.setOrganizerName(c.getString(9));
        // Column 8 holds the recurrence rule. getOrganizer turns blank into null, so only a
        // non-blank rule drops the row.
        if (hideRecurring && instance.getOrganizer() != null)
          continue;
        instance.setAllDay(c.getInt(10) != 0);
        // Column 11 is what getColor returns, through the status alias.
        instance.setStatus(c.getInt(11));
        instance.setSyncTime(c.getLong(12));
        instance.setCalendarName(c.getString(13));
        instance.setName(c.getString(14));
        instance.setBeginMillis(c.getLong(16));
        instance.setModifiedTime(c.getLong(17));
        instance.setEndMillis(c.getLong(19));
        // Column 23 becomes the title, through the accountName alias, and is the id
        // createViewIntent sends.
        instance.setAccountName(c.getString(23));
        instance.setResponseStatus(0);

        // time is reused from the range computation, so these conversions use the default zone.
        time.set(instance.getBeginMillis());
        int beginJulianDay = Time.getJulianDay(instance.getBeginMillis(), time.gmtoff);
        // Minute of the day, so 14:30 gives 870.
        int beginMinute = time.hour * 60 + time.minute;
        time.set(instance.getEndMillis());
        int endJulianDay = Time.getJulianDay(instance.getEndMillis(), time.gmtoff);
        int endMinute = time.hour * 60 + time.minute;

        // an event ending at midnight ends at the end of the previous day
        if (endMinute == 0 && endJulianDay > beginJulianDay) {
          // Example: 22:00 on day J to 00:00 on day J + 1 becomes end day J at minute 1440, so the
          // event does not show on J + 1.
          endMinute = 24 * 60;
          endJulianDay--;
        }

        instance.setBeginJulianDay(beginJulianDay);
        instance.setEndJulianDay(endJulianDay);
        instance.setBeginMinute(beginMinute);
        instance.setEndMinute(endMinute);

        if (instance.isAllDay()) {
          // All-day bounds go through DateTimeUtils.toUtcMillis with a null zone. compareEvents
          // and createEditIntent later convert all-day millis back with toLocalMillis and "UTC".
          instance.setBeginMillis(DateTimeUtils.toUtcMillis(instance.getBeginMillis(), null));
          instance.setEndMillis(DateTimeUtils.toUtcMillis(instance.getEndMillis(), null));
        }

        if (expandEvents) {
          // one copy per day the event spans, starting from the day after startTime
          while (instance.getBeginJulianDay() <= instance.getEndJulianDay()) {
            try {
              // Example: an event spanning J to J + 2 with startDay J + 1 gives clones with begin
              // days J + 1 and J + 2. Each clone shares the account and keeps the original millis
              // and end day.
              if (instance.getBeginJulianDay() >= startDay)
                list.add((CalendarEventInstance) instance.clone());
            } catch (CloneNotSupportedException e) {}
            // The original only serves as a cursor over the days and is never added itself.
            instance.setBeginJulianDay(instance.getBeginJulianDay() + 1);
          }
        } else {
          // Without expansion one instance is kept, even if it begins before startDay.
          list.add(instance);
        }
      }

      c.close();
    }

    return list;
  }

  @Override
  public List queryCalendars(CalendarProvider account, Context context, boolean showFiltered) {
    final String[] projection = null;
    final String selection = null;
    final String[] selectionArgs = null;
    final String sortOrder = null;
    // Reads every calendar with no filter or ordering, and the null projection makes positions 0
    // to 6 follow TouchDown's table.
    final Cursor c = context.getContentResolver().query(Uri.parse(getCalendarUri()), projection, selection, selectionArgs, sortOrder);

    List list = new ArrayList();
    if (c != null) {
      while (c.moveToNext()) {
        CalendarInfo calendarInfo = new CalendarInfo();
        calendarInfo.setCalendarId(c.getString(0));
        calendarInfo.setDisplayName(c.getString(1));
        calendarInfo.setTimezone(c.getString(2));
        calendarInfo.setAccountName(c.getString(3));
        // Every calendar gets contributor access and sync turned on, whatever the table holds.
        calendarInfo.setCalendarType(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR);
        calendarInfo.setSyncEvents(1);
        // Column 5 is the hidden flag, so 0 gives visibility 1 and 1 gives 0.
        calendarInfo.setVisibility(1 - c.getInt(5));
        calendarInfo.setColor(c.getInt(6));
        calendarInfo.setProvider(account);
        list.add(calendarInfo);
      }

      c.close();
    }

    return list;
  }

  @Override
  public void launchCalendar(Context context, boolean useActivity2, long startMillis) {
    // Opens TouchDown's day view through a windroid action.
    Intent intent = new Intent("windroid.VIEW_CALENDAR_DAY");
    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED + Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      // Any exception, such as no app handling the action, is swallowed, so the call just does
      // nothing.
      context.startActivity(intent);
    } catch (Exception exception) {}
  }

  @Override
  public Intent createEditIntent(CalendarEventInstance instance) {
    final Intent intent = new Intent("windroid.EDIT_EVENT");
    if (instance != null) {
      // A nonzero id opens that event. Zero builds a new one prefilled from the instance.
      if (instance.getEventId() != 0L)
        intent.putExtra("windroid.extra.ITEM_ID", instance.getEventId());
      else {
        if (instance.getCalendarName() != null)
          intent.putExtra(Intent.EXTRA_SUBJECT, instance.getCalendarName());

        intent.putExtra(Intent.EXTRA_TEXT, instance.getDescription());
        intent.putExtra("windroid.extra.EVENT_LOCATION", instance.getLocation());
        if (instance.isAllDay()) {
          // All-day bounds are held at UTC midnight, so they pass through toLocalMillis with
          // "UTC". Timed bounds go as they are.
          intent.putExtra("windroid.extra.START_TIME", DateTimeUtils.toLocalMillis(instance.getBeginMillis(), "UTC"));
          intent.putExtra("windroid.extra.END_TIME", DateTimeUtils.toLocalMillis(instance.getEndMillis(), "UTC"));
        } else {
          intent.putExtra("windroid.extra.START_TIME", instance.getBeginMillis());
          intent.putExtra("windroid.extra.END_TIME", instance.getEndMillis());
        }
      }
    }
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    return intent;
  }

}

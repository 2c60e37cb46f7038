/*
 * Configures ProviderAdapter for the com.lge.calendar authority and package, with LaunchActivity
 * and AgendaActivity. It uses the same basic calendar, reminder and default event column sets as
 * the Google adapter.
 */
package com.ixnoto.widgets.core.calendar.model;

class LgCalendarProvider extends ProviderAdapter {
  public LgCalendarProvider() {
    super(ProviderType.LG_CALENDAR.ordinal(),
          "content://com.lge.calendar/calendars",
          "content://com.lge.calendar/events",
          "content://com.lge.calendar/instances/when",
          "content://com.lge.calendar/reminders",
          "vnd.android.cursor.item/event",
          "com.lge.calendar",
          ".LaunchActivity",
          ".AgendaActivity",
          "LG",
          new CalendarColumnsBasic(),
          new ReminderColumns(),
          new DefaultEventColumns());
  }
}

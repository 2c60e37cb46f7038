/*
 * Configures ProviderAdapter for the calendarEx authority with its own eventEx item MIME type, and
 * the com.motorola.calendar package with LaunchActivity and DayActivity. The column sets are the
 * basic ones the Google adapter also uses.
 */
package com.ixnoto.widgets.core.calendar.model;

class MotorolaCorporateProvider extends ProviderAdapter {
  public MotorolaCorporateProvider() {
    super(ProviderType.MOTOROLA_DROID_CORP.ordinal(),
          "content://calendarEx/calendars",
          "content://calendarEx/events",
          "content://calendarEx/instances/when",
          "content://calendarEx/reminders",
          "vnd.android.cursor.item/eventEx",
          "com.motorola.calendar",
          ".LaunchActivity",
          ".DayActivity",
          "Droid Corporate",
          new CalendarColumnsBasic(),
          new ReminderColumns(),
          new DefaultEventColumns());
  }
}

/*
 * Configures ProviderAdapter for the stock com.android.calendar provider under the GOOGLE_API_8
 * ordinal. It uses the shared URI constants, LaunchActivity and AgendaActivity in that package,
 * and the basic calendar, reminder and default event column sets.
 */
package com.ixnoto.widgets.core.calendar.model;

class GoogleApi8Provider extends ProviderAdapter {
  public GoogleApi8Provider() {
    super(ProviderType.GOOGLE_API_8.ordinal(),
          CalendarUris.calendarsUri.toString(),
          EventUris.eventsUri.toString(),
          InstanceUris.instancesUri.toString(),
          ReminderUris.remindersUri.toString(),
          "vnd.android.cursor.item/event",
          "com.android.calendar",
          ".LaunchActivity",
          ".AgendaActivity",
          "Google (API 2.2+)",
          new CalendarColumnsBasic(),
          new ReminderColumns(),
          new DefaultEventColumns());
  }
}

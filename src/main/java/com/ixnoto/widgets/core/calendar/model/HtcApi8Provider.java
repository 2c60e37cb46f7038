/*
 * Has the same package, activities and column sets as HtcApi1Provider. Its URIs come from the
 * shared com.android.calendar constants, and it is labelled HTC Google (API 2.2+).
 */
package com.ixnoto.widgets.core.calendar.model;

class HtcApi8Provider extends ProviderAdapter {
  public HtcApi8Provider() {
    super(ProviderType.HTC_API_8.ordinal(),
          CalendarUris.calendarsUri.toString(),
          EventUris.eventsUri.toString(),
          InstanceUris.instancesUri.toString(),
          ReminderUris.remindersUri.toString(),
          "vnd.android.cursor.item/event",
          "com.htc.calendar",
          ".MonthActivity",
          ".DayEventListActivity",
          "HTC Google (API 2.2+)",
          new CalendarColumnsBasic(),
          new ReminderColumns(),
          new DefaultEventColumns());
  }
}

package com.ixnoto.widgets.core.calendar.model;

class HtcApi1Provider extends ProviderAdapter {
  public HtcApi1Provider() {
    super(ProviderType.HTC_API_1.ordinal(),
          "content://calendar/calendars",
          "content://calendar/events",
          "content://calendar/instances/when",
          "content://calendar/reminders",
          "vnd.android.cursor.item/event",
          "com.htc.calendar",
          ".MonthActivity",
          ".DayEventListActivity",
          "HTC Google",
          new CalendarColumnsBasic(),
          new ReminderColumns(),
          new DefaultEventColumns());
  }
}

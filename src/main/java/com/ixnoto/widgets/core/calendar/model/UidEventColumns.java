/*
 * Names the instance columns for TouchDownProvider. It matches DefaultEventColumns except that the
 * event id comes from event_uid and the row id from the event_id column.
 */
package com.ixnoto.widgets.core.calendar.model;

class UidEventColumns implements EventColumnNames {
  @Override
  public String getBegin() {
    return "begin";
  }

  @Override
  public String getEnd() {
    return "end";
  }

  @Override
  public String getStartDay() {
    return "startDay";
  }

  @Override
  public String getEndDay() {
    return "endDay";
  }

  @Override
  public String getStartMinute() {
    return "startMinute";
  }

  @Override
  public String getEndMinute() {
    return "endMinute";
  }

  @Override
  public String getEventId() {
    return "event_uid";
  }

  @Override
  public String getId() {
    return "event_id";
  }


}

/*
 * Gives the same instance column names as DefaultEventColumns, getter for getter: begin and end,
 * start and end Julian day and minute, event_id for the event and _id for the row.
 */
package com.ixnoto.widgets.core.calendar.model;

class EventColumns implements EventColumnNames {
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
    return "event_id";
  }

  @Override
  public String getId() {
    return "_id";
  }
}

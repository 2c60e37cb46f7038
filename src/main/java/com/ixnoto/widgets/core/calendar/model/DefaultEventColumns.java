/*
 * Names the instance columns for ProviderAdapter and is used by every adapter here except
 * TouchDownProvider. The event id comes from event_id and the row id from _id, while
 * UidEventColumns differs on both.
 */
package com.ixnoto.widgets.core.calendar.model;

class DefaultEventColumns implements EventColumnNames {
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

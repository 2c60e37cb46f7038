package com.ixnoto.widgets.core.calendar.model;

/**
 * Same getters as CalendarColumnsBasic, but visibility comes from "visible", the account from
 * "account_name", and display name, color, access level and timezone use the calendar_ prefix.
 */
class CalendarColumnsV2 implements CalendarColumnNames {
  @Override
  public String getName() {
    return "name";
  }

  @Override
  public String getDisplayName() {
    return "calendar_displayName";
  }

  @Override
  public String getVisible() {
    return "visible";
  }

  @Override
  public String getSyncEvents() {
    return "sync_events";
  }

  @Override
  public String getAccountName() {
    return "account_name";
  }

  @Override
  public String getColor() {
    return "calendar_color";
  }

  @Override
  public String getOwnerAccount() {
    return "ownerAccount";
  }

  @Override
  public String getAccessLevel() {
    return "calendar_access_level";
  }

  @Override
  public String getTimezone() {
    return "calendar_timezone";
  }

}

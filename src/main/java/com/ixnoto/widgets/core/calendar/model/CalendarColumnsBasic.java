/*
 * Supplies the calendar-table column names for the CalendarColumnNames getters, and
 * GoogleApi8Provider, HtcApi1Provider, HtcApi8Provider, LgCalendarProvider and
 * MotorolaCorporateProvider each pass one to ProviderAdapter.
 */
package com.ixnoto.widgets.core.calendar.model;

class CalendarColumnsBasic implements CalendarColumnNames {
  @Override
  public String getName() {
    return "name";
  }

  @Override
  public String getDisplayName() {
    return "displayName";
  }

  @Override
  public String getVisible() {
    // Visibility is read from the "selected" column.
    return "selected";
  }

  @Override
  public String getSyncEvents() {
    return "sync_events";
  }
  
  @Override
  public String getAccountName() {
    // The account comes from "_sync_account".
    return "_sync_account";
  }

  @Override
  public String getColor() {
    return "color";
  }

  @Override
  public String getOwnerAccount() {
    return "ownerAccount";
  }

  @Override
  public String getAccessLevel() {
    return "access_level";
  }

  @Override
  public String getTimezone() {
    return "timezone";
  }
}

/*
 * Gives TouchDownProvider the calendar-table names, with several getters returning aliased
 * expressions instead of bare columns.
 */
package com.ixnoto.widgets.core.calendar.model;

// Column expressions with SQL aliases that map TouchDown's calendar table onto the common column names
class TouchDownCalendarColumns implements CalendarColumnNames {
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
    // The hidden flag comes back under the name selected, so a 1 there means hidden.
    // TouchDownProvider.queryCalendars turns it into visibility as 1 minus the value.
    return "hidden as selected";
  }

  @Override
  public String getSyncEvents() {
    // No column backs sync_events, so SQL NULL fills it under the common name.
    return "NULL AS sync_events";
  }

  @Override
  public String getAccountName() {
    return "Touchdown AS account_name";
  }

  @Override
  public String getColor() {
    return "color";
  }

  @Override
  public String getOwnerAccount() {
    // ownerAccount is likewise filled with SQL NULL.
    return "NULL AS ownerAccount";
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

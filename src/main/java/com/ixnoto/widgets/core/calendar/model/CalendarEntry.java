/*
 * Mutable holder for one calendar event's fields, which TouchDownProvider fills from cursor rows
 * and CalendarEventInstance extends with timing. Only setTimeZone and getOrganizer change what
 * they are given; every other accessor stores or returns the value as is. The alias accessors at
 * the end read and write the fields of other getters, so a write through either name shows through
 * both. For example, setColor(5) makes getStatus() return 5, and setRecurrenceRule writes the
 * value that getOrganizer returns.
 */
package com.ixnoto.widgets.core.calendar.model;

import java.util.TimeZone;

public class CalendarEntry {
  private String description;
  
  private String accountName;
  
  private String recurrence;
  
  private String location;
  
  private String name;
  
  private String organizerName;
  
  private String organizer;
  
  private String calendarName;
  
  private String timeZone;
  
  /**
   * Zero means no stored event, and TouchDownProvider.createEditIntent then builds a blank editor
   * prefilled from the other fields.
   */
  private long eventId;
  
  private long syncTime;
  
  private long modifiedTime;
  
  private CalendarProvider account;
  
  private long originalId;
  
  /**
   * Also carries the colour through setColor and getColor.
   */
  private int status;
  
  private int responseStatus;
  
  private int visibility;
  
  private boolean allDay;

  public String getName() {
    return this.name;
  }

  public void setStatus(int eventStatus) {
    this.status = eventStatus;
  }

  public void setModifiedTime(long modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  public void setAccount(CalendarProvider account) {
    this.account = account;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setAllDay(boolean allDay) {
    this.allDay = allDay;
  }

  public String getCalendarName() {
    return this.calendarName;
  }

  public void setVisibility(int visibility) {
    this.visibility = visibility;
  }

  public void setSyncTime(long syncTime) {
    this.syncTime = syncTime;
  }

  public void setCalendarName(String calendarName) {
    this.calendarName = calendarName;
  }

  public String getAccountName() {
    return this.accountName;
  }

  public void setResponseStatus(int responseStatus) {
    this.responseStatus = responseStatus;
  }

  public void setOriginalId(long originalId) {
    this.originalId = originalId;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public String getLocation() {
    return this.location;
  }

  public void setEventId(long id) {
    this.eventId = id;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getStatus() {
    return this.status;
  }

  public void setTimeZone(String timezone) {
    this.timeZone = timezone;
    // A null or empty zone falls back to TimeZone.getDefault().getID(), so after any call the
    // field is neither null nor empty. It is null only before the first call.
    if (timezone == null || timezone.length() == 0)
      this.timeZone = TimeZone.getDefault().getID();
  }

  public long getModifiedTime() {
    return this.modifiedTime;
  }

  public void setRecurrence(String recurrence) {
    this.recurrence = recurrence;
  }

  public long getSyncTime() {
    return this.syncTime;
  }

  public void setOrganizer(String organizer) {
    this.organizer = organizer;
  }

  public String getTimeZone() {
    return this.timeZone;
  }

  public void setOrganizerName(String organizerName) {
    this.organizerName = organizerName;
  }

  public boolean isAllDay() {
    return this.allDay;
  }

  public String getOrganizer() {
    // Null, blank and whitespace-only values all read as null, so a rule of "  " counts as none,
    // while non-blank values come back untrimmed. getRecurrenceRule and getRecurrence go through
    // here, so the same rule applies to them.
    if (organizer != null && !organizer.trim().equals(""))
      return organizer;
    return null;
  }

  public int getVisibility() {
    return this.visibility;
  }

  public CalendarProvider getAccount() {
    return this.account;
  }

  public long getEventId() {
    return this.eventId;
  }

  /*
   * The names the queries, the agenda and QuickAdd use: the title is held in accountName, the
   * calendar id in name, the colour in status, the recurrence rule in organizer and the contact id
   * of a birthday in calendarName.
   */
  public void setTitle(String title) {
    setAccountName(title);
  }

  public String getTitle() {
    return getAccountName();
  }

  public void setCalendarId(String calendarId) {
    setName(calendarId);
  }

  public String getCalendarId() {
    return getName();
  }

  public void setColor(int color) {
    // Colour and status share one int, so setting either replaces the other.
    setStatus(color);
  }

  public int getColor() {
    return getStatus();
  }

  public void setProvider(CalendarProvider provider) {
    setAccount(provider);
  }

  public void setEventId(String id) {
    // Parses decimal text, so "42" sets 42, and null or non-numeric text throws
    // NumberFormatException.
    setEventId(Long.parseLong(id));
  }

  public void setRecurrenceRule(String rrule) {
    // The rule lands in organizer, so it replaces any organizer value already held.
    setOrganizer(rrule);
  }

  public String getRecurrenceRule() {
    return getOrganizer();
  }

  /**
   * Reads the organizer field, where setRecurrenceRule and buildRecurrenceRule store the rule, not
   * the field written by setRecurrence.
   */
  public String getRecurrence() {
    return getOrganizer();
  }

  public String getTimezone() {
    return getTimeZone();
  }

  public void setContactId(String contactId) {
    setCalendarName(contactId);
  }
}

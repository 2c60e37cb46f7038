/*
 * Holds the com.android.calendar events and deleted_events URIs, and GoogleApi8Provider and
 * HtcApi8Provider pass eventsUri as their events URI.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class EventUris implements BaseColumns {
  /**
   * The sync account and sync id column names.
   */
  private static final String[] calendarSyncColumns = {"_sync_account", "_sync_id"};

  private static final String[] attendeeColumns = {"attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType", "attendeeStatus"};

  public static final Uri eventsUri = Uri.parse("content://com.android.calendar/events");

  public static final Uri deletedEventsUri = Uri.parse("content://com.android.calendar/deleted_events");
}

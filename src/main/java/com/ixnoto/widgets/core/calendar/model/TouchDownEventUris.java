/*
 * Holds the TouchDownExt allevents and deleted_events URIs. TouchDownProvider passes allEventsUri
 * as its events URI, and TouchDownInstanceUris repeats that same path for instances.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class TouchDownEventUris implements BaseColumns {
  private static final String[] touchDownSyncColumns = {"_sync_account", "_sync_id"};

  private static final String[] touchDownAttendeeColumns = {"attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType", "attendeeStatus"};

  public static final Uri allEventsUri = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/allevents");

  public static final Uri deletedEventsUri = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/deleted_events");
}

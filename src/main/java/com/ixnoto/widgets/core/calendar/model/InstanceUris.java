/*
 * Holds two com.android.calendar instance URIs: instances/when, which the API-8 Google and HTC
 * adapters use, and instances/whenbyday.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class InstanceUris implements BaseColumns {
  public static final Uri instancesUri = Uri.parse("content://com.android.calendar/instances/when");

  public static final Uri instancesByDayUri = Uri.parse("content://com.android.calendar/instances/whenbyday");
}

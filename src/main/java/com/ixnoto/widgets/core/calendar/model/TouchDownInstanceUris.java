/*
 * allEventsUri repeats TouchDownEventUris.allEventsUri, so TouchDownProvider queries instances
 * from the allevents path. instancesByDayUri points at instances/whenbyday.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class TouchDownInstanceUris implements BaseColumns {
  public static final Uri allEventsUri = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/allevents");

  public static final Uri instancesByDayUri = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/instances/whenbyday");
}

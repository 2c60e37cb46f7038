/*
 * Holds the TouchDownExt calendars URI, which TouchDownProvider passes as its calendar URI.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.net.Uri;
import android.provider.BaseColumns;

public class TouchDownCalendarUris implements BaseColumns {
  public static final Uri calendarsUri = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/calendars");
}

/*
 * Holds the com.android.calendar calendars URI, whose string form GoogleApi8Provider and
 * HtcApi8Provider pass to ProviderAdapter.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.net.Uri;
import android.provider.BaseColumns;

public class CalendarUris implements BaseColumns {
  public static final Uri calendarsUri = Uri.parse("content://com.android.calendar/calendars");
}

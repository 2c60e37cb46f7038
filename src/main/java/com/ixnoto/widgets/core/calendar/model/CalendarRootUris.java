/*
 * Holds the root content URI of the com.android.calendar authority.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.net.Uri;

public final class CalendarRootUris {
  public static final Uri contentUri = Uri.parse("content://com.android.calendar");
}

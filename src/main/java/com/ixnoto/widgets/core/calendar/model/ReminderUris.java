/*
 * Holds the com.android.calendar reminders URI, which the API-8 Google and HTC adapters use.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ReminderUris implements BaseColumns {
  public static final Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");
}

package com.ixnoto.widgets.core.calendar.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class TouchDownReminderUris implements BaseColumns {
  /**
   * The reminders path under TouchDown's authority, paired with TouchDownReminderColumns.
   */
  public static final Uri remindersUri = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/reminders");
}

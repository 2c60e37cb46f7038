package com.ixnoto.widgets.core.calendar.model;

import android.net.Uri;

public final class TouchDownRootUris {
  /**
   * The TouchDown authority root. The other TouchDown Uris classes repeat it in full strings.
   */
  public static final Uri touchDownUri = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt");
}

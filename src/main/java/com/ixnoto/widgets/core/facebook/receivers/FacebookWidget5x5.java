/*
 * Subclass of FacebookWidget with an empty body, so every behaviour comes from the parent.
 */
package com.ixnoto.widgets.core.facebook.receivers;

import com.ixnoto.widgets.core.facebook.FacebookWidget;

public class FacebookWidget5x5 extends FacebookWidget {
}

/*
 * Subclass of FacebookWidget that adds no members, so it behaves exactly as its parent.
 */
package com.ixnoto.widgets.core.facebook.receivers;

import com.ixnoto.widgets.core.facebook.FacebookWidget;

public class FacebookWidget4x2 extends FacebookWidget {
}

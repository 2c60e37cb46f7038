/*
 * Subclass of FacebookWidget with no members of its own, giving another distinct class.
 */
package com.ixnoto.widgets.core.facebook.receivers;

import com.ixnoto.widgets.core.facebook.FacebookWidget;

public class FacebookWidget4x3 extends FacebookWidget {
}

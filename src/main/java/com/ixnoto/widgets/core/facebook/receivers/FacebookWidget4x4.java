/*
 * Adds nothing to FacebookWidget, so it inherits all of its behaviour as a separate class.
 */
package com.ixnoto.widgets.core.facebook.receivers;

import com.ixnoto.widgets.core.facebook.FacebookWidget;

public class FacebookWidget4x4 extends FacebookWidget {
}

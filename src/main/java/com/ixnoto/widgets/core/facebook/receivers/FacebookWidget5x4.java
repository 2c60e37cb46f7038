/*
 * Empty FacebookWidget subclass that exists as a class of its own with the parent's behaviour.
 */
package com.ixnoto.widgets.core.facebook.receivers;

import com.ixnoto.widgets.core.facebook.FacebookWidget;

public class FacebookWidget5x4 extends FacebookWidget {
}

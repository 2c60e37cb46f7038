/*
 * Inherits all behaviour from TwitterWidget and adds nothing; only its class name differs.
 */
package com.ixnoto.widgets.core.twitter.receivers;

import com.ixnoto.widgets.core.twitter.TwitterWidget;

public class TwitterWidget4x4 extends TwitterWidget
{

}

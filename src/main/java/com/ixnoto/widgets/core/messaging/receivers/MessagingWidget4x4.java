/*
 * Declares a distinct class that inherits all MessagingWidget behaviour unchanged.
 */
package com.ixnoto.widgets.core.messaging.receivers;

import com.ixnoto.widgets.core.messaging.MessagingWidget;

public class MessagingWidget4x4 extends MessagingWidget
{
}

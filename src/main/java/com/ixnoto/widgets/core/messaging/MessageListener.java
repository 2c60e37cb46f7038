/*
 * Callback that receives each message as a BaseMessageCursor.
 */
package com.ixnoto.widgets.core.messaging;

public interface MessageListener {
    void onMessage(BaseMessageCursor message);
}

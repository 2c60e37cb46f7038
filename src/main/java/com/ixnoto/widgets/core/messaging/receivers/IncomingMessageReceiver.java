package com.ixnoto.widgets.core.messaging.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnoto.widgets.core.messaging.MyMessagingContentProvider;

/**
 * Enabled by MessagingWidget.onEnabled. An incoming SMS refreshes the messaging widgets a little
 * later, once the messaging app has stored it.
 */
public class IncomingMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MyMessagingContentProvider.scheduleUpdate(context, System.currentTimeMillis() + 5000);
	}
}

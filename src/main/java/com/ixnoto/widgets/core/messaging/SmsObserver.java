/*
 * Registers itself for three content URIs and their descendants, then turns each change it did not
 * cause into a scheduleUpdate call on the provider, throttled against the last accepted change.
 * The provider's static context must be set before construction.
 */
package com.ixnoto.widgets.core.messaging;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.Log;

/**
 * Observes the SMS and MMS-SMS content and, for changes more than 50 ms
 * apart, passes a time two seconds ahead to the provider.
 */
class SmsObserver extends ContentObserver {
    /**
     * Starts at 0, so the first change always passes the 50 ms check.
     */
    private long lastChangeTime = 0;

    public SmsObserver(MyMessagingContentProvider messagingContentProvider) {
        super(null);

        ContentResolver resolver = MyMessagingContentProvider.context.getContentResolver();
        Uri smsUri = Uri.parse("content://sms");
        resolver.registerContentObserver(smsUri, true, this);

        Uri mmsSmsUri = Uri.parse("content://mms-sms");
        resolver.registerContentObserver(mmsSmsUri, true, this);

        Uri conversationsUri = Uri.parse("content://mms-sms/conversations");
        resolver.registerContentObserver(conversationsUri, true, this);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (!selfChange) {
            super.onChange(selfChange);
            long current = System.currentTimeMillis();
            long passed = current - lastChangeTime;
            Log.d("MyMessagingContentProvider", "SmsObserver passed = " + passed);
            // Only accepted changes update lastChangeTime: after an accepted change at 1000 ms,
            // one at 1030 ms gives passed 30 and is dropped, while one at 1080 ms schedules 3080
            // ms.
            if (passed > 50) {
                lastChangeTime = System.currentTimeMillis();
                MyMessagingContentProvider.scheduleUpdate(MyMessagingContentProvider.context, current + 2_000);
            } else {
                Log.d("MyMessagingContentProvider", "SmsObserver onChange passed < 50L");
            }
        }
    }
}

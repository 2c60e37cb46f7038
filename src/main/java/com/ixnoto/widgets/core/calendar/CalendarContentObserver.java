/*
 * Watches a calendar source's event URI and turns its change notifications into delayed refresh
 * requests on the owning CalendarContentProvider. watchSource registers this observer with the
 * content resolver from CalendarContentProvider.context. onChange throttles bursts of changes
 * through lastNotifyTime, the only mutable state, before calling provider.scheduleRefresh.
 */
package com.ixnoto.widgets.core.calendar;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import com.ixnoto.widgets.core.calendar.model.ProviderAdapter;

class CalendarContentObserver extends ContentObserver {
	//---------------------------------------------------------------------------------------------
    final CalendarContentProvider provider;
    /**
     * Wall-clock time of the last change that scheduled a refresh; 0 means none yet, so the first
     * change after watchSource is never throttled.
     */
    private long lastNotifyTime = 0;
	//---------------------------------------------------------------------------------------------
    public CalendarContentObserver(CalendarContentProvider provider) {
        // No Handler is passed, so onChange runs on whichever thread delivers the notification.
        super(null);
        this.provider = provider;
    }
	//---------------------------------------------------------------------------------------------
    public void watchSource(ProviderAdapter source) {
        lastNotifyTime = 0;
        ContentResolver cr = CalendarContentProvider.context.getContentResolver();

        String uriString = source.getEventUri();
        Uri uri = Uri.parse(uriString);

        // notifyForDescendants is false, so only changes reported for this exact URI arrive;
        // calling again with another source adds a second registration to the same observer.
        cr.registerContentObserver(uri, false, this);
    }
	//---------------------------------------------------------------------------------------------
    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }
	//---------------------------------------------------------------------------------------------
    @Override
    public void onChange(boolean selfChange) {
        if (selfChange) {
        	return;
        }
        super.onChange(selfChange);

        long start = System.currentTimeMillis();
        long diff = start - lastNotifyTime;

        // ignore changes within 2s of the last one; delay the refresh longer when changes keep coming
        if (diff > 2000) {
            lastNotifyTime = System.currentTimeMillis();
            if (diff < 15000) {
                diff = 7500;
            } else {
            	diff = 2000;
            }
            
            // Example: a change 5 s after the last scheduled one refreshes at start + 7.5 s; the
            // first change, or one more than 15 s later, refreshes at start + 2 s.
            long nextRefresh = start + diff;
            provider.scheduleRefresh(nextRefresh);
        }
    }
	//---------------------------------------------------------------------------------------------
}

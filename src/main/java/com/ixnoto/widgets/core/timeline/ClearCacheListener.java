/*
 * Handles a preference click by showing a short toast, then deleting every row from both the
 * Facebook and Twitter content providers, since neither delete passes a selection. Returning true
 * marks the click as handled.
 */
package com.ixnoto.widgets.core.timeline;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

import com.ixnoto.widgets.core.facebook.FacebookContentProvider;
import com.ixnoto.widgets.core.twitter.TwitterContentProvider;

class ClearCacheListener implements OnPreferenceClickListener {
	final TimelinePreferencesActivity activity;
	
	ClearCacheListener(TimelinePreferencesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Toast.makeText(activity, "Clearing Facebook & Twitter caches. Please wait...", Toast.LENGTH_SHORT).show();
		activity.getContentResolver().delete(FacebookContentProvider.CONTENT_URI, null, null);
		activity.getContentResolver().delete(TwitterContentProvider.contentUri, null, null);
		return true;
	}
}

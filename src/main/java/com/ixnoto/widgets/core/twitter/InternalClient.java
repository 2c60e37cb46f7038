/*
 * Keeps Twitter browsing inside this app: launch opens the Twitter site through the inherited
 * launchUrl, and launchStatus starts PostViewer in a new task with only the id as its ID extra,
 * returning false if starting it throws.
 */
package com.ixnoto.widgets.core.twitter;

import android.content.Context;
import android.content.Intent;

class InternalClient extends TwitterLauncher {

	public InternalClient() {
		super(LaunchType.INTERNAL.ordinal(), "Internal");
	}

	@Override
	public boolean launch(Context context) {
		return launchUrl(context, "http://twitter.com");
	}

	@Override
	public boolean launchStatus(Context context, String from, String screen_name, String id, long timestamp, String message, int viewMode) {
		Intent detailsIntent = new Intent(context, PostViewer.class);
		detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		detailsIntent.putExtra("ID", id);

        boolean retVal = false;
        try {
        	context.startActivity(detailsIntent);
        	retVal = true;
        } catch (Exception e) {
        }
        
        return retVal;
	}
}

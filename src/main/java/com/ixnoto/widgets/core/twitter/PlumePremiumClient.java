/*
 * Uses the same launching scheme as the non-premium launcher, aimed at a different package whose
 * activities keep the same class names: launch opens the main activity, and launchStatus opens the
 * widget context-menu activity with the post fields as extras. Both report false when
 * startActivity throws.
 */
package com.ixnoto.widgets.core.twitter;

import android.content.Context;
import android.content.Intent;

class PlumePremiumClient extends TwitterLauncher {

	public PlumePremiumClient() {
		super(LaunchType.PLUME_PREMIUM.ordinal(), "Plume Premium");
	}

	@Override
	public boolean launch(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName("com.levelup.touiteurpremium", "com.levelup.touiteur.TouiteurMain");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		boolean retVal = false;
		try {
			context.startActivity(intent);
			retVal = true;
		} catch (Exception e) {
		}
		return retVal;
	}

	@Override
	public boolean launchStatus(Context context, String from, String screen_name, String id, long timestamp, String message, int viewMode) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName("com.levelup.touiteurpremium", "com.levelup.touiteur.appwidgets.WidgetContextMenu");
		// Skipping toId and date for viewMode 2 means id is parsed only in other modes, where a
		// non-numeric id throws outside the try.
		if( viewMode != 2 ) {
			intent.putExtra("toId", Long.parseLong(id));
			intent.putExtra("date", timestamp);
		}
		intent.putExtra("toUser", from);
		intent.putExtra("tweetText", message);
		intent.putExtra("tweetSenderScreen", screen_name);
		intent.putExtra("tweetSender", screen_name);
		intent.putExtra("viewMode", viewMode);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
        boolean retVal = false;
        try {
        	context.startActivity(intent);
        	retVal = true;
        } catch (Exception e) {
        }
        
        return retVal;
	}
}

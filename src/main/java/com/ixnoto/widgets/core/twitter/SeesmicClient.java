/*
 * Opens Twitter views in another external client through explicit ACTION_VIEW intents carrying
 * Twitter web URLs: launch shows the site root, and launchStatus shows one status, except in
 * viewMode 2 where it defers to the inherited launchMessages.
 */
package com.ixnoto.widgets.core.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class SeesmicClient extends TwitterLauncher {

	public SeesmicClient() {
		super(LaunchType.SEESMIC.ordinal(), "Seesmic");
	}

	@Override
	public boolean launch(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("com.seesmic", "com.seesmic.ui.twitter.Tweet");
		intent.setData(Uri.parse("http://twitter.com"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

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
		boolean retVal = false;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		if( viewMode == 2 ) {
			retVal = launchMessages(context);
		} else {
			intent.setClassName("com.seesmic", "com.seesmic.ui.twitter.Tweet");
			intent.setData(Uri.parse("http://twitter.com/" + screen_name + "/status/" + id));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				context.startActivity(intent);
				retVal = true;
			} catch (Exception e) {
				// On failure the message is logged and false is returned.
				Log.e("TwitterApp", e.getMessage());
			}
		}

		return retVal;
	}
}

/*
 * Hands Twitter views to an external client app by explicit component name: launch opens its main
 * activity, and launchStatus opens its widget context-menu activity with the post fields as
 * extras. Each returns true only when startActivity does not throw, for example false when that
 * app is not installed.
 */
package com.ixnoto.widgets.core.twitter;

import android.content.Context;
import android.content.Intent;

class PlumeClient extends TwitterLauncher {

	public PlumeClient() {
		super(LaunchType.PLUME.ordinal(), "Plume");
	}

	@Override
	public boolean launch(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName("com.levelup.touiteur", "com.levelup.touiteur.TouiteurMain");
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
		intent.setClassName("com.levelup.touiteur", "com.levelup.touiteur.appwidgets.WidgetContextMenu");
		// In viewMode 2 toId and date are left out, so id is never parsed; otherwise a non-numeric
		// id throws NumberFormatException before the try is reached.
		if( viewMode != 2 )
		{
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

/*
 * Opens Twitter in a browser with twitter.com hash-bang URLs passed to launchUrl. The timeline,
 * mentions and messages each have a fixed URL, while launchStatus builds its URL from the screen
 * name and status id.
 */
package com.ixnoto.widgets.core.twitter;

import android.content.Context;

/**
 * Opens twitter.com in a browser; accountName, timestamp and message are ignored.
 */
class WebLauncher extends TwitterLauncher
{
	public WebLauncher()
	{
		super(LaunchType.WEB.ordinal(), "Web");
	}

	@Override
	public boolean launch(Context context)
	{
		return launchUrl(context, "http://twitter.com/#");
	}

	@Override
	public boolean launchStatus(Context context, String accountName, String screenName, String statusId, long timestamp,
			String message, int messageType)
	{
		// message type 2 is a direct message
		if (messageType == 2)
			return launchUrl(context, "http://twitter.com/#!/" + screenName + "/messages");
		else
			return launchUrl(context, "http://twitter.com/#!/" + screenName + "/status/" + statusId);
	}

	@Override
	public boolean launchMentions(Context context)
	{
		return launchUrl(context, "http://twitter.com/#!/mentions");
	}

	@Override
	public boolean launchMessages(Context context)
	{
		return launchUrl(context, "http://twitter.com/#!/messages");
	}
}

package com.ixnoto.widgets.core.twitter;

import android.content.Context;
import android.net.Uri;

class TwitterForAndroidLauncher extends TwitterLauncher
{
	public TwitterForAndroidLauncher()
	{
		super(LaunchType.TWITTER_FOR_ANDROID.ordinal(), "Twitter for Android");
	}

	@Override
	public boolean launch(Context context)
	{
		return launchUrl(context, "twitter://timeline");
	}

	@Override
	public boolean launchStatus(Context context, String accountName, String screenName, String statusId, long timestamp,
			String message, int messageType)
	{
		// message type 2 is a direct message
		if (messageType == 2)
			return launchMessages(context);
		Uri uri = Uri.parse("twitter://status").buildUpon().appendQueryParameter("account_name", screenName)
				.appendQueryParameter("status_id", statusId).build();
		return launchUri(context, uri);
	}

	@Override
	public boolean launchMentions(Context context)
	{
		return launchUrl(context, "twitter://mentions");
	}

	@Override
	public boolean launchMessages(Context context)
	{
		return launchUrl(context, "twitter://messages");
	}
}

/*
 * Base for the ways a widget can open Twitter. Each subclass builds a URI for the timeline, a
 * status, mentions or messages and hands it to launchUri, which fires an ACTION_VIEW Intent in a
 * new task and reports whether it started. LAUNCHERS holds one instance per client, and
 * launcherFor maps a stored type number to one of them.
 */
package com.ixnoto.widgets.core.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;

public abstract class TwitterLauncher
{
	/**
	 * Array position is the type number: the web launcher at 1 and the Twitter for Android
	 * launcher at 2 pass the matching LaunchType ordinals.
	 */
	public static final TwitterLauncher[]	LAUNCHERS				= { new InternalClient(), new WebLauncher(),
			new TwitterForAndroidLauncher(), new PlumeClient(), new PlumePremiumClient(), new SeesmicClient()		};

	public static TwitterLauncher launcherFor(int type)
	{
		TwitterLauncher launcher = null;
		try
		{
			// An index outside the array, such as 6 or -1, throws and falls back to the first
			// launcher, so a bad type never yields null.
			launcher = LAUNCHERS[type];
		}
		catch (Exception e)
		{
			Log.e("TwitterApp", e.getMessage());
			launcher = LAUNCHERS[0];
		}
		return launcher;
	}

	int		type;

	String	name;

	public TwitterLauncher(final int type, final String name)
	{
		this.type = type;
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public abstract boolean launch(Context context);

	protected boolean launchUri(Context context, Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// EXTRA_APPLICATION_ID set to this package lets a browser reuse one window for this app's
		// links.
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		intent.setData(uri);
		// NEW_TASK lets the start succeed from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		boolean isLaunched = false;
		try
		{
			// Any exception, such as no app handling the URI, leaves isLaunched false.
			context.startActivity(intent);
			isLaunched = true;
		}
		catch (Exception ex)
		{
		}
		return isLaunched;
	}

	protected boolean launchUrl(Context context, String url)
	{
		return launchUri(context, Uri.parse(url));
	}

	public abstract boolean launchStatus(Context context, String accountName, String screenName, String statusId,
			long timestamp, String message, int messageType);

	public String getName()
	{
		return name;
	}

	/**
	 * By default, mentions and messages open the main view; subclasses override these to open a
	 * direct target.
	 */
	public boolean launchMentions(Context context)
	{
		return launch(context);
	}

	public boolean launchMessages(Context context)
	{
		return launch(context);
	}
}

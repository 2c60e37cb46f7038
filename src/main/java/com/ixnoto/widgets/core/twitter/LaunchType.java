/*
 * Names the Twitter clients; their ordinals are the type numbers TwitterLauncher.launcherFor
 * accepts.
 */
package com.ixnoto.widgets.core.twitter;

public enum LaunchType
{
	INTERNAL, WEB, TWITTER_FOR_ANDROID, PLUME, PLUME_PREMIUM, SEESMIC
}

package com.ixnoto.widgets.core.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthSupport;

/**
 * <strong>Twitter Session tools</strong>
 * <p>
 * Provides functions that persist an access token and associated Twitter user
 * ID to stable storage in shared preferences.
 * Contains wrappers for retrieval and restoration of security token.
 */
public class TwitterSession {

	/**
	 * Get twitter user ID from shared preferences.
	 * <p/>
	 * 
	 * If not found it's retrieved through the Twitter API and stored.
	 */
	public static long getUserId(Context ctx, Twitter twitter) {

		// A stored user id of 0 means no id has been cached yet.
		SharedPreferences sp = ctx.getSharedPreferences("twitter-session", Context.MODE_PRIVATE);

		long userId = sp.getLong("user-id", 0l);

		try {
			if (userId == 0l) {
				// Without a client, one is built from the saved session. If no session exists, 0
				// is returned.
				if (twitter == null) {
					twitter = new TwitterFactory().getInstance();
					if (!TwitterSession.restoreSession(twitter, ctx))
						return 0l;
				}
				userId = twitter.getId();
				sp.edit().putLong("user-id", userId).commit();
			}
		} catch (IllegalStateException e) {
		} catch (TwitterException e) {
		}
		return userId;
	}

	/**
	 * Clears Shared Preferences store for Twitter session.
	 */
	public static void clearSession(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("twitter-session", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		// Removes token, secret and user id together. restoreSession returns false afterwards.
		e.clear();
		e.commit();
	}

	/**
	 * Saves a ring with OAuth access token and, if available, user ID in
	 * Shared Preferences for later reference by widget update operations.
	 * 
	 * @return result of committing the preferences
	 */
	public static boolean saveSession(OAuthSupport ring, Context ctx) {

		SharedPreferences sp = ctx.getSharedPreferences("twitter-session", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();

		try {
			e.putString("access-token", ring.getOAuthAccessToken().getToken());
			e.putString("access-secret", ring.getOAuthAccessToken().getTokenSecret());
			// Only a full Twitter client can report the user id. For other rings, any id already
			// stored is kept.
			if (ring instanceof Twitter) {
				e.putLong("user-id", ((Twitter) ring).getId());
			}
		} catch (TwitterException te) {
			// If the id lookup fails, the token and secret set above are still committed.
			te.printStackTrace();
		}

		return e.commit();
	}

	/**
	 * Retrieves the access token if present from Shared Preferences.
	 * Also sets Consumer Key and Secret for the supplied ring.
	 * 
	 * @return true if there is a saved access token and false otherwise
	 */
	public static boolean restoreSession(OAuthSupport ring, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("twitter-session", Context.MODE_PRIVATE);

		// Set consumer credentials
		//
		ring.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");

		try {
			// Try to restore previous session using saved
			// access token and secret.
			String token = sp.getString("access-token", null);
			String secret = sp.getString("access-secret", null);
			// Both token and secret must be present; if either is missing there is no session.
			if (token != null && secret != null) {
				AccessToken access = new AccessToken(token, secret);
				ring.setOAuthAccessToken(access);
				return true;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return false;
	}
}

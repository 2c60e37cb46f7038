/*
 * Checks that the login action of TwitterLoginActivity stores the session in the "twitter-session"
 * preferences, and that a fresh Twitter client can restore it as the signed-in user. It also
 * checks that starting the activity with the "logout" action leaves nothing to restore.
 */
package com.ixnoto.widgets.core.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixnoto.widgets.core.HostStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

@RunWith(RobolectricTestRunner.class)
public class TwitterLoginTest {

	@Test
	public void loginStoresTheSessionAndLogoutClearsIt() throws Exception {
		Application app = HostStandIns.register();
		TwitterHost.login(app);

		SharedPreferences session = app.getSharedPreferences("twitter-session", Context.MODE_PRIVATE);
		assertEquals("Twitter Login Completed", ShadowToast.getTextOfLatestToast());
		assertEquals(1001L, session.getLong("user-id", 0));
		// The token's "1001-" prefix ties it to the signed-in user's id, 1001, as seeded.
		assertTrue(session.getString("access-token", "").startsWith("1001-"));
		Twitter twitter = new TwitterFactory().getInstance();
		// restoreSession returns whether a stored session was found and applied to the given
		// client.
		assertTrue(TwitterSession.restoreSession(twitter, app));
		assertEquals("pat_reader", twitter.getScreenName());

		// No await follows setup, so the logout action has finished by the time setup returns.
		// After it, restoring fails and the stored user id reads as the default 0.
		Robolectric.buildActivity(TwitterLoginActivity.class, new Intent(app, TwitterLoginActivity.class).putExtra("action", "logout")).setup();
		assertFalse(TwitterSession.restoreSession(new TwitterFactory().getInstance(), app));
		assertEquals(0L, session.getLong("user-id", 0));
	}
}

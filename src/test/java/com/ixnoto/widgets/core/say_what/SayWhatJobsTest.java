/*
 * Drives the say-what 4x1 widget end to end under Robolectric. A placed bar is read back from the
 * shadow AppWidgetManager, taps on its views start the SayWhatActivity window, and sent posts are
 * checked by reading Facebook's stored rows or the newest tweet. The static helpers icon, bar,
 * open and facebookPosts are also used by SayWhatRulesTest. Each test begins with
 * SocialHost.start, which gives fresh service data and a newly opened preference store, and places
 * the widget before it reads the bar.
 */
package com.ixnoto.widgets.core.say_what;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.facebook.FacebookContentProvider;
import com.ixnoto.widgets.core.facebook.FacebookLoginActivity;
import com.ixnoto.widgets.core.facebook.FacebookUpdateDataService;
import com.ixnoto.widgets.core.say_what.receivers.SayWhatWidget4x1;
import com.ixnoto.widgets.core.timeline.SocialHost;
import com.ixnoto.widgets.core.twitter.TwitterLoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SayWhatJobsTest {

	/**
	 * Returns the drawable resource id that the social_services ImageView was created from, so
	 * tests can compare it directly with R.drawable.saywhat_f or saywhat_t.
	 */
	static int icon(View bar) {
		return shadowOf(((ImageView) bar.findViewById(R.id.social_services)).getDrawable()).getCreatedFromResId();
	}

	/** The bar as the home screen shows it now. */
	static View bar(Application app) {
		// Fetched anew on each call so the result reflects the latest views pushed for
		// SocialHost.ID, which is why the cycle test calls bar(app) again after every run.
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(SocialHost.ID);
	}

	/** Taps the bar: the floating window the tap opens. */
	static ActivityController<SayWhatActivity> open(Application app) throws Exception {
		// The click only starts an activity; Robolectric records that intent, and the window is
		// then built from that exact intent and taken through its setup lifecycle.
		bar(app).findViewById(R.id.say_what_entire_frame).performClick();
		return Robolectric.buildActivity(SayWhatActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	/** Facebook's stored posts after a reload, as the Facebook widget's data service fetches them. */
	static List<String> facebookPosts(Application app) throws Exception {
		// The service is started with ACTION_MAIN but does its work only when SocialHost.run
		// executes started services; run also zeroes lastUpdateTime, so a fetch right after an
		// earlier one is not held back.
		app.startService(new Intent(app, FacebookUpdateDataService.class).setAction(Intent.ACTION_MAIN));
		SocialHost.run(app);
		List<String> posts = new ArrayList<String>();
		// Reads only the MESSAGE column of the provider's main table; try-with-resources closes
		// the cursor once every row is copied.
		try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(FacebookContentProvider.CONTENT_URI, "main"), new String[] { "MESSAGE" }, null, null, null)) {
			while (c.moveToNext())
				posts.add(c.getString(0));
		}
		return posts;
	}

	@Test
	public void placedBarShowsTheFacebookIcon() throws Exception {
		Application app = SocialHost.start();
		View bar = Start.placeWidget(app, SayWhatWidget4x1.class);
		// A freshly placed bar starts on Facebook.
		assertEquals(R.drawable.saywhat_f, icon(bar));
	}

	@Test
	public void iconTapCyclesFacebookTwitterAndBackWithoutPro() throws Exception {
		Application app = SocialHost.start();
		Start.placeWidget(app, SayWhatWidget4x1.class);
		// Starting from Facebook, each tap moves to the other service, so three taps show Twitter,
		// Facebook, then Twitter again.
		int[] expected = { R.drawable.saywhat_t, R.drawable.saywhat_f, R.drawable.saywhat_t };
		for (int shown : expected) {
			bar(app).findViewById(R.id.social_services).performClick();
			// The tap's effect lands only once the started work is run, so reading the icon before
			// this would still show the old one.
			SocialHost.run(app);
			assertEquals(shown, icon(bar(app)));
		}
	}

	@Test
	public void barOpensTheWindowAndAStatusGoesToTheModesService() throws Exception {
		Application app = SocialHost.start();
		// Both sessions are needed because the first post goes to Facebook and the second to
		// Twitter within this one test.
		SocialHost.loginBoth(app);
		Start.placeWidget(app, SayWhatWidget4x1.class);
		SayWhatActivity window = open(app).get();
		// In Facebook mode the 140-character counter is hidden; it appears only after the switch
		// to Twitter below.
		assertEquals(View.GONE, window.countView.getVisibility());
		window.postText.append("Coffee anyone?");
		window.findViewById(R.id.share_status).performClick();
		// Sending completes off the main thread, so await idles the main looper until the window
		// finishes; the post is then read back through a fresh reload.
		SocialHost.await(window::isFinishing);
		assertTrue(facebookPosts(app).contains("Coffee anyone?"));

		window = open(app).get();
		window.findViewById(R.id.social_services).performClick(); // to Twitter
		assertEquals(View.VISIBLE, window.countView.getVisibility());
		window.postText.append("Tea for me");
		// Ten typed characters leave 140 - 10 = 130, shown as remaining/limit.
		assertEquals("130/140", window.countView.getText().toString());
		window.findViewById(R.id.share_status).performClick();
		SocialHost.await(window::isFinishing);
		assertEquals("Tea for me", SocialHost.newestTweet(app).getText());
		SocialHost.run(app); // the window asked for the bar to be redrawn
		// The window's switch to Twitter is stored, so after the redraw the bar shows the Twitter
		// icon too.
		assertEquals(R.drawable.saywhat_t, icon(bar(app)));
	}

	@Test
	public void accountButtonLogsInThroughTheSettingsAndLogsOut() throws Exception {
		Application app = SocialHost.start();
		Start.placeWidget(app, SayWhatWidget4x1.class);
		SayWhatActivity window = open(app).get();
		// One view serves as both login and logout; its text tells which, and it changes once the
		// settings return.
		TextView account = (TextView) window.findViewById(R.id.log_account_mode);
		assertEquals(app.getString(R.string.account_login), account.getText().toString());
		account.performClick();
		// The login button does not log in itself; it opens the say-what settings, and this intent
		// is kept so the result can later be delivered back to the window.
		Intent settingsIntent = shadowOf(app).getNextStartedActivity();
		SayWhatPreferencesActivity settings = Robolectric.buildActivity(SayWhatPreferencesActivity.class, settingsIntent).setup().get();
		// The settings' login entries carry explicit intents for each service's login activity;
		// SocialHost.login then runs them as the user would.
		Intent facebookLogin = settings.findPreference("FacebookAccountLogin").getIntent();
		Intent twitterLogin = settings.findPreference("TwitterAccountLogin").getIntent();
		assertEquals(FacebookLoginActivity.class.getName(), facebookLogin.getComponent().getClassName());
		assertEquals(TwitterLoginActivity.class.getName(), twitterLogin.getComponent().getClassName());
		SocialHost.login(app, facebookLogin);
		SocialHost.login(app, twitterLogin);
		settings.finish();
		// The window refreshes its button and send state only on receiving this result, which the
		// test delivers by hand with receiveResult against the stored request intent.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		shadowOf(window).receiveResult(settingsIntent, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.account_logout), account.getText().toString());
		assertTrue(window.findViewById(R.id.share_status).isEnabled());

		account.performClick(); // Facebook mode: Facebook's logout
		Intent logout = shadowOf(app).getNextStartedActivity();
		// Logout runs through the activity selected by the action extra; running it clears the
		// saved access_token.
		assertEquals("logout", logout.getStringExtra("action"));
		SocialHost.login(app, logout);
		assertNull(app.getSharedPreferences("facebook-session", 0).getString("access_token", null));
		assertEquals(app.getString(R.string.account_login), account.getText().toString());
		// With no session, the entry field is disabled as well as the send button.
		assertFalse(((EditText) window.findViewById(R.id.txt_post_status)).isEnabled());
	}
}

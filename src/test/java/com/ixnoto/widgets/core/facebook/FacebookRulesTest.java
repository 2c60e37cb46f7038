/*
 * Checks the rules the Facebook jobs rest on: a refused token ends the session, the wall-on-news
 * and client settings change what is listed and what a tap opens, a new status reaches the wall
 * after a reload, and clearing the cache drops rows and sync markers. setUp matches
 * FacebookJobsTest, with the same seeded server and reset store. Some reloads call
 * FacebookUpdateDataService.performUpdate directly; it returns null on success and an error
 * message otherwise.
 */
package com.ixnoto.widgets.core.facebook;

import static com.ixnoto.widgets.core.facebook.FacebookHost.ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.facebook.android.Facebook;
import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules the jobs rest on: an expired token, wall on news, the client a post opens in, clearing the cache. */
@RunWith(RobolectricTestRunner.class)
public class FacebookRulesTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = HostStandIns.register();
		FacebookHost.seed(host.FacebookServer.start());
		FacebookHost.start(app);
	}

	@Test
	public void aTokenTheServiceRefusesWithCode190ClearsTheSession() {
		SharedPreferences session = app.getSharedPreferences("facebook-session", 0);
		session.edit().putString("access_token", "expired").putLong("expires_in", 0).commit();
		// The server refuses the forged token, so the first call gives the re-login hint and drops
		// the token; the second call, with no token left, fails with the other message. The second
		// message depends on the first call having cleared the session.
		assertEquals("Facebook update failed. Please try re-login.", FacebookUpdateDataService.performUpdate(app, true));
		assertFalse(session.contains("access_token"));
		assertEquals("Facebook update failed. Please re-login!", FacebookUpdateDataService.performUpdate(app, true));
	}

	@Test
	public void wallOnNewsListsBothAndTheSettingsCloseWithARefresh() throws Exception {
		FacebookHost.login(app);
		FacebookHost.placeAndConfigure(app);
		ActivityController<FacebookPreferencesActivity> screen = FacebookHost.settings(app);
		CheckBoxPreference wallOnNews = (CheckBoxPreference) screen.get().findPreference("FacebookShowWallOnNews-%d");
		// The change listener is called directly, so only its own work runs, not a click.
		wallOnNews.getOnPreferenceChangeListener().onPreferenceChange(wallOnNews, true);
		ListPreference client = (ListPreference) screen.get().findPreference("FacebookIntegrateWith-%d");
		assertEquals("Facebook for Android", client.getEntries()[1]);
		FacebookHost.close(screen);
		// Closing the settings starts one REFRESH for widget ID; a null next start shows no second
		// one is pending.
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals("com.ixnoto.widgets.core.action.REFRESH", refresh.getAction());
		assertEquals(ID, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertNull(shadowOf(app).getNextStartedService());

		Cursor c = FacebookHost.rows(app);
		// With wall posts on the news feed, all four seeded posts are listed, against two without
		// it.
		assertEquals(4, c.getCount());
		c.close();
	}

	@Test
	public void aPostOpensInTheChosenClientElseInTheViewer() throws Exception {
		FacebookHost.login(app);
		FacebookHost.placeAndConfigure(app);
		PreferenceStore.putString(app, ID, "FacebookIntegrateWith-%d", "1");
		PreferenceStore.commit();
		Cursor c = FacebookHost.rows(app);
		c.moveToFirst();
		String rowId = c.getString(FacebookColumn._ID.ordinal());
		String postId = c.getString(FacebookColumn.POST_ID.ordinal());
		c.close();
		click(rowId);
		assertEquals(Uri.parse("fb://post/" + postId + "?owner=200"), shadowOf(app).getNextStartedActivity().getData());

		PreferenceStore.putString(app, ID, "FacebookIntegrateWith-%d", "0");
		PreferenceStore.commit();
		click(rowId);
		// Value "0" opens PostViewer instead, given the row id in the ID extra.
		assertEquals(rowId, shadowOf(app).getNextStartedActivity().getStringExtra("ID"));
	}

	void click(String rowId) throws Exception {
		app.startService(new Intent(app, FacebookUpdateService.class).setAction("com.ixnoto.widgets.core.action.ITEM_CLICK")
				.setData(Uri.parse(rowId)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { ID }));
		Start.runStarted(app);
	}

	@Test
	public void aStatusPostedShowsOnTheWallAfterTheNextReloadBesideTheOlderPosts() throws Exception {
		FacebookHost.login(app);
		FacebookHost.placeAndConfigure(app);
		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		FacebookSession.loadSession(facebook, app);
		Bundle status = new Bundle();
		status.putString("message", "Out for a walk.");
		facebook.request("me/feed", status, "POST");
		// start is called again to clear the last reload time that placeAndConfigure set, before
		// this reload.
		FacebookHost.start(app);
		assertNull(FacebookUpdateDataService.performUpdate(app, true));
		PreferenceStore.putInt(app, ID, "FacebookView-%d", 1);
		PreferenceStore.commit();
		Cursor c = FacebookHost.rows(app);
		// Three wall rows: the new status first, then the two seeded wall posts.
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("Out for a walk.", c.getString(FacebookColumn.MESSAGE.ordinal()));
		c.close();
	}

	@Test
	public void clearCacheEmptiesTheTableAndForgetsTheSyncMarkers() throws Exception {
		FacebookHost.login(app);
		FacebookHost.placeAndConfigure(app);
		// A sync marker stored under id 0 lets the test see clearing remove it.
		PreferenceStore.putString(app, 0, "FacebookHomeSync", "123");
		PreferenceStore.commit();
		ActivityController<FacebookPreferencesActivity> screen = FacebookHost.settings(app);
		// The click listener is called with a null preference.
		screen.get().findPreference("CacheClear").getOnPreferenceClickListener().onPreferenceClick(null);
		assertEquals(0, FacebookHost.rows(app).getCount());
		assertNull(PreferenceStore.getString(app, 0, "FacebookHomeSync", null));
		assertNull(FacebookUpdateDataService.performUpdate(app, true));
		// With the markers gone, the next reload fetches the two news rows again.
		assertEquals(2, FacebookHost.rows(app).getCount());
	}
}

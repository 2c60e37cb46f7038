/*
 * Walks TimelinePreferencesActivity for one widget id. Its login entries log both services in, and
 * a reload fills five merged rows. Ticking the two stream checkboxes adds wall posts and mentions,
 * and CacheClear empties the rows. The logout entries then drop both sessions, and closing the
 * screen starts a refresh followed by a manual reload.
 */
package com.ixnoto.widgets.core.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.FacebookApp;
import com.ixnoto.widgets.core.twitter.TwitterLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TimelineSettingsTest {

	@Test
	public void settingsLogBothInAndOutClearBothCachesAndStoreTheStreamChoices() throws Exception {
		Application app = SocialHost.start();
		ActivityController<TimelinePreferencesActivity> screen = Robolectric.buildActivity(TimelinePreferencesActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, SocialHost.ID)).setup();
		TimelinePreferencesActivity settings = screen.get();
		// Each preference carries its login activity's intent; SocialHost.login runs it and
		// follows Twitter's sign-in through to the callback.
		SocialHost.login(app, settings.findPreference("FacebookAccountLogin").getIntent());
		SocialHost.login(app, settings.findPreference("TwitterAccountLogin").getIntent());
		app.startService(new Intent(app, TimelineUpdateService.class).setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD"));
		SocialHost.run(app);
		assertEquals(5, TimelineJobsTest.rows(app).size());

		// Each integration list offers one entry per FacebookApp value and one per
		// TwitterLauncher.LAUNCHERS item.
		assertEquals(FacebookApp.values().length, ((ListPreference) settings.findPreference("FacebookIntegrateWith-%d")).getEntries().length);
		assertEquals(TwitterLauncher.LAUNCHERS.length, ((ListPreference) settings.findPreference("TwitterIntegrateWith-%d")).getEntries().length);
		for (String key : new String[] { "FacebookShowWallOnNews-%d", "TwitterMentionsOnTimeline-%d" }) {
			CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
			// The change listener is called directly, as a tick would call it; the value must
			// reach PreferenceStore for this widget id, because the assertions below read it from
			// there.
			box.getOnPreferenceChangeListener().onPreferenceChange(box, true);
		}
		assertTrue(PreferenceStore.getBoolean(app, SocialHost.ID, "FacebookShowWallOnNews-%d", false));
		assertTrue(PreferenceStore.getBoolean(app, SocialHost.ID, "TwitterMentionsOnTimeline-%d", false));
		// friends now with the wall (2 more posts) and the mentions (the mention again, as a mention)
		assertEquals(8, TimelineJobsTest.rows(app).size());

		// Once the cache is cleared no stored rows remain, so the merged cursor is empty.
		settings.findPreference("CacheClear").getOnPreferenceClickListener().onPreferenceClick(null);
		assertEquals(0, TimelineJobsTest.rows(app).size());

		SocialHost.login(app, settings.findPreference("FacebookAccountLogout").getIntent());
		SocialHost.login(app, settings.findPreference("TwitterAccountLogout").getIntent());
		// Each service keeps its session in its own shared preferences file, under differently
		// spelled token keys: access_token and access-token.
		assertNull(app.getSharedPreferences("facebook-session", 0).getString("access_token", null));
		assertNull(app.getSharedPreferences("twitter-session", 0).getString("access-token", null));

		// closing the screen redraws and reloads the widget
		settings.finish();
		// The refresh and reload start as the screen is torn down, so the activity goes through
		// pause, stop and destroy before the started services are checked.
		screen.pause().stop().destroy();
		// REFRESH comes first, then a reload flagged as manual.
		assertEquals("com.ixnoto.widgets.core.action.REFRESH", shadowOf(app).getNextStartedService().getAction());
		Intent reload = shadowOf(app).getNextStartedService();
		assertEquals("com.ixnoto.widgets.core.action.ACTION_RELOAD", reload.getAction());
		assertTrue(reload.getBooleanExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", false));
	}
}

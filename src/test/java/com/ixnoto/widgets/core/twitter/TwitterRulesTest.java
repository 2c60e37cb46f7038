/*
 * Tests for the data service's rules, the provider's queries and the settings screen. setUp seeds
 * the server and zeroes the service's static lastUpdateTime through allowReload. Because that
 * field lives across tests in one process, without this the first reload of a test could be
 * skipped. column reads one column, newest first, and manualReload starts the data service with
 * the manual flag, then lets everything it starts finish.
 */
package com.ixnoto.widgets.core.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

@RunWith(RobolectricTestRunner.class)
public class TwitterRulesTest {
	private Application app;
	/**
	 * The main URI holds every stored row of every type. Per-widget URIs come from
	 * TwitterWidget.getContentUri.
	 */
	private final Uri main = Uri.parse("content://com.ixnoto.widgets.core.twitter.provider/main");

	@Before
	public void setUp() throws Exception {
		app = HostStandIns.register();
		TwitterHost.seed(host.TwitterServer.start());
		TwitterHost.allowReload();
	}

	private List<String> column(Uri uri, String[] projection, String column, String selection) {
		// "TIME DESC" makes the values newest first. The MESSAGE list compared in the reload test
		// relies on this order.
		Cursor c = app.getContentResolver().query(uri, projection, selection, null, "TIME DESC");
		List<String> values = new ArrayList<String>();
		while (c.moveToNext())
			values.add(c.getString(c.getColumnIndexOrThrow(column)));
		c.close();
		return values;
	}

	/**
	 * startService only records the start. TwitterHost.run then runs the started services and due
	 * alarms until none is left, so the toast and rows exist when this returns.
	 */
	private void manualReload() throws Exception {
		app.startService(new Intent(app, TwitterUpdateDataService.class).setAction(Intent.ACTION_MAIN)
				.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true));
		TwitterHost.run(app);
	}

	@Test
	public void withoutASessionReloadStoresNothingAndSaysItFailed() throws Exception {
		TwitterHost.place(app);
		// No login happened in this test, so the update has no session. It fails with a toast,
		// stores no row, leaves the widget list empty, and a direct performUpdate returns false
		// too.
		manualReload();
		assertEquals("Twitter update failed!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, column(main, null, "_ID", null).size());
		assertEquals(0, TwitterHost.rows(app).size());
		assertFalse(TwitterUpdateDataService.performUpdate(app, true));
	}

	@Test
	public void eachReloadReplacesTheRowsOfEachKindAndASecondOneWithin3sIsSkipped() throws Exception {
		TwitterHost.login(app);
		manualReload();
		Twitter alex = new TwitterFactory().getInstance();
		TwitterSession.restoreSession(alex, app);
		// A status is posted through a client holding the stored session, as a reply to status
		// 5002. It appears in the home rows only after a reload that is not skipped.
		alex.updateStatus(new twitter4j.StatusUpdate("Back home").inReplyToStatusId(5002));

		// This reload comes within 3 s of the previous one, so it is skipped. The three original
		// timeline rows stay and the new status is absent.
		manualReload();
		assertEquals("Twitter update skipped...", ShadowToast.getTextOfLatestToast());
		assertEquals(3, column(main, null, "_ID", "_TYPE=0").size());

		TwitterHost.allowReload();
		manualReload();
		assertEquals("Twitter update completed", ShadowToast.getTextOfLatestToast());
		// Newest first: the new status, then the retweet (shown with the original text), the
		// mention and the news tweet. The count is four, not seven, so the reload replaced the
		// three earlier rows instead of adding to them.
		assertEquals("[Back home, Morning headlines: http://example.com/news #daily, @pat_reader are you coming to the meetup?, Morning headlines: http://example.com/news #daily]",
				column(main, null, "MESSAGE", "_TYPE=0").toString());
		// Mentions and messages also stay at one row each after the second full reload.
		assertEquals(1, column(main, null, "_ID", "_TYPE=1").size());
		assertEquals(1, column(main, null, "_ID", "_TYPE=2").size());
	}

	@Test
	public void aWidgetQueryWithoutProjectionGivesAllColumnsAndTheViewChosen() throws Exception {
		TwitterHost.login(app);
		TwitterUpdateDataService.performUpdate(app, true);
		Uri widget = TwitterWidget.getContentUri(app, TwitterHost.ID);

		Cursor c = app.getContentResolver().query(widget, null, null, null, null);
		// With no projection, the widget query returns every PostColumn. The three rows are the
		// home timeline, the view shown by default.
		assertEquals(PostColumn.values().length, c.getColumnCount());
		assertEquals(3, c.getCount());
		c.close();

		// With these three preferences set for widget 1, the same query gives five rows: a -1 row,
		// the three timeline rows and the mention. They are sorted only so that the check does not
		// depend on row order.
		PreferenceStore.putBoolean(app, TwitterHost.ID, "TwitterMentionsOnTimeline-%d", true);
		PreferenceStore.putBoolean(app, TwitterHost.ID, "SonyScrollFix-%d", true);
		PreferenceStore.putInt(app, TwitterHost.ID, "ScrollSupport-%d", 1);
		PreferenceStore.commit();
		List<String> types = column(widget, null, "_TYPE", null);
		assertEquals("[-1, 0, 0, 0, 1]", sorted(types));
	}

	private static String sorted(List<String> values) {
		// Sorts the given list in place by numeric value. The values are small, so the subtraction
		// cannot overflow.
		java.util.Collections.sort(values, (a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
		return values.toString();
	}

	@Test
	public void settingsStoreTheChoicesClearTheCacheAndReloadOnClosing() throws Exception {
		TwitterHost.login(app);
		TwitterUpdateDataService.performUpdate(app, true);
		File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/cache/twitter");
		// The update has written avatar images to the external-storage cache. The clear-cache step
		// below is checked against this.
		assertTrue(cache.list().length > 0);

		ActivityController<TwitterPreferencesActivity> c = Robolectric.buildActivity(TwitterPreferencesActivity.class,
				new Intent(app, TwitterPreferencesActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, TwitterHost.ID)).setup();
		PreferenceActivity screen = c.get();
		// The preference key is the "%d" pattern itself. Entry 0 is "Internal", and the entry at
		// SEESMIC's ordinal is "Seesmic", so the entries follow LaunchType order.
		ListPreference integrate = (ListPreference) screen.findPreference("TwitterIntegrateWith-%d");
		assertEquals("Internal", integrate.getEntries()[0]);
		assertEquals("Seesmic", integrate.getEntries()[LaunchType.SEESMIC.ordinal()]);
		// The listener is called directly with the value "1", as a user's choice would be.
		integrate.getOnPreferenceChangeListener().onPreferenceChange(integrate, "1");

		android.preference.Preference clear = screen.findPreference("CacheClear");
		// Clearing empties the provider table at once. The cache files are awaited, because the
		// directory is empty or gone only later.
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		assertEquals(0, column(main, null, "_ID", null).size());
		TwitterHost.await(() -> cache.list() == null || cache.list().length == 0);

		// Forgets the services started so far, so that only those started by closing the screen
		// are read below.
		shadowOf(app).clearStartedServices();
		screen.finish();
		c.pause().stop().destroy();
		assertEquals("1", PreferenceStore.getString(app, TwitterHost.ID, "TwitterIntegrateWith-%d", null));
		// Closing starts exactly two services, REFRESH and then ACTION_RELOAD, and the last check
		// proves nothing else was started.
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals("com.ixnoto.widgets.core.action.REFRESH", refresh.getAction());
		assertEquals("com.ixnoto.widgets.core.action.ACTION_RELOAD", shadowOf(app).getNextStartedService().getAction());
		assertNull(shadowOf(app).getNextStartedService());
	}
}

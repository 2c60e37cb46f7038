/*
 * Drives the 4x4 home-screen widget from reload to tap. Each test signs in, places widget 1 and
 * reloads through TwitterUpdateService for that widget. It then reads rows both from the provider
 * and through TwitterHost.rows, which renders the widget list's RemoteViews as
 * "sender|source|message|time" strings. Clicks go to the view the widget manager holds, and
 * TwitterHost.run finishes the started services and alarms before each check.
 */
package com.ixnoto.widgets.core.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.DateTimeUtils;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x4;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterWidgetTest {
	private Application app;
	private final Uri main = Uri.parse("content://com.ixnoto.widgets.core.twitter.provider/main");

	@Before
	public void setUp() throws Exception {
		app = HostStandIns.register();
		TwitterHost.seed(host.TwitterServer.start());
		TwitterHost.allowReload();
	}

	private void reload() throws Exception {
		// Unlike TwitterRulesTest, this goes through the widget's update service and names widget
		// 1 in the intent.
		app.startService(new Intent(app, TwitterUpdateService.class).setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, TwitterHost.ID)
				.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true));
		TwitterHost.run(app);
	}

	private int count(String selection) {
		Cursor c = app.getContentResolver().query(main, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void reloadFillsTheTableAndTheWidgetListsNewestFirst() throws Exception {
		TwitterHost.login(app);
		TwitterHost.place(app);
		reload();

		// The seed holds three tweets, one mention and one direct message, stored as _TYPE 0, 1
		// and 2.
		assertEquals(3, count("_TYPE=0"));
		assertEquals(1, count("_TYPE=1"));
		assertEquals(1, count("_TYPE=2"));
		String avatar = host.TwitterServer.start().getBaseUrl() + "images/alex_dev.png";
		// The avatar file is named by String.hashCode of its full URL plus ".png", so the name
		// depends on the server's base URL.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/cache/twitter/" + avatar.hashCode() + ".png").exists());

		// The expected times use the same formatRelative call on the stored TIME values. The row
		// strings therefore match whatever relative text is produced at run time.
		Cursor c = app.getContentResolver().query(main, new String[] { "TIME" }, "_TYPE=0", null, "TIME DESC");
		String[] times = new String[3];
		for (int i = 0; c.moveToNext(); i++)
			times[i] = DateTimeUtils.formatRelative(app, c.getLong(0));
		c.close();
		// The retweet row shows the original sender with "RT by alex_dev" as source. The mention's
		// HTML source link is shown as its anchor text only.
		assertEquals(Arrays.asList("sam_news|RT by alex_dev|Morning headlines: http://example.com/news #daily|" + times[0],
				"alex_dev|Example Client|@pat_reader are you coming to the meetup?|" + times[1],
				"sam_news|web|Morning headlines: http://example.com/news #daily|" + times[2]), TwitterHost.rows(app));
	}

	@Test
	public void headerButtonsSwitchBetweenHomeMentionsAndMessages() throws Exception {
		TwitterHost.login(app);
		View widget = TwitterHost.place(app);
		reload();

		// Button 1 switches widget 1 to mentions, stored as TwitterView-1 = 1, and leaves one row.
		widget.findViewById(R.id.widget_button1).performClick();
		TwitterHost.run(app);
		assertEquals(1, PreferenceStore.getInt(app, TwitterHost.ID, "TwitterView-%d", 0));
		assertTrue(TwitterHost.rows(app).toString(), TwitterHost.rows(app).get(0).startsWith("alex_dev|Example Client|@pat_reader are you"));
		assertEquals(1, TwitterHost.rows(app).size());

		// The placed view is fetched again from the widget manager, so the next click goes to the
		// view it now holds.
		widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(TwitterHost.ID);
		widget.findViewById(R.id.widget_button3).performClick();
		TwitterHost.run(app);
		// A direct message row shows "sender > recipient" as header and an empty source.
		assertTrue(TwitterHost.rows(app).toString(), TwitterHost.rows(app).get(0).startsWith("alex_dev > pat_reader||Ping me when you are back|"));
		assertEquals(1, TwitterHost.rows(app).size());

		widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(TwitterHost.ID);
		widget.findViewById(R.id.widget_button2).performClick();
		TwitterHost.run(app);
		// Button 2 returns to the home timeline with its three rows.
		assertEquals(3, TwitterHost.rows(app).size());
	}

	@Test
	public void tappingATweetOpensItInTheChosenClient() throws Exception {
		TwitterHost.login(app);
		TwitterHost.place(app);
		reload();
		Cursor c = app.getContentResolver().query(main, null, "MESSAGE LIKE '@pat_reader%'", null, null);
		c.moveToFirst();
		// The first column is the row id that the viewer takes, and the third is the post id used
		// in the status link.
		String rowId = c.getString(0), postId = c.getString(2);
		c.close();

		// With no integration chosen, a tap opens PostViewer on the tapped row.
		tap(rowId);
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(PostViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(rowId, viewer.getStringExtra("ID"));

		// Choosing WEB makes the same tap open the post's status URL instead of the viewer.
		PreferenceStore.putString(app, TwitterHost.ID, "TwitterIntegrateWith-%d", Integer.toString(LaunchType.WEB.ordinal()));
		PreferenceStore.commit();
		tap(rowId);
		assertEquals("http://twitter.com/#!/alex_dev/status/" + postId, shadowOf(app).getNextStartedActivity().getDataString());
	}

	/**
	 * Calls onReceive on a new receiver directly instead of broadcasting. TwitterHost.run then
	 * finishes any services or alarms it started before the caller reads the started activity.
	 */
	private void tap(String rowId) throws Exception {
		// the home screen's click template, filled in with the row's id, reaches the widget's receiver
		new TwitterWidget4x4().onReceive(app, new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK").setClass(app, TwitterWidget4x4.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, TwitterHost.ID).putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", rowId));
		TwitterHost.run(app);
	}
}

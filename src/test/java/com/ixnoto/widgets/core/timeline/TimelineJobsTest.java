/*
 * Tests the merged timeline widget: the 4x4 placement's pro hook, the merged rows from both
 * services, the self and friends stream switch with row clicks forwarded to the owning service,
 * and posting from PostComposer. The rows helper is the core check. It first collects each stored
 * row's TIME from both providers, keyed by source index and id. It then walks the launcher's
 * cursor from SocialHost.timeline and asserts that times never rise. TimelineSettingsTest reuses
 * rows to count entries.
 */
package com.ixnoto.widgets.core.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.ProVersionChecker;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.FacebookContentProvider;
import com.ixnoto.widgets.core.facebook.FacebookUpdateService;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget4x4;
import com.ixnoto.widgets.core.twitter.TwitterContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

	/** Rows as "source icon|message" in the provider's order, which is checked against the stored times: newest first. */
	static List<String> rows(Application app) {
		// Keys are the source index, a space, then the row's _ID, so they match the merged
		// cursor's _ID; index 0 is Twitter and 1 is Facebook, following the tables array.
		Map<String, Long> times = new HashMap<String, Long>();
		Uri[] tables = { Uri.withAppendedPath(TwitterContentProvider.contentUri, "main"), Uri.withAppendedPath(FacebookContentProvider.CONTENT_URI, "main") };
		for (int source = 0; source < 2; source++)
			try (Cursor c = app.getContentResolver().query(tables[source], new String[] { "_ID", "TIME" }, null, null, null)) {
				while (c.moveToNext())
					times.put(source + " " + c.getString(0), c.getLong(1));
			}
		List<String> rows = new ArrayList<String>();
		// Starting above any possible time lets the first row pass; each later row must be no
		// newer than the one before it.
		long last = Long.MAX_VALUE;
		try (Cursor c = SocialHost.timeline(app)) {
			while (c.moveToNext()) {
				// A merged id absent from both tables would give null here and throw on unboxing,
				// so every merged row must exist in a source table.
				long time = times.get(c.getString(TimelineColumn._ID.ordinal()));
				assertTrue("newest first", time <= last);
				last = time;
				int icon = c.getInt(TimelineColumn.SOURCE_PIC.ordinal());
				// Icons other than the two service icons appear as '?', which no expected row
				// contains, so a wrong icon fails the contains checks.
				rows.add((icon == R.drawable.facebook_icon ? "f|" : icon == R.drawable.twitter_icon ? "t|" : "?|") + c.getString(TimelineColumn.MESSAGE.ordinal()));
			}
		}
		return rows;
	}

	@Test
	public void placedWidgetAsksForProWithTheStoreLink() throws Exception {
		Application app = SocialHost.start();
		View widget = Start.placeWidget(app, TimelineWidget4x4.class);
		TextView hook = (TextView) widget.findViewById(R.id.hook);
		assertEquals(app.getString(R.string.timeline_is_pro_only), hook.getText().toString());
		hook.performClick();
		// The hook opens the store page for ProVersionChecker.PRO_PACKAGE_NAME through a market:
		// URI.
		assertEquals("market://details?id=" + ProVersionChecker.PRO_PACKAGE_NAME, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void mergesBothSourcesNewestFirstWithTheirIcons() throws Exception {
		Application app = SocialHost.start();
		SocialHost.loginBoth(app);
		app.startService(new Intent(app, TimelineUpdateService.class).setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD"));
		// Runs the reload queued by the service start, with the update services' last-update times
		// cleared.
		SocialHost.run(app);
		List<String> rows = rows(app);
		// A retweet from an hour ago is the newest row; both services together give five rows.
		assertEquals("t|Morning headlines: http://example.com/news #daily", rows.get(0)); // sam_news's, retweeted by alex_dev an hour ago
		assertTrue(rows.contains("f|Back from the mountains, photos soon."));
		assertTrue(rows.contains("f|Worth a read on a rainy day."));
		assertTrue(rows.contains("t|@pat_reader are you coming to the meetup?"));
		assertEquals(5, rows.size());
	}

	@Test
	public void streamButtonsStoreSelfOrFriendsAndItemClicksGoToTheirService() throws Exception {
		Application app = SocialHost.start();
		SocialHost.loginBoth(app);
		app.startService(new Intent(app, TimelineUpdateService.class).setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD"));
		SocialHost.run(app);
		app.startService(new Intent(app, TimelineUpdateService.class).setAction("com.ixnoto.widgets.core.timeline.action.ACTION_SHOW_SELF_STREAM")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, SocialHost.ID));
		SocialHost.run(app);
		// The self stream is stored as 0; the default of 1 makes this check fail if nothing was
		// written.
		assertEquals(0, PreferenceStore.getInt(app, SocialHost.ID, "TimelineView-%d", 1));
		// self: own wall and mentions
		List<String> self = rows(app);
		assertTrue(self.contains("t|@pat_reader are you coming to the meetup?"));
		assertTrue(self.contains("f|Happy birthday! Cake on Saturday?"));
		assertFalse(self.contains("t|Morning headlines: http://example.com/news #daily"));
		assertFalse(self.contains("f|Back from the mountains, photos soon."));

		// a tap on a row: the launcher's click reaches the widget, then the timeline service, then the row's own service
		String facebookRow;
		try (Cursor c = SocialHost.timeline(app)) {
			// Walks to the first Facebook row, recognised by a merged _ID starting with '1 '.
			c.moveToFirst();
			while (!c.getString(TimelineColumn._ID.ordinal()).startsWith("1 "))
				c.moveToNext();
			facebookRow = c.getString(TimelineColumn._ID.ordinal());
		}
		// Built as the launcher's click broadcast, with the merged id in EXTRA_ITEM_POS; the
		// widget answers by starting TimelineUpdateService.
		new TimelineWidget4x4().onReceive(app, new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, SocialHost.ID).putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", facebookRow));
		Intent click = shadowOf(app).getNextStartedService();
		// Calling onHandleIntent directly makes the forwarding happen synchronously, so the next
		// started service is the one it forwarded to.
		Robolectric.buildService(TimelineUpdateService.class, click).create().get().onHandleIntent(click);
		Intent forwarded = shadowOf(app).getNextStartedService();
		assertEquals(FacebookUpdateService.class.getName(), forwarded.getComponent().getClassName());
		assertEquals("com.ixnoto.widgets.core.action.ITEM_CLICK", forwarded.getAction());
		// The forwarded data is the merged id without its two-character '1 ' prefix, which is the
		// Facebook row's own id.
		assertEquals(facebookRow.substring(2), forwarded.getDataString());

		app.startService(new Intent(app, TimelineUpdateService.class).setAction("com.ixnoto.widgets.core.timeline.action.ACTION_SHOW_FRIENDS_STREAM")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, SocialHost.ID));
		SocialHost.run(app);
		// The friends stream is stored as 1; the default of 0 again makes the check fail if
		// nothing was stored.
		assertEquals(1, PreferenceStore.getInt(app, SocialHost.ID, "TimelineView-%d", 0));
		assertTrue(rows(app).contains("t|Morning headlines: http://example.com/news #daily"));
	}

	@Test
	public void composerPostsToBothServicesAndTheDataReloads() throws Exception {
		Application app = SocialHost.start();
		SocialHost.loginBoth(app);
		PostComposer composer = Robolectric.buildActivity(PostComposer.class, new Intent(app, PostComposer.class).putExtra("source", 0)).setup().get();
		assertTrue(((CheckBox) composer.findViewById(R.id.post_composer_facebook)).isChecked());
		assertTrue(((CheckBox) composer.findViewById(R.id.post_composer_twitter)).isChecked());
		((EditText) composer.findViewById(R.id.post_composer_entry)).append("Off to the lake today");
		// 21 characters leave 140 - 21 = 119.
		assertEquals("119/140", composer.charCountView.getText().toString());
		composer.findViewById(R.id.button_ok).performClick();
		SocialHost.await(composer::isFinishing);
		// Drains the reloads that the composer's post set off.
		SocialHost.run(app);
		PreferenceStore.putBoolean(app, SocialHost.ID, "FacebookShowWallOnNews-%d", true); // the post is on the wall
		// The commit writes the store before the rows are read.
		PreferenceStore.commit();
		List<String> rows = rows(app);
		assertTrue(rows.contains("f|Off to the lake today"));
		assertTrue(rows.contains("t|Off to the lake today"));
	}
}

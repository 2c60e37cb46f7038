/*
 * Drives each Facebook job end to end. setUp seeds the test server with three users and four posts
 * and resets the store and the last reload time, so every test starts logged out with an empty
 * table. Tests go through FacebookHost, read the provider's cursor by FacebookColumn ordinals, and
 * use await for replies that come on other threads. Login comes before placeAndConfigure, so the
 * reload that fills the table runs with a session stored.
 */
package com.ixnoto.widgets.core.facebook;

import static com.ixnoto.widgets.core.facebook.FacebookHost.ID;
import static com.ixnoto.widgets.core.facebook.FacebookHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.pager.HoneycombWidgetService;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One test per job of the Facebook area, through the app's own flow, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {
	/**
	 * Set fresh in setUp for each test, and read by every helper here.
	 */
	Application app;

	@Before
	public void setUp() throws Exception {
		// register runs first because FacebookHost.start passes this Application to
		// PreferenceStore.init.
		app = HostStandIns.register();
		FacebookHost.seed(host.FacebookServer.start());
		FacebookHost.start(app);
	}

	@Test
	public void loginFromSettingsStoresTheSessionAndLogoutClearsIt() throws Exception {
		// The settings screen is only built, not closed, so its login and logout entries supply
		// intents exactly as a tap would.
		FacebookPreferencesActivity settings = FacebookHost.settings(app).get();
		FacebookLoginActivity login = Robolectric.buildActivity(FacebookLoginActivity.class,
				settings.findPreference("FacebookAccountLogin").getIntent()).setup().get();
		await(login::isFinishing);
		SharedPreferences session = app.getSharedPreferences("facebook-session", 0);
		String token = session.getString("access_token", null);
		assertNotNull(token);
		// expires_in is read as an absolute time in milliseconds: it must lie more than 59 days
		// (59 × 86 400 000 ms) past now.
		assertTrue(session.getLong("expires_in", 0) > System.currentTimeMillis() + 59 * 86400000L);

		Robolectric.buildActivity(FacebookLoginActivity.class, settings.findPreference("FacebookAccountLogout").getIntent()).setup();
		await(() -> !session.contains("access_token"));
		// A new client holding the old token shows that the server refused it, not just that the
		// app forgot it; the refusal carries code 190.
		Facebook old = new Facebook("YOUR_FACEBOOK_APP_ID");
		old.setAccessToken(token);
		try {
			Util.parseJson(old.request("me/feed", new android.os.Bundle(), "GET"));
			throw new AssertionError("the service still takes the token");
		} catch (FacebookError e) {
			assertEquals(190, e.getErrorCode());
		}
	}

	@Test
	public void reloadFillsTheTableAndTheWidgetListsItNewestFirst() throws Exception {
		FacebookHost.login(app);
		FacebookHost.placeAndConfigure(app);

		Cursor c = FacebookHost.rows(app);
		// Of the four seeded posts, this news view lists the two without a target: Kim's trip post
		// (2 h old) before Sam's link post (5 h old), by TIME DESC.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Kim Hart", c.getString(FacebookColumn.HEADER.ordinal()));
		assertEquals("Back from the mountains, photos soon.", c.getString(FacebookColumn.MESSAGE.ordinal()));
		// The trip post has one comment, from Sam, so COMMENTS is "1", and the icon columns hold
		// drawable resource ids.
		assertEquals("1", c.getString(FacebookColumn.COMMENTS.ordinal()));
		assertEquals(R.drawable.facebook_comments_icon, c.getInt(FacebookColumn.COMMENTS_ICON.ordinal()));
		assertEquals(R.drawable.facebook_likes_icon, c.getInt(FacebookColumn.LIKES_ICON.ordinal()));
		// FROM_PIC holds a URI that the content resolver opens; decoding it proves it yields a
		// bitmap.
		assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(Uri.parse(c.getString(FacebookColumn.FROM_PIC.ordinal())))));
		c.moveToNext();
		assertEquals("Ten walks for rainy days", c.getString(FacebookColumn.LINK_NAME.ordinal()));
		assertEquals(View.VISIBLE, c.getInt(FacebookColumn.LINK_VISIBILITY.ordinal()));
		// The link post has no likes, so LIKES is empty rather than "0".
		assertEquals("", c.getString(FacebookColumn.LIKES.ordinal()));
		c.close();

		View frame = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID);
		assertEquals(app.getString(R.string.facebook), ((TextView) frame.findViewById(R.id.header_text)).getText().toString());
		// The list is built as the launcher would build it, from the widget's update intent;
		// onDataSetChanged runs first so the factory holds its rows before getCount.
		RemoteViewsService.RemoteViewsFactory list = Robolectric.setupService(HoneycombWidgetService.class)
				.onGetViewFactory(FacebookWidget.buildUpdateIntent(app, ID));
		list.onDataSetChanged();
		assertEquals(2, list.getCount());
		View row = list.getViewAt(0).apply(app, new FrameLayout(app));
		assertEquals("Kim Hart", ((TextView) row.findViewById(R.id.facebook_item_header)).getText().toString());
		// "1" here is the trip post's single like, from Sam.
		assertEquals("1", ((TextView) row.findViewById(R.id.facebook_likes)).getText().toString());
	}

	@Test
	public void headerButtonsSwitchBetweenNewsFeedAndWall() throws Exception {
		FacebookHost.login(app);
		FacebookHost.placeAndConfigure(app);
		click(R.id.widget_button1);
		// The default of 0 means the assertion only passes if button 1 stored 1 for this widget.
		assertEquals(1, PreferenceStore.getInt(app, ID, "FacebookView-%d", 0));
		Cursor c = FacebookHost.rows(app);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// Wall headers read "author > target"; Kim's one-day-old post to Robin is newer than
		// Robin's two-day-old status.
		assertEquals("Kim Hart > Robin Lane", c.getString(FacebookColumn.HEADER.ordinal()));
		c.close();
		click(R.id.widget_button2);
		assertEquals(0, PreferenceStore.getInt(app, ID, "FacebookView-%d", 1));
		assertEquals(2, FacebookHost.rows(app).getCount());
	}

	/** Taps a header button of the placed widget. */
	void click(int button) throws Exception {
		// Visibility is checked first, so a hidden button cannot pass; Start.runStarted runs the
		// started service, so the reload ends before rows are read.
		View frame = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID);
		assertEquals(View.VISIBLE, frame.findViewById(button).getVisibility());
		frame.findViewById(button).performClick();
		Start.runStarted(app);
	}

	@Test
	public void postViewerLikesCommentsLikesAndUnlikesACommentAndOpensProfileAndLink() throws Exception {
		FacebookHost.login(app);
		FacebookHost.placeAndConfigure(app);
		Cursor c = FacebookHost.rows(app);
		c.moveToFirst();
		String rowId = c.getString(FacebookColumn._ID.ordinal());
		c.moveToNext();
		String linkRowId = c.getString(FacebookColumn._ID.ordinal());
		c.close();
		// The intent a tapped list row sends: ITEM_CLICK, with the row id as data and the widget
		// id in an array extra.
		app.startService(new Intent(app, FacebookUpdateService.class).setAction("com.ixnoto.widgets.core.action.ITEM_CLICK")
				.setData(Uri.parse(rowId)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { ID }));
		Start.runStarted(app);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(PostViewer.class.getName(), open.getComponent().getClassName());

		PostViewer viewer = Robolectric.buildActivity(PostViewer.class, open).setup().get();
		ViewGroup comments = viewer.findViewById(R.id.facebook_comments_container);
		TextView likes = viewer.findViewById(R.id.facebook_likes);
		// Comments load on another thread; the one child is Sam's comment.
		await(() -> comments.getChildCount() == 1);
		assertEquals("1 person likes this", likes.getText().toString());

		viewer.findViewById(R.id.facebook_like_button).performClick();
		// Robin's like joins Sam's, so the text turns from the singular to the plural form.
		await(() -> "2 people like this".equals(likes.getText().toString()));

		((TextView) viewer.findViewById(R.id.facebook_comment_text)).setText("Lovely!");
		viewer.findViewById(R.id.facebook_comment_button).performClick();
		// The new comment is appended after the seeded one, as child 1.
		await(() -> comments.getChildCount() == 2);
		assertEquals("Lovely!", ((TextView) comments.getChildAt(1).findViewById(R.id.facebook_comment_text)).getText().toString());

		likeFirstComment(comments);
		// The action text follows the comment's own like state, so liking and then unliking checks
		// both directions.
		await(() -> "Unlike".equals(firstCommentAction(comments)));
		assertEquals("1 person likes this", ((TextView) comments.getChildAt(0).findViewById(R.id.facebook_comment_likes)).getText().toString());
		likeFirstComment(comments);
		await(() -> "Like".equals(firstCommentAction(comments)));

		viewer.findViewById(R.id.facebook_from_pic).performClick();
		// The trip post's author is 200, so tapping the picture opens that profile.
		assertEquals(Uri.parse("fb://profile/200/info"), shadowOf(app).getNextStartedActivity().getData());

		// The link post is opened straight by its row id in the ID extra; tapping its body views
		// the post's link.
		PostViewer linkPost = Robolectric.buildActivity(PostViewer.class, new Intent(app, PostViewer.class).putExtra("ID", linkRowId)).setup().get();
		linkPost.findViewById(R.id.facebook_post_body).performClick();
		assertEquals(Uri.parse("http://example.com/rain"), shadowOf(app).getNextStartedActivity().getData());
	}

	static void likeFirstComment(ViewGroup comments) {
		comments.getChildAt(0).findViewById(R.id.facebook_comment_action_like).performClick();
	}

	static String firstCommentAction(ViewGroup comments) {
		// Returns null until comments load, so await keeps polling.
		return comments.getChildCount() == 0 ? null
				: ((TextView) comments.getChildAt(0).findViewById(R.id.facebook_comment_action_like)).getText().toString();
	}
}

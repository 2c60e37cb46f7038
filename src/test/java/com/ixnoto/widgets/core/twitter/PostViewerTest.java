/*
 * Robolectric tests for the single-post screen. setUp seeds the server, signs in and runs one
 * update so the provider's main table holds rows. The open helper then builds PostViewer on a row
 * chosen by an SQL selection. Tests check the rendered links, source and button state, click the
 * buttons, and then read back either the server's status through a second client or the intents
 * the activity started.
 */
package com.ixnoto.widgets.core.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.timeline.PostComposer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

@RunWith(RobolectricTestRunner.class)
public class PostViewerTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = HostStandIns.register();
		// Order matters here: TwitterHost.login loads the sign-in page from the seeded server, and
		// performUpdate needs the stored session. TwitterRulesTest shows that an update without a
		// session stores nothing.
		TwitterHost.seed(host.TwitterServer.start());
		TwitterHost.login(app);
		// performUpdate returns only after its run, so the main table is filled before any test
		// calls open. Without these rows, moveToFirst in open finds nothing and getString fails.
		TwitterUpdateDataService.performUpdate(app, true);
	}

	/**
	 * Takes the first column of the first matching row as the row id that the viewer's "ID" extra
	 * expects, and builds the activity through setup (create, start, resume). The await polls the
	 * main looper until either button is visible, so no assertion runs before the viewer has shown
	 * its state. TwitterHost.await gives up with an AssertionError after 500 tries 10 ms apart.
	 */
	private PostViewer open(String selection) throws Exception {
		Cursor c = app.getContentResolver().query(Uri.parse("content://com.ixnoto.widgets.core.twitter.provider/main"), null, selection, null, null);
		c.moveToFirst();
		String rowId = c.getString(0);
		c.close();
		PostViewer viewer = Robolectric.buildActivity(PostViewer.class, new Intent(app, PostViewer.class).putExtra("ID", rowId)).setup().get();
		TwitterHost.await(() -> viewer.favoriteButton.getVisibility() == View.VISIBLE || viewer.directMessageButton.getVisibility() == View.VISIBLE);
		return viewer;
	}

	@Test
	public void showsTheTweetWithItsLinksStateAndMessageButton() throws Exception {
		// sam_news is also the sender of the retweet row, which TwitterWidgetTest shows as
		// "sam_news|RT by alex_dev". RETWEET_POST_ID IS NULL leaves only the original news tweet.
		PostViewer viewer = open("_TYPE=0 AND SENDER_NAME='sam_news' AND RETWEET_POST_ID IS NULL");
		Spanned message = (Spanned) ((android.widget.TextView) viewer.findViewById(R.id.twitter_item_message)).getText();
		// The seeded text holds one URL and one #daily tag, and two URLSpans are expected, the URL
		// first.
		URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
		assertEquals("http://example.com/news", links[0].getURL());
		assertEquals(2, links.length);
		// The seeded source is "web". The widget list shows it bare, while the viewer prefixes
		// "via".
		assertEquals("via web", TwitterHost.text(viewer.getWindow().getDecorView(), R.id.twitter_item_source));
		// The buttons' tags hold the retweet and favourite state as Booleans. The seeded news
		// tweet is neither retweeted nor favourited.
		assertEquals(Boolean.FALSE, viewer.retweetButton.getTag());
		assertEquals(Boolean.FALSE, viewer.favoriteButton.getTag());
		// sam_news does not follow the signed-in user
		assertEquals(View.GONE, viewer.directMessageButton.getVisibility());

		// alex_dev does
		viewer = open("_TYPE=1");
		// _TYPE=1 holds exactly one seeded row, alex_dev's mention of the signed-in user.
		assertEquals(View.VISIBLE, viewer.directMessageButton.getVisibility());
	}

	@Test
	public void retweetAndFavouritesReachTheServiceAndTheStateFollows() throws Exception {
		PostViewer viewer = open("_TYPE=1");
		// postId is the server's status id as a string. It is parsed so that the independent
		// client can look the status up.
		long id = Long.parseLong(viewer.postId);
		// This client restores the stored session and reads the server's state apart from the
		// viewer. The asserts therefore check the server, not just the button tags.
		Twitter twitter = new TwitterFactory().getInstance();
		TwitterSession.restoreSession(twitter, app);

		// The tag changes only after performClick has returned, so each click is followed by an
		// await. The second click toggles the favourite back off.
		viewer.favoriteButton.performClick();
		TwitterHost.await(() -> Boolean.TRUE.equals(viewer.favoriteButton.getTag()));
		assertTrue(twitter.showStatus(id).isFavorited());
		viewer.favoriteButton.performClick();
		TwitterHost.await(() -> Boolean.FALSE.equals(viewer.favoriteButton.getTag()));
		assertFalse(twitter.showStatus(id).isFavorited());

		viewer.retweetButton.performClick();
		// The retweet is seen through the toast text, not through a tag.
		TwitterHost.await(() -> "Twitter action completed".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(twitter.showStatus(id).isRetweetedByMe());
	}

	@Test
	public void replyAndMessageOpenTheComposerAndShareSendsTheLink() throws Exception {
		PostViewer viewer = open("_TYPE=1");

		viewer.replyButton.performClick();
		// getNextStartedActivity removes the intent it returns, so each call reads the activity
		// started by the click just before it.
		Intent reply = shadowOf(viewer).getNextStartedActivity();
		assertEquals(PostComposer.class.getName(), reply.getComponent().getClassName());
		// Type 0 is a reply: the destination carries an "@" and replyToId links it to this post.
		assertEquals(0, reply.getIntExtra("type", -1));
		assertEquals("@alex_dev", reply.getStringExtra("destination"));
		assertEquals(viewer.postId, reply.getStringExtra("replyToId"));

		viewer.directMessageButton.performClick();
		Intent message = shadowOf(viewer).getNextStartedActivity();
		// Type 1 is a direct message, addressed by the bare screen name without "@".
		assertEquals(1, message.getIntExtra("type", -1));
		assertEquals("alex_dev", message.getStringExtra("destination"));

		viewer.findViewById(R.id.twitter_share_button).performClick();
		// The share click starts a chooser whose EXTRA_INTENT wraps the ACTION_SEND intent. The
		// text holds the post's "#!" status link built from sender and post id.
		Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://twitter.com/#!/alex_dev/status/" + viewer.postId));
	}
}

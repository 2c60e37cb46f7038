/*
 * Exercises PostComposer through its intent extras. The source extra picks which services are
 * offered, type and destination choose a reply or a direct message, and replyToId links the reply
 * to a tweet. Posts are read back through a Twitter client built on the app's saved session, and
 * direct messages straight from host.TwitterServer's private list. The tests also cover the 140
 * counter, the disabled form when there is no session, and onNewIntent on a reused singleTop
 * screen replacing its earlier extras.
 */
package com.ixnoto.widgets.core.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.twitter.TwitterLoginActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;

@RunWith(RobolectricTestRunner.class)
public class PostComposerRulesTest {

	/**
	 * setClass makes the given extras intent explicit for PostComposer, so callers fill in only
	 * extras; setup runs the lifecycle up to resumed.
	 */
	static ActivityController<PostComposer> compose(Application app, Intent extras) {
		return Robolectric.buildActivity(PostComposer.class, extras.setClass(app, PostComposer.class)).setup();
	}

	static void send(PostComposer composer, String text) throws Exception {
		((EditText) composer.findViewById(R.id.post_composer_entry)).append(text);
		composer.findViewById(R.id.button_ok).performClick();
		// The composer finishes once sending completes off the main thread; a composer that
		// refuses the post never finishes, and await fails its assertion after 500 rounds of about
		// 10 ms each.
		SocialHost.await(composer::isFinishing);
	}

	/** "recipient: text" of the newest direct message the Twitter stand-in holds. */
	static String newestMessage() throws Exception {
		// The messages list has no public accessor, so it is read by reflection; the last entry is
		// taken as the newest, and an empty list would throw IndexOutOfBoundsException.
		Field messages = host.TwitterServer.class.getDeclaredField("messages");
		messages.setAccessible(true);
		List<?> all = (List<?>) messages.get(host.TwitterServer.start());
		Object m = all.get(all.size() - 1);
		Field recipient = m.getClass().getDeclaredField("recipient"), text = m.getClass().getDeclaredField("text");
		recipient.setAccessible(true);
		text.setAccessible(true);
		// The recipient is itself an object, so its private screenName field is looked up on the
		// recipient field's declared type.
		Field name = recipient.getType().getDeclaredField("screenName");
		name.setAccessible(true);
		return name.get(recipient.get(m)) + ": " + text.get(m);
	}

	@Test
	public void replyCarriesItsIdDirectMessageGoesToItsTargetAndAReusedComposerForgetsIt() throws Exception {
		Application app = SocialHost.start();
		SocialHost.login(app, new Intent(app, TwitterLoginActivity.class).putExtra("action", "login"));
		// The id of the account's first mention, passed below as replyToId.
		long mention = ((Status) SocialHost.twitter(app).getMentions().get(0)).getId();

		// reply, as the tweet viewer asks for it: the box starts with the names
		PostComposer reply = compose(app, new Intent().putExtra("source", 2).putExtra("type", 0)
				.putExtra("destination", "@alex_dev").putExtra("replyToId", Long.toString(mention))).get();
		send(reply, "yes, see you there");
		Status posted = SocialHost.newestTweet(app);
		assertEquals("@alex_dev yes, see you there", posted.getText());
		// replyToId arrives as a string extra but must come back as the tweet's numeric
		// in-reply-to id.
		assertEquals(mention, posted.getInReplyToStatusId());

		ActivityController<PostComposer> message = compose(app, new Intent().putExtra("source", 2).putExtra("type", 1).putExtra("destination", "alex_dev"));
		// Type 1 with a destination turns the composer into a direct message screen titled with
		// that name.
		assertEquals("Direct Message to alex_dev", ((TextView) message.get().findViewById(R.id.post_composer_title)).getText().toString());
		send(message.get(), "running late");
		// The message lands in the server's message list, addressed to the destination's screen
		// name.
		assertEquals("alex_dev: running late", newestMessage());

		// the same screen brought back for a plain post (singleTop): a status, not a message
		ActivityController<PostComposer> reused = compose(app, new Intent().putExtra("source", 2).putExtra("type", 1).putExtra("destination", "alex_dev"));
		// The new intent carries only source 0, so the earlier type and destination must be
		// dropped; if they were kept, the plain post would go out as another direct message.
		reused.newIntent(new Intent(app, PostComposer.class).putExtra("source", 0));
		send(reused.get(), "Plain post");
		assertEquals("Plain post", SocialHost.newestTweet(app).getText());
		// The newest message is still the earlier one, showing the reused screen sent no message.
		assertEquals("alex_dev: running late", newestMessage());
	}

	@Test
	public void counterShowsWhatIsLeftOf140WhileTwitterIsTicked() throws Exception {
		Application app = SocialHost.start();
		SocialHost.loginBoth(app);
		PostComposer composer = compose(app, new Intent().putExtra("source", 0)).get();
		TextView count = composer.charCountView;
		// Source 0 ticks Twitter, so the counter shows from the start.
		assertEquals(View.VISIBLE, count.getVisibility());
		((EditText) composer.findViewById(R.id.post_composer_entry)).append(new String(new char[150]).replace('\0', 'x'));
		// 150 characters against a limit of 140 leave 140 - 150 = -10, and the overrun paints the
		// count opaque red (ARGB 0xffff0000).
		assertEquals("-10/140", count.getText().toString());
		assertEquals(0xffff0000, count.getCurrentTextColor());
		((CheckBox) composer.findViewById(R.id.post_composer_twitter)).setChecked(false);
		// The counter follows the Twitter checkbox, not the source extra.
		assertEquals(View.GONE, count.getVisibility());

		PostComposer facebookOnly = compose(app, new Intent().putExtra("source", 1)).get();
		assertEquals(View.GONE, facebookOnly.charCountView.getVisibility());
		// With source 1 the Twitter box is disabled and the counter stays hidden.
		assertFalse(((CheckBox) facebookOnly.findViewById(R.id.post_composer_twitter)).isEnabled());
	}

	@Test
	public void noSessionDisablesTheFormAndEmptyTextOrNoServiceIsRefused() throws Exception {
		Application app = SocialHost.start();
		// Kept as a controller so the same screen can later receive a new intent.
		ActivityController<PostComposer> loggedOutScreen = compose(app, new Intent().putExtra("source", 0));
		PostComposer loggedOut = loggedOutScreen.get();
		EditText entry = (EditText) loggedOut.findViewById(R.id.post_composer_entry);
		assertFalse(entry.isEnabled());
		assertTrue(entry.getHint().toString().startsWith("You are not logged in!"));
		assertFalse(loggedOut.findViewById(R.id.button_ok).isEnabled());

		SocialHost.login(app, new Intent(app, TwitterLoginActivity.class).putExtra("action", "login"));
		// the same screen brought back once logged in takes text again
		loggedOutScreen.newIntent(new Intent(app, PostComposer.class).putExtra("source", 2));
		// The entry reference taken from the logged-out screen is reused, showing that onNewIntent
		// re-checks the session and re-enables that same view.
		assertTrue(entry.isEnabled());
		PostComposer composer = compose(app, new Intent().putExtra("source", 2)).get();
		composer.findViewById(R.id.button_ok).performClick();
		// With empty text, a toast refuses the send.
		assertEquals("Please write some text", ShadowToast.getTextOfLatestToast());
		((CheckBox) composer.findViewById(R.id.post_composer_twitter)).setChecked(false);
		((EditText) composer.findViewById(R.id.post_composer_entry)).append("Hello");
		composer.findViewById(R.id.button_ok).performClick();
		// Text alone is not enough: with no service ticked, the composer refuses with a toast and
		// stays open.
		assertEquals("You must select at least one service (Facebook / Twitter)", ShadowToast.getTextOfLatestToast());
		assertFalse(composer.isFinishing());
	}
}

package com.ixnoto.widgets.core.twitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.pager.HoneycombWidgetService;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x4;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home screen's, the user's and the WebView's part in the twitter tests. */
public final class TwitterHost {
	static final int ID = 1;

	private TwitterHost() {
	}

	/** What the tests read: pat_reader follows alex_dev and sam_news, alex_dev follows pat_reader,
	 * a few tweets (one retweet, one mention) and one direct message. */
	public static void seed(host.TwitterServer server) {
		host.TwitterServer.User pat = server.addUser(1001, host.TwitterServer.SIGNED_IN, "Pat Reader", 0xFF3366CC);
		host.TwitterServer.User alex = server.addUser(1002, "alex_dev", "Alex Dev", 0xFF33AA55);
		host.TwitterServer.User sam = server.addUser(1003, "sam_news", "Sam News", 0xFFCC6633);
		pat.following.add(alex.id);
		pat.following.add(sam.id);
		alex.following.add(pat.id);
		long now = System.currentTimeMillis();
		host.TwitterServer.Tweet news = server.addTweet(sam, "Morning headlines: http://example.com/news #daily", "web", now - 3 * 3600000L);
		server.addTweet(alex, "@" + host.TwitterServer.SIGNED_IN + " are you coming to the meetup?", "<a href=\"http://example.com/client\">Example Client</a>", now - 2 * 3600000L);
		server.addTweet(alex, "RT @sam_news: " + news.text, "web", now - 3600000L).retweeted = news;
		server.addMessage(alex, pat, "Ping me when you are back", now - 1800000L);
	}

	/** Runs what the app starts: due alarms and started services, until none is left. */
	/** Lets the next reload run: the data service skips a run within 3 s of the last one, across services of a process. */
	static void allowReload() throws Exception {
		java.lang.reflect.Field last = com.ixnoto.widgets.core.twitter.TwitterUpdateDataService.class.getDeclaredField("lastUpdateTime");
		last.setAccessible(true);
		last.setLong(null, 0);
	}

	static void run(Application app) throws Exception {
		Start.runStarted(app);
	}

	/** Places a configured 4x4 widget and returns what it shows. */
	static View place(Application app) throws Exception {
		PreferenceStore.putBoolean(app, ID, "Configured-%d", true);
		PreferenceStore.commit();
		return Start.placeWidget(app, TwitterWidget4x4.class);
	}

	/** The list rows the home screen shows, as "sender|source|message|time" per row. */
	static List<String> rows(Application app) {
		RemoteViewsService service = Robolectric.setupService(HoneycombWidgetService.class);
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(TwitterWidget.buildIntent(app, ID));
		factory.onDataSetChanged();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < factory.getCount(); i++) {
			RemoteViews rv = factory.getViewAt(i);
			View v = rv.apply(app, new FrameLayout(app));
			rows.add(text(v, R.id.twitter_item_header) + "|" + text(v, R.id.twitter_item_source)
					+ "|" + text(v, R.id.twitter_item_message) + "|"
					+ text(v, R.id.twitter_update_time));
		}
		factory.onDestroy();
		return rows;
	}

	static String text(View v, int id) {
		return String.valueOf(((android.widget.TextView) v.findViewById(id)).getText());
	}

	/** Waits for the app's background tasks, keeping the main looper going. */
	static <T> T await(Callable<T> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			T t = done.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Logs in from the settings' login entry: the sign-in page, its redirect and the callback. */
	static ActivityController<TwitterLoginActivity> login(Application app) throws Exception {
		ActivityController<TwitterLoginActivity> c = Robolectric.buildActivity(TwitterLoginActivity.class,
				new Intent(app, TwitterLoginActivity.class).putExtra("action", "login")).setup();
		TwitterLoginDialog dialog = await(() -> ShadowDialog.getLatestDialog() instanceof TwitterLoginDialog
				? (TwitterLoginDialog) ShadowDialog.getLatestDialog() : null);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(dialog.webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		shadowOf(dialog.webView).getWebViewClient().shouldOverrideUrlLoading(dialog.webView, callback);
		Intent view = shadowOf(app).getNextStartedActivity();
		c.newIntent(view);
		await(() -> c.get().isFinishing());
		return c;
	}
}

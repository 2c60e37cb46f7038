package com.ixnoto.widgets.core.timeline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.FacebookUpdateDataService;
import com.ixnoto.widgets.core.twitter.TwitterLoginActivity;
import com.ixnoto.widgets.core.twitter.TwitterSession;
import com.ixnoto.widgets.core.twitter.TwitterUpdateDataService;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;

/** The home screen's, the user's and the sign-in page's part in the timeline and say-what tests. */
public final class SocialHost {
	public static final int ID = 1;

	private SocialHost() {
	}

	/** A fresh start: the stand-ins registered, both services holding the tests' users and posts, the app's store opened. */
	public static Application start() throws Exception {
		Application app = HostStandIns.register();
		com.ixnoto.widgets.core.twitter.TwitterHost.seed(host.TwitterServer.start());
		com.ixnoto.widgets.core.facebook.FacebookHost.seed(host.FacebookServer.start());
		PreferenceStore.init(app, null);
		return app;
	}

	/** Runs what the app started (services, due alarms); a reload runs even within 3 s of the one before. */
	public static void run(Application app) throws Exception {
		for (Class<?> c : new Class<?>[] { FacebookUpdateDataService.class, TwitterUpdateDataService.class }) {
			Field last = c.getDeclaredField("lastUpdateTime");
			last.setAccessible(true);
			last.setLong(null, 0);
		}
		Start.runStarted(app);
	}

	/** Keeps the main looper going until the condition holds (replies come on other threads). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Logs in to both services from the settings' login entries. */
	public static void loginBoth(Application app) throws Exception {
		login(app, new Intent(app, com.ixnoto.widgets.core.facebook.FacebookLoginActivity.class).putExtra("action", "login"));
		login(app, new Intent(app, TwitterLoginActivity.class).putExtra("action", "login"));
	}

	/** Runs a login/logout activity as started by the given intent; Twitter's sign-in page is followed to the app's callback. */
	public static void login(Application app, Intent intent) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		if (c.get() instanceof TwitterLoginActivity && "login".equals(intent.getStringExtra("action"))) {
			await(() -> ShadowDialog.getLatestDialog() != null && web(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null
					&& shadowOf(web(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl() != null);
			WebView web = web(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			page.setInstanceFollowRedirects(false);
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
			Intent callback;
			while ((callback = shadowOf(app).getNextStartedActivity()) != null && !"rdr".equals(callback.getScheme()))
				;
			c.newIntent(callback);
		}
		await(c.get()::isFinishing);
	}

	private static WebView web(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (web(((ViewGroup) v).getChildAt(i)) != null)
				return web(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** A Twitter client with the app's saved session, to read back what was posted. */
	public static Twitter twitter(Application app) {
		Twitter twitter = new TwitterFactory().getInstance();
		TwitterSession.restoreSession(twitter, app);
		return twitter;
	}

	public static Status newestTweet(Application app) throws Exception {
		return (Status) twitter(app).getHomeTimeline().get(0);
	}

	/** The widget's merged rows as the launcher queries them (the list intent's uri, projection and order). */
	public static Cursor timeline(Application app) {
		Intent list = TimelineWidget.createWidgetIntent(app, ID);
		return app.getContentResolver().query(Uri.parse(list.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI")),
				list.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION"), null, null,
				list.getStringExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER"));
	}
}

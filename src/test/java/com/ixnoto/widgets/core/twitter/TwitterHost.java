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
final class TwitterHost {
	static final int ID = 1;

	private TwitterHost() {
	}

	/** Runs what the app starts: due alarms and started services, until none is left. */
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

package com.ixnoto.widgets.core.facebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget4x4;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests do as the home screen and the user: place the widget, sign in, wait for replies. */
public final class FacebookHost {
	static final int ID = 1;

	private FacebookHost() {
	}

	/** A fresh start of the app: its store, and no reload yet in this process (a reload runs at most once in 3 s). */
	static void start(Application app) throws Exception {
		PreferenceStore.init(app, null);
		Field last = FacebookUpdateDataService.class.getDeclaredField("lastUpdateTime");
		last.setAccessible(true);
		last.setLong(null, 0);
	}

	/** What the tests read: three users, a status, a wall post liked by ME, a link post, a liked and commented post. */
	public static void seed(host.FacebookServer server) {
		server.addUser(host.FacebookServer.ME, "Robin Lane");
		server.addUser("200", "Kim Hart");
		server.addUser("300", "Sam Ortiz");
		long now = System.currentTimeMillis() / 1000L * 1000L;
		server.add("100", null, "Trying out the new widget.", now - 2 * 86400000L);
		server.add("200", host.FacebookServer.ME, "Happy birthday! Cake on Saturday?", now - 86400000L).likes.add(host.FacebookServer.ME);
		host.FacebookServer.Post link = server.add("300", null, "Worth a read on a rainy day.", now - 5 * 3600000L);
		link.type = "link";
		link.link = "http://example.com/rain";
		link.picture = "/pictures/rain.png";
		link.name = "Ten walks for rainy days";
		link.caption = "example.com";
		link.description = "Short routes that stay pretty in the rain.";
		host.FacebookServer.Post trip = server.add("200", null, "Back from the mountains, photos soon.", now - 2 * 3600000L);
		trip.likes.add("300");
		server.comment(trip, "300", "Looks great!", now - 3600000L);
	}

	/** Runs the main looper until the condition holds (replies come on other threads). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Signs in through the app's login activity (as the settings' login entry starts it). */
	static void login(Application app) throws Exception {
		FacebookLoginActivity a = Robolectric.buildActivity(FacebookLoginActivity.class,
				new Intent(app, FacebookLoginActivity.class).putExtra("action", "login")).setup().get();
		await(a::isFinishing);
	}

	/** Places the widget, then configures it: closing the settings reloads. */
	static void placeAndConfigure(Application app) throws Exception {
		Start.placeWidget(app, FacebookWidget4x4.class);
		close(settings(app));
		Start.runStarted(app);
	}

	static ActivityController<FacebookPreferencesActivity> settings(Application app) {
		return Robolectric.buildActivity(FacebookPreferencesActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)).setup();
	}

	/** Closes the screen as the back key does: it finishes, then is destroyed. */
	static void close(ActivityController<? extends Activity> screen) {
		screen.get().finish();
		screen.pause().stop().destroy();
	}

	/** The widget's rows, queried as its list asks for them (newest first). */
	static Cursor rows(Application app) {
		return app.getContentResolver().query(FacebookWidget.getContentUri(app, ID), FacebookContentProvider.PROJECTION, null, null, "TIME DESC");
	}
}

/*
 * Drives the bookmarks widget's settings screen, the account selector and the thumbnail maker on
 * the placed-widget fixture from BookmarksHost. Each test seeds provider rows and stored
 * preferences, then builds an activity and calls its handlers or taps its views directly. It then
 * checks what was stored in PreferenceStore or the providers and what the placed widget lists
 * afterwards. The shadowed WebView turns every captured page into a plain blue 360x240 picture, so
 * the thumbnail maker can finish under Robolectric.
 */
package com.ixnoto.widgets.core.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.preference.ListPreference;
import android.provider.Browser;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowLooper;

/** The widget's settings, the account picker and the thumbnail maker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookmarksSettingsTest.RenderedPage.class)
public class BookmarksSettingsTest extends BookmarksHost {

	/** The host's WebView draws a loaded page; here every page is one plain colour. */
	@Implements(WebView.class)
	public static class RenderedPage extends ShadowWebView {
		/**
		 * Records a 360x240 picture filled with blue. Any non-empty drawing would do, because the
		 * thumbnail test only checks that the stored images are longer than 8 bytes.
		 */
		@Implementation
		protected Picture capturePicture() {
			Picture page = new Picture();
			page.beginRecording(360, 240).drawColor(Color.BLUE);
			page.endRecording();
			return page;
		}
	}
	/**
	 * The app's own bookmarks provider at path "main". The thumbnail test seeds it with url and
	 * thumbnail pairs, and cachedUrls lists it back.
	 */
	static final Uri CACHE = BookmarksContentProvider.CONTENT_URI.buildUpon().appendEncodedPath("main").build();

	@Test
	public void settingsStoreTheSourceLockTheSortAndReloadOnClose() throws Exception {
		// This bookmark-flagged history row is the one entry the widget must list at the end, once
		// source "1" has been chosen.
		insert(HISTORY, "title", "Kept", "url", "http://kept.example/", "bookmark", 1);
		set("BookmarksSortOrder-%d", "1");
		// A folder id is stored up front so the later source change can be seen resetting it to
		// -1.
		PreferenceStore.putLong(app, ID, "BookmarksCurrentFolder-%d", 7);
		ActivityController<BookmarksPreferencesActivity> c = Robolectric.buildActivity(BookmarksPreferencesActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)).setup();
		BookmarksPreferencesActivity screen = c.get();
		// sort order is pro-only: the stored one is dropped and a locked copy shown instead
		assertNull(PreferenceStore.getString(app, ID, "BookmarksSortOrder-%d", null));
		assertNull(screen.findPreference("BookmarksSortOrder-%d"));
		ListPreference source = (ListPreference) screen.findPreference("BookmarksContentProvider-%d");
		// The string form is compared, so both the order and the count of the four source values
		// matter.
		assertEquals("[0, 4, 1, 2]", Arrays.toString(source.getEntryValues()));
		// The thumbnails entry has no stored value; it only opens BookmarksThumbnailMaker through
		// its intent.
		assertEquals(BookmarksThumbnailMaker.class.getName(), screen.findPreference("BookmarksCreateThumbnails").getIntent().getComponent().getClassName());
		// The default interval is 43200000 ms, which is 12 × 60 × 60 × 1000, twelve hours.
		assertEquals("43200000", ((ListPreference) screen.findPreference("BOOKMARKS_UPDATE_INTERVAL")).getValue());
		// Calls the change handler as a tap would. Choosing source "1" must store it, reset the
		// current folder to -1 and disable the account selector.
		screen.onPreferenceChange(source, "1");
		assertEquals("1", PreferenceStore.getString(app, ID, "BookmarksContentProvider-%d", null));
		assertEquals(-1, PreferenceStore.getLong(app, ID, "BookmarksCurrentFolder-%d", -1));
		assertFalse(screen.findPreference("BookmarksAccountSelector").isEnabled());
		// A display style change sets this widget's ThemeDirty flag.
		screen.onPreferenceChange(screen.findPreference("BookmarksDisplayStyle-%d"), "1");
		assertTrue(PreferenceStore.getBoolean(app, ID, "ThemeDirty-%d", false));
		// Closing the screen through pause, stop and destroy is what sends the reload.
		// peekNextStartedService reads that intent without consuming it.
		c.pause().stop().destroy();
		Intent reload = shadowOf(app).peekNextStartedService();
		assertEquals("com.ixnoto.widgets.core.action.ACTION_RELOAD", reload.getAction());
		assertTrue(reload.getBooleanExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", false));
		// The widget is placed only after the settings are closed. With source "1" it lists only
		// the bookmark-flagged history row, and that row has the icon view that display style "1"
		// gives.
		place();
		assertEquals("[Kept]", titles().toString());
		assertEquals(R.id.bookmarks_item_icon, rows().get(0).findViewById(R.id.bookmarks_item_icon).getId());
	}

	@Test
	public void theAccountPickerStoresTheChosenAccountAndTheWidgetShowsItsTree() throws Exception {
		// The account's bookmarks root is folder 20. One bookmark sits under folder 20 and one
		// under folder 1, so the final list proves the widget reads only the chosen root.
		insert(Uri.withAppendedPath(BrowserContract.BROWSER_URI, "accounts"), "account_name", "ann@example.com", "account_type", "com.example", "root_id", 20);
		insert(ACCOUNT_BOOKMARKS, "title", "Ann's page", "url", "http://ann.example/", "parent", 20);
		insert(ACCOUNT_BOOKMARKS, "title", "Local page", "url", "http://local.example/", "parent", 1);
		ActivityController<BookmarksPreferencesActivity> settings = Robolectric.buildActivity(BookmarksPreferencesActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)).setup();
		// choosing the 3.0+ browser opens the picker at once
		settings.get().onPreferenceChange(settings.get().findPreference("BookmarksContentProvider-%d"), "4");
		// getNextStartedActivity consumes the intent. The selector is then built from that same
		// intent, so the extras set by the settings screen reach it.
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(AccountSelector.class.getName(), pick.getComponent().getClassName());
		AccountSelector selector = Robolectric.buildActivity(AccountSelector.class, pick).setup().get();
		// The adapter is still empty right after setup. The loop polls up to 500 times at 10 ms
		// intervals, about five seconds, and idles the main looper so posted results land.
		for (int i = 0; i < 500 && selector.adapter.getCount() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The account comes first, followed by a "Local" entry.
		assertEquals("[ann@example.com, Local]", Arrays.toString(new Object[] { selector.adapter.getItem(0), selector.adapter.getItem(1) }));
		// Tapping row 0 stores the account's name, type and root id 20 for this widget, and the
		// selector finishes.
		selector.getListView().performItemClick(null, 0, 0);
		assertTrue(selector.isFinishing());
		assertEquals("ann@example.com", PreferenceStore.getString(app, ID, "BookmarksAccountName-%d", null));
		assertEquals("com.example", PreferenceStore.getString(app, ID, "BookmarksAccountType-%d", null));
		assertEquals(20, PreferenceStore.getLong(app, ID, "BookmarksRootFolder-%d", 0));
		// The settings screen is closed before placing so the widget reads the stored account.
		settings.pause().stop().destroy();
		place();
		assertEquals("[Ann's page]", titles().toString());
	}

	@Test
	public void theThumbnailMakerStoresEachThumbnailAndDropsThoseOfGoneBookmarks() throws Exception {
		// The stock bookmark's id is kept so its thumbnail column can be read back after the run.
		long stock = insert(Browser.BOOKMARKS_URI, "title", "Stock", "url", "http://stock.example/");
		insert(HISTORY, "title", "Kept", "url", "http://kept.example/", "bookmark", 1);
		// The cache holds a URL that is no longer bookmarked and a stale three-byte thumbnail for
		// a kept one.
		insert(CACHE, "url", "http://gone.example/", "thumbnail", "x");
		insert(CACHE, "url", "http://kept.example/", "thumbnail", "old");
		BookmarksThumbnailMaker maker = Robolectric.buildActivity(BookmarksThumbnailMaker.class).setup().get();
		WebView web = maker.findViewById(R.id.bookmarks_thumbs_webview);
		shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // every page loads
		maker.findViewById(R.id.bookmarks_thumbs_all).performClick();
		// Pruning happens at the click itself, before any page has been captured.
		assertEquals("[http://kept.example/]", cachedUrls());
		// each page is captured once it has had two seconds to render
		for (int i = 0; i < 4; i++)
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Four idles of 3 seconds each advance the looper 12 seconds, enough for both pages at two
		// seconds each, and the status then shows the exit hint.
		assertEquals(maker.getString(R.string.back_to_exit), ((TextView) maker.findViewById(R.id.bookmarks_thumbs_status)).getText().toString());
		// The stock row is read back by id. A thumbnail blob longer than 8 bytes shows a drawn
		// image was written there.
		Cursor c = app.getContentResolver().query(Uri.withAppendedPath(Browser.BOOKMARKS_URI, "" + stock), new String[] { "thumbnail" }, null, null, null);
		c.moveToFirst();
		assertTrue(c.getBlob(0).length > 8);
		c.close();
		// The kept URL's cached thumbnail was "old", 3 bytes, so a length above 8 means it was
		// replaced.
		assertTrue(ThumbnailProvider.loadThumbnail(app, "http://kept.example/", -1).length > 8);
	}

	/**
	 * Lists the cache's URLs sorted by URL in the "[a, b]" form of List.toString, so tests can
	 * compare strings. isFirst keeps the comma off the first entry.
	 */
	String cachedUrls() {
		Cursor c = app.getContentResolver().query(CACHE, new String[] { "URL" }, null, null, "URL");
		StringBuilder urls = new StringBuilder("[");
		while (c.moveToNext())
			urls.append(c.isFirst() ? "" : ", ").append(c.getString(0));
		c.close();
		return urls.append("]").toString();
	}
}

/*
 * Places the bookmarks widget through the BookmarksHost fixture and checks what it shows from the
 * browser providers. It covers which rows appear, their order under each stored sort, the grid or
 * list row layout, folder navigation by tapped row, and the browser the header opens. Each test
 * seeds provider rows and stored preferences, places the widget, then reads rows back through a
 * freshly built collection service.
 */
package com.ixnoto.widgets.core.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bookmarks widget as placed on a home screen, with bookmarks in the browser's providers. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksWidgetTest extends BookmarksHost {

	@Test
	public void showsTheBrowsersBookmarksAsGridOrList() throws Exception {
		// Zoo has more visits, yet "apple" is listed first, so the default order ignores visits
		// and title case. The third row is stored with bookmark 0 and stays out.
		insert(Browser.BOOKMARKS_URI, "title", "Zoo", "url", "http://zoo.example/", "visits", 9);
		insert(Browser.BOOKMARKS_URI, "title", "apple", "url", "http://apple.example/", "visits", 1);
		insert(Browser.BOOKMARKS_URI, "title", "Only visited", "url", "http://v.example/", "bookmark", 0);
		assertNotNull(place());
		assertEquals("[apple, Zoo]", titles().toString());
		// The default style gives rows a thumbnail view. rows() builds a new factory on each call,
		// so the style set next shows up at once as an icon view.
		assertNotNull(rows().get(0).findViewById(R.id.bookmarks_item_thumbnail));
		set("BookmarksDisplayStyle-%d", "1");
		assertNotNull(rows().get(0).findViewById(R.id.bookmarks_item_icon));
	}

	@Test
	public void tappingAFolderOpensItAndABookmarkOpensItsUrl() throws Exception {
		insert(ACCOUNT_BOOKMARKS, "title", "Bookmarks", "folder", 1, "parent", 0); // the root folder, id 1
		// Work is a folder under root 1 and holds Docs; Alpha is a plain bookmark under root 1.
		long work = insert(ACCOUNT_BOOKMARKS, "title", "Work", "folder", 1, "parent", 1);
		insert(ACCOUNT_BOOKMARKS, "title", "Docs", "url", "http://docs.example/", "parent", work);
		insert(ACCOUNT_BOOKMARKS, "title", "Alpha", "url", "http://alpha.example/", "parent", 1);
		set("BookmarksContentProvider-%d", "4");
		PreferenceStore.putLong(app, ID, "BookmarksRootFolder-%d", 1); // as the account picker stores it
		place();
		// folders first, each linking to itself
		assertEquals("[Work, Alpha]", titles().toString());
		// A folder row's URL is "folder_" followed by its id. Tapping it stores that id as the
		// current folder instead of opening a browser.
		tap("folder_" + work);
		assertEquals(work, PreferenceStore.getLong(app, ID, "BookmarksCurrentFolder-%d", 0));
		// the open folder's own row comes first and leads back up
		assertEquals("[Work, Docs]", titles().toString());
		// Row 0 is the open folder's own row, and it links to parent folder 1.
		assertEquals("folder_1", rowUrl(0));
		// A real URL starts a VIEW activity for that URL.
		tap("http://docs.example/");
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://docs.example/", opened.getDataString());
	}

	@Test
	public void sortsAsStored() throws Exception {
		// The two rows differ in title, visits (1 and 9) and created (2 and 1), so each sort order
		// picks one of them first.
		insert(Browser.BOOKMARKS_URI, "title", "apple", "url", "http://apple.example/", "visits", 1, "created", 2);
		insert(Browser.BOOKMARKS_URI, "title", "Zoo", "url", "http://zoo.example/", "visits", 9, "created", 1);
		place();
		set("BookmarksSortOrder-%d", "1");
		// Orders "1" and "4" put Zoo first, and order "3" puts apple first. Each new value is read
		// on the next rows() call without placing the widget again.
		assertEquals("[Zoo, apple]", titles().toString());
		set("BookmarksSortOrder-%d", "3");
		assertEquals("[apple, Zoo]", titles().toString());
		set("BookmarksSortOrder-%d", "4");
		assertEquals("[Zoo, apple]", titles().toString());
	}

	@Test
	public void theSourceStoredAsTextPicksTheBrowser() throws Exception {
		// Only Kept has the bookmark flag, so Visited must not be listed.
		insert(HISTORY, "title", "Kept", "url", "http://kept.example/", "bookmark", 1);
		insert(HISTORY, "title", "Visited", "url", "http://visited.example/");
		set("BookmarksContentProvider-%d", "1");
		place();
		assertEquals("[Kept]", titles().toString());
		// the header opens the chosen browser; "3" is Dolphin's
		set("BookmarksContentProvider-%d", "3");
		// The header tap reaches the update service as HEADER_CLICK and starts an activity in the
		// chosen browser's package.
		app.startService(new Intent("com.ixnoto.widgets.core.action.HEADER_CLICK").setClass(app, BookmarksUpdateService.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
		Start.runStarted(app);
		assertEquals("mobi.mgeek.TunnyBrowser", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}
}

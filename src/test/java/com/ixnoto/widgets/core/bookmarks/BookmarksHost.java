package com.ixnoto.widgets.core.bookmarks;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.pager.HoneycombWidgetService;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget4x4;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;

/** A placed bookmarks widget with the browser's providers behind it: what the tests share. */
public abstract class BookmarksHost {
	static final int ID = 1;
	static final Uri ACCOUNT_BOOKMARKS = BookmarksContract.BOOKMARKS_URI;
	static final Uri HISTORY = Uri.parse("content://com.android.browser.history/history");
	Application app;

	@Before
	public void setUp() {
		app = HostStandIns.register();
		PreferenceStore.init(app, null);
	}

	/** Inserts a row of column/value pairs; returns its id. */
	long insert(Uri uri, Object... columnsAndValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		return Long.parseLong(app.getContentResolver().insert(uri, v).getLastPathSegment());
	}

	void set(String key, String value) {
		PreferenceStore.putString(app, ID, key, value);
		PreferenceStore.commit();
	}

	/** Places the widget, already configured, as a home screen does. */
	View place() throws Exception {
		PreferenceStore.putBoolean(app, ID, "Configured-%d", true);
		PreferenceStore.commit();
		return Start.placeWidget(app, BookmarksWidget4x4.class);
	}

	/** The rows the launcher shows, built by the widget's collection service from its list intent. */
	List<View> rows() {
		RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(HoneycombWidgetService.class).create().get()
				.onGetViewFactory(BookmarksWidget.createWidgetIntent(app, ID));
		f.onDataSetChanged();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < f.getCount(); i++)
			rows.add(f.getViewAt(i).apply(app, new FrameLayout(app)));
		return rows;
	}

	List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (View row : rows())
			titles.add(((TextView) row.findViewById(R.id.bookmarks_item_text)).getText().toString());
		return titles;
	}

	/** A row tapped on the home screen: the launcher sends the row's URL to the widget. */
	void tap(String url) throws Exception {
		// Only this provider gets it (Robolectric's sendBroadcast also hands an explicit intent to
		// every other receiver whose filter matches, e.g. the calendar's).
		new BookmarksWidget4x4().onReceive(app, new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK").setClass(app, BookmarksWidget4x4.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID).putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", url));
		Start.runStarted(app);
	}

	String rowUrl(int position) {
		android.database.Cursor c = app.getContentResolver().query(BookmarksWidget.getContentUri(app, ID), null, null, null, null);
		c.moveToPosition(position);
		String url = c.getString(BookmarkColumn.URL.ordinal());
		c.close();
		return url;
	}
}

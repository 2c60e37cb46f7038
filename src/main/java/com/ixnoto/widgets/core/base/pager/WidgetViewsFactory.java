/*
 * Supplies the rows of a collection widget from a cursor that WidgetStaticAdapter queries. The
 * constructor hands the widget's intent to the adapter. onDataSetChanged swaps in a fresh cursor,
 * and getViewAt binds each position into the adapter's layout.
 */
package com.ixnoto.widgets.core.base.pager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

/**
 * HoneycombWidgetService's factory: the rows of the widget's list intent, each bound through
 * WidgetStaticAdapter (which also sets the rows' fill-in click intents).
 */
class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private final Context context;
	private final WidgetStaticAdapter adapter;
	private Cursor cursor;

	WidgetViewsFactory(Context context, Intent intent) {
		this.context = context;
		this.adapter = new WidgetStaticAdapter(context);
		// Runs once, before any query, so queryCursor works from this intent.
		adapter.handleAction(intent);
	}

	public void onCreate() {
	}

	public void onDataSetChanged() {
		// The new cursor is in place before the old one is closed.
		Cursor old = cursor;
		cursor = adapter.queryCursor();
		if (old != null) {
			old.close();
		}
	}

	public void onDestroy() {
		if (cursor != null) {
			cursor.close();
		}
	}

	public int getCount() {
		// Before the first onDataSetChanged there is no cursor, so the widget shows no rows.
		return cursor == null ? 0 : cursor.getCount();
	}

	public RemoteViews getViewAt(int position) {
		RemoteViews views = new RemoteViews(context.getPackageName(), adapter.getLayoutId());
		// A position the cursor cannot reach still yields an unbound row of the same layout.
		if (cursor != null && cursor.moveToPosition(position)) {
			adapter.bindRemoteViews(views, context, cursor);
		}
		return views;
	}

	public RemoteViews getLoadingView() {
		return null;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public long getItemId(int position) {
		// The ids are positions and hasStableIds returns false, so ids do not follow rows when the
		// data changes.
		return position;
	}

	public boolean hasStableIds() {
		return false;
	}
}

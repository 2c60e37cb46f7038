/*
 * Row callback that fills a shared ArrayCursor cache from source cursors by handing each row to
 * one of the content provider's two row fillers.
 */
package com.ixnoto.widgets.core.timeline;

import android.content.Context;
import android.database.Cursor;

import com.ixnoto.widgets.core.base.common.ArrayCursor;
import com.ixnoto.widgets.core.base.common.CursorRowCallback;

class TimelineCursorListener implements CursorRowCallback {

	final TimelineContentProvider provider;
	private final Context context;
	private final ArrayCursor cache;
	
	TimelineCursorListener(TimelineContentProvider provider, Context context, ArrayCursor cache){
		this.provider = provider;
		this.context = context;
		this.cache = cache;
	}
	
	@Override
	public void onRow(Cursor cursor, int position) {
		// Position 0 goes to the Facebook filler; every other position goes to the Twitter filler.
		if (position == 0){
			provider.fillFacebookRow(context, cache, cursor);
		} else {
			provider.fillTwitterRow(context, cache, cursor);
		}
	}
}

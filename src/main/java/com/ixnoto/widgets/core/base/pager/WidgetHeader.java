/*
 * Shows the header shadow only while the list is scrolled away from its top, and hides it at the
 * top.
 */
package com.ixnoto.widgets.core.base.pager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

/**
 * ScrollableActivity's header: its shadow shows while the list is scrolled away from the top.
 */
public class WidgetHeader implements AbsListView.OnScrollListener {

	final Activity activity;
	final ImageView headerShadow;
	final ViewGroup contentHolder;

	public WidgetHeader(Activity activity, ImageView headerShadow, ViewGroup contentHolder) {
		this.activity = activity;
		this.headerShadow = headerShadow;
		this.contentHolder = contentHolder;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (headerShadow != null) {
			// At the top only when row 0 is first and its top edge is not above the list. An empty
			// list also counts as the top. For example, first row 0 with top -12 means a partial
			// scroll, so the shadow shows.
			boolean top = firstVisibleItem == 0 && (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= 0);
			headerShadow.setVisibility(top ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}

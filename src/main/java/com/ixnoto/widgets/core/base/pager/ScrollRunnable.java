package com.ixnoto.widgets.core.base.pager;

/**
 * ScrollableActivity's scroll task: brings its list back to the first row.
 */
class ScrollRunnable implements Runnable {
	final ScrollableActivity activity;

	ScrollRunnable(ScrollableActivity activity) {
		this.activity = activity;
	}

	public void run() {
		if (activity.listView != null) {
			activity.listView.setSelection(0);
		}
	}
}

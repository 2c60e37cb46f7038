package com.ixnoto.widgets.core.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages stacked vertically, one filling the pager at a time. A vertical swipe moves to the page
 * below or above; at the last (first) page the loader gives the next (previous) one, built
 * relative to the current page: position 1 for the next, 0 for the previous. Listeners hear the
 * scroll offset while dragging (onGroupExpanded) and the current page when a move ends
 * (onGroupCollapsed).
 */
public class VerticalPager extends ViewGroup {

	private ItemViewProvider pageLoader;
	private final List<GroupExpansionListener> listeners = new ArrayList<GroupExpansionListener>();
	private int currentPage = 0;
	private final int touchSlop;
	private float downY;
	private boolean dragging;

	public VerticalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageLoader(ItemViewProvider pageLoader) {
		this.pageLoader = pageLoader;
	}

	public void addGroupExpansionListener(GroupExpansionListener listener) {
		listeners.add(listener);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int page) {
		currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
		scrollTo(0, currentPage * getHeight());
		for (GroupExpansionListener listener : listeners) {
			listener.onGroupCollapsed(currentPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, i * height, r - l, (i + 1) * height);
		}
		scrollTo(0, currentPage * height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - downY) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dy = event.getY() - downY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollTo(0, (int) (currentPage * getHeight() - dy));
			for (GroupExpansionListener listener : listeners) {
				listener.onGroupExpanded(getScrollY());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (dy < -getHeight() / 4) {
				showNext();
			} else if (dy > getHeight() / 4) {
				showPrevious();
			} else {
				setCurrentPage(currentPage);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Moves one page down, loading it first when the current page is the last. */
	public void showNext() {
		if (currentPage == getChildCount() - 1 && pageLoader != null) {
			addView(pageLoader.getView(1, null, getChildAt(currentPage)));
		}
		setCurrentPage(currentPage + 1);
	}

	/** Moves one page up, loading it first when the current page is the first. */
	public void showPrevious() {
		if (currentPage == 0 && pageLoader != null) {
			addView(pageLoader.getView(0, null, getChildAt(0)), 0);
			currentPage = 1;
		}
		setCurrentPage(currentPage - 1);
	}
}

package com.ixnoto.widgets.core.base.pager;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The list pager: one column of rows, each as wide as the widget, paged like CursorPagerWidget.
 * It stands beside CursorPagerWidget (not under it), so a widget that switches between grid and
 * list replaces the one pager with the other.
 */
public class DefaultPager extends PagerWidget {

    private final CursorPagerWidget list;

    public DefaultPager(final Context ctx, final int widgetId) {
        super(ctx, widgetId);
        this.list = new CursorPagerWidget(ctx, widgetId);
    }

    @Override
    public void refresh(final Intent intent) {
        // An item wider than any widget leaves one column per page.
        intent.putExtra("com.ixnoto.widgets.core.grid.itemWidth", Integer.MAX_VALUE);
        list.refresh(intent);
    }

    @Override
    public boolean isRefreshNeeded() {
        return list.isRefreshNeeded();
    }

    @Override
    public String getPageNumber() {
        return list.getPageNumber();
    }

    @Override
    public RemoteViews buildViews() {
        return list.buildViews();
    }
}

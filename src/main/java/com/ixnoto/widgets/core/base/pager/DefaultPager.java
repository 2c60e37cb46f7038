package com.ixnoto.widgets.core.base.pager;

import android.content.Context;
import android.content.Intent;

/**
 * The list pager: one column of rows, each as wide as the widget, paged like CursorPagerWidget.
 */
public class DefaultPager extends CursorPagerWidget {

    public DefaultPager(final Context ctx, final int widgetId) {
        super(ctx, widgetId);
    }

    @Override
    public void refresh(final Intent intent) {
        // An item wider than any widget leaves one column per page.
        intent.putExtra("com.ixnoto.widgets.core.grid.itemWidth", Integer.MAX_VALUE);
        super.refresh(intent);
    }
}

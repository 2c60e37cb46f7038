/*
 * Renders a paged grid of cursor rows into RemoteViews for both orientations at once. refresh()
 * acts only on the scroll-start action: it replaces the cursor, derives rows and columns per page
 * from the grid sizes and the item size extras, and reinitialises two PageCursor objects that
 * share that cursor. buildViews() then reads each orientation's stored 0-based page, lets
 * PageCursor clamp it, fills that page's cells by walking the cursor, and writes the clamped pages
 * back to preferences. getPageNumber() shows the stored page for the current orientation as
 * 1-based.
 */
package com.ixnoto.widgets.core.base.pager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.DisplayUtils;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

/**
 * Widget, loading items from ContentProviders through Cursors.
 */
public class CursorPagerWidget extends PagerWidget {

    /**
     * Shared by both PageCursor objects and walked twice per build; it is replaced only when a new
     * query returns non-null.
     */
    private Cursor cursor;
    protected PageCursor portPage = new PageCursor();
    protected PageCursor landPage = new PageCursor();
    /**
     * Rows and columns per page for each orientation, each at least 1 once refresh has run.
     */
    protected int landColumns;
    protected int landRows;
    protected int portColumns;
    protected int portRows;

    public CursorPagerWidget(final Context ctx, final int wigetId) {
        super(ctx, wigetId);
    }

    /**
     * Refreshes the cursor itself and recalculates the grid of both orientations.
     */
    @Override
    public void refresh(final Intent intent) {
        super.refresh(intent);
        if (intent.getAction().equals("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START")) {
            // Must run before the height and width getters below, which scale by the rows and
            // columns it updates.
            updateGridSize(); // brings info about row/columns per page
            // runs the query
            final Cursor temp = itemRenderer.queryCursor();
            // A null query keeps the previous cursor and page layout unchanged.
            if (temp != null) {
                // The old cursor is closed before its only reference here is overwritten.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                cursor = temp;

                int itemHeight = intent.getIntExtra("com.ixnoto.widgets.core.grid.itemHeight", 100);
                int itemWidth = intent.getIntExtra("com.ixnoto.widgets.core.grid.itemWidth", 100);
                // Zero sizes fall back to 100 so the divisions below cannot divide by zero.
                if (itemHeight == 0)
                    itemHeight = 100;
                if (itemWidth == 0)
                    itemWidth = 100;

                // Integer division floors: a 250px area with 100px items gives 2 rows, and
                // anything under 100px still gives 1.
                this.portRows = Math.max(1, getPortraitHeight() / itemHeight);
                this.portColumns = Math.max(1, getPortraitWidth() / itemWidth);
                this.landRows = Math.max(1, getLandscapeHeight() / itemHeight);
                this.landColumns = Math.max(1, getLandscapeWidth() / itemWidth);

                // initializing pageCursor for portrait orientation
                this.portPage.init(this.cursor, this.portRows, this.portColumns);
                // similar for landscape orientation
                this.landPage.init(this.cursor, this.landRows, this.landColumns);
            }
        }
    }

    /**
     * Returns the 1-based number of the current page for the current orientation
     */
    @Override
    public String getPageNumber() {
        int currentPageNumber;
        if (DisplayUtils.isLandscape(context)) {
            currentPageNumber = PreferenceStore.getInt(context, widgetId, "PageNumberLand-%d", 0);
        } else {
            currentPageNumber = PreferenceStore.getInt(context, widgetId, "PageNumberPort-%d", 0);
        }
        // A stored page of 2 is shown as 3.
        return Integer.toString(++currentPageNumber); // 1-based pages only
    }

    @Override
    public RemoteViews buildViews() {
        // Both orientation containers go into this one root, so each build fills every cell of
        // both grids.
        RemoteViews result = new RemoteViews(context.getPackageName(), R.layout.base_vertical_linear_layout);
        result.removeAllViews(R.id.vertical_linear_layout);

        if (cursor != null) {
            // setPage resets a stored page outside 0..lastPage to 0, so advancing past the end
            // wraps to the first page: 20 items in a 3x3 grid give lastPage (20-1)/9 = 2, and a
            // stored 3 becomes 0.
            this.portPage.setPage(PreferenceStore.getInt(context, widgetId, "PageNumberPort-%d", 0));
            // Page 2 of a 3x3 grid starts at row 18.
            int skip = this.portPage.getStartPosition();
            cursor.moveToPosition(skip);
            RemoteViews port = new RemoteViews(context.getPackageName(), R.layout.base_vertical_linear_layout_port);
            result.addView(R.id.vertical_linear_layout, port);

            for (int rowCount = 0; rowCount < portRows; rowCount++) {
                RemoteViews newRow = new RemoteViews(context.getPackageName(), R.layout.base_horizontal_linear_layout);
                for (int indexInRow = 0; indexInRow < portColumns; indexInRow++) {
                    RemoteViews newItem = new RemoteViews(context.getPackageName(), itemRenderer.getLayoutId());
                    newRow.addView(R.id.horizontal_linear_layout, newItem);

                    // Cells past the last row are hidden rather than dropped, keeping the grid
                    // shape; with an empty cursor moveToPosition(0) leaves it after last, so every
                    // cell is hidden.
                    if (!cursor.isAfterLast()) {
                        itemRenderer.bindRemoteViews(newItem, context, cursor);
                        cursor.moveToNext();
                    } else {
                        newItem.setViewVisibility(R.id.grid_item_holder, View.INVISIBLE);
                        itemRenderer.setMappingVisibility(newItem, View.INVISIBLE);
                    }
                }
                port.addView(R.id.vertical_linear_layout, newRow);
            }

            this.landPage.setPage(PreferenceStore.getInt(context, widgetId, "PageNumberLand-%d", 0));
            skip = this.landPage.getStartPosition();
            // The portrait pass advanced the cursor, so it is repositioned for the landscape page.
            cursor.moveToPosition(skip);
            RemoteViews land = new RemoteViews(context.getPackageName(), R.layout.base_vertical_linear_layout_land);
            result.addView(R.id.vertical_linear_layout, land);

            for (int rowCount = 0; rowCount < landRows; rowCount++) {
                RemoteViews newRow = new RemoteViews(context.getPackageName(), R.layout.base_horizontal_linear_layout);
                for (int indexInRow = 0; indexInRow < landColumns; indexInRow++) {
                    RemoteViews newItem = new RemoteViews(context.getPackageName(), itemRenderer.getLayoutId());
                    newRow.addView(R.id.horizontal_linear_layout, newItem);

                    if (!cursor.isAfterLast()) {
                        itemRenderer.bindRemoteViews(newItem, context, cursor);
                        cursor.moveToNext();
                    } else {
                        newItem.setViewVisibility(R.id.grid_item_holder, View.INVISIBLE);
                        itemRenderer.setMappingVisibility(newItem, View.INVISIBLE);
                    }
                }
                land.addView(R.id.vertical_linear_layout, newRow);
            }

            // Persisting the clamped pages keeps later advance and retreat steps and getPageNumber
            // in line with what was drawn.
            PreferenceStore.putInt(context, widgetId, "PageNumberPort-%d", this.portPage.getPage());
            PreferenceStore.putInt(context, widgetId, "PageNumberLand-%d", this.landPage.getPage());
            PreferenceStore.commit();
        } else {

            // Without a cursor the root stays empty and both stored pages go back to the first
            // page.
            PreferenceStore.putInt(context, widgetId, "PageNumberPort-%d", 0);
            PreferenceStore.putInt(context, widgetId, "PageNumberLand-%d", 0);
            PreferenceStore.commit();
        }
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        // Only the last cursor is closed here, when this object is finalized; refresh closes
        // earlier ones.
        if (cursor != null) {
            cursor.close(); // release system resources
        }
        super.finalize();
    }
}

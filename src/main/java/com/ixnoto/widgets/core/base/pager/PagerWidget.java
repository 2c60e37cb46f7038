package com.ixnoto.widgets.core.base.pager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.base.common.DisplayUtils;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

/**
 * Base class for all Pager widgets.
 */
public abstract class PagerWidget {

    /**
     * One pager per widget id, shared across the process. Entries stay until removePager. Because
     * the array is raw, getPager casts.
     */
    protected static final SparseArray pagerRegistry = new SparseArray();

    protected final Context context;  // used for all accessing of resources
    protected final int widgetId;
    protected final WidgetStaticAdapter itemRenderer; // binds data sequentially

    protected int columns = 4; // the max of grid columns
    protected int rows = 4; // same for rows
    protected boolean refreshNeeded = false; // if something has changed that necessitates refresh

    public PagerWidget(final Context ctx, final int wigetId) {
        this.context = ctx;
        this.widgetId = wigetId;
        this.itemRenderer = new WidgetStaticAdapter(context);
    }

    public static PagerWidget getPager(final Context context, final int appWidgetId) {
        return (PagerWidget) pagerRegistry.get(appWidgetId);
    }

    public static void removePager(final int appWidgetId) {
        pagerRegistry.remove(appWidgetId);
    }

    public static void putPager(final int appWidgetId, final PagerWidget pager) {
        // Replaces any pager already stored for the id.
        pagerRegistry.put(appWidgetId, pager);
    }

    /**
     * Marks the widget as needing a refresh and passes the intent on to the item renderer.
     */
    public void refresh(final Intent intent) {
        this.refreshNeeded = true;
        itemRenderer.handleAction(intent);
    }

    /**
     * A refresh is never needed while the item renderer has no layout.
     */
    public boolean isRefreshNeeded() {
        // A layoutId of 0 clears the flag, and it stays false until the next refresh sets it.
        if (itemRenderer.layoutId == 0) {
            refreshNeeded = false;
        }
        return refreshNeeded;
    }

    /**
     * Sets portrait & landscape pages to zeros
     */
    public void clearPageNumbers() {

        // Each orientation keeps its own 0-based page counter per widget id.
        PreferenceStore.putInt(context, widgetId, "PageNumberPort-%d", 0);
        PreferenceStore.putInt(context, widgetId, "PageNumberLand-%d", 0);
        PreferenceStore.commit();
    }
    /**
     * Simply move to next page for portrait & landscape
     */
    public void advancePageNumbers() {
        // Get current page - portrait and landscape
        int port = PreferenceStore.getInt(context, widgetId, "PageNumberPort-%d", 0);
        int land = PreferenceStore.getInt(context, widgetId, "PageNumberLand-%d", 0);

        // There is no upper bound here. When the page is later built, a stored page past the last
        // one falls back to 0, so advancing from the last page wraps to the first.
        PreferenceStore.putInt(context, widgetId, "PageNumberPort-%d", ++port);
        PreferenceStore.putInt(context, widgetId, "PageNumberLand-%d", ++land);
        PreferenceStore.commit();
    }

    /**
     * Move to previous page for portrait & landscape
     */
    public void retreatPageNumbers() {
        int port = PreferenceStore.getInt(context, widgetId, "PageNumberPort-%d", 0);
        int land = PreferenceStore.getInt(context, widgetId, "PageNumberLand-%d", 0);

        // Counters stop at 0, and one already at 0 is left unchanged.
        if (port > 0) {
            PreferenceStore.putInt(context, widgetId, "PageNumberPort-%d", --port);
        }
        if (land > 0) {
            PreferenceStore.putInt(context, widgetId, "PageNumberLand-%d", --land);
        }
        PreferenceStore.commit();
    }

    /**
     * Returns the page number shown for the widget. This base class does not support pagination,
     * so it returns an empty string.
     * @return empty string
     */
    public String getPageNumber() {
        return "";
    }

    /**
     * Gets subclass ready for drawing and return RemoteViews for Grid
     * @return RemoteViews template
     */
    public abstract RemoteViews buildViews();

    protected void updateGridSize() {
        final ViewGroup.LayoutParams gridLayout = DisplayUtils.getWidgetLayoutParams(context, widgetId);
        // The layout params' width and height are used as column and row counts, each capped at 4.
        this.columns = Math.min(4, gridLayout.width);
        this.rows = Math.min(4, gridLayout.height);
    }

    /**
     * Calculates HEIGHT of the portrait display in px of Grid
     * @return
     */
    public int getPortraitHeight() {
        // The skinny frame takes 10 + 32 + 10 = 52 off. Otherwise 20 + 35 + 20 = 75 is taken off.
        int offsets = 20;
        int feedbackHeight = 10;
        int footerHeight = 35;

        if (PreferenceStore.getBoolean(context, widgetId, "ThemeSkinnyFrame-%d", false)) {
            offsets = 10;
            footerHeight = 32;
        } else {
            feedbackHeight = 20;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, a fixed height of 480 is scaled to the row span. Earlier versions
            // start from the screen-based height and take off 80 more before scaling.
            return DisplayUtils.scaleForSpan(480, this.rows) - offsets - footerHeight - feedbackHeight;
        } else {
            int unscaledHeight = DisplayUtils.scaleByHeight(context, 480);
            // Divides by density and rounds to nearest. For example, 720 at density 1.5 gives 480.
            int roundedHeight = (int) ((unscaledHeight / context.getResources().getDisplayMetrics().density) + 0.5);
            return DisplayUtils.scaleForSpan(roundedHeight - 80 - offsets - footerHeight - feedbackHeight, this.rows);
        }
    }

    /**
     * Calculates WIDTH of the portrait display in px of Grid
     * @return
     */
    public int getPortraitWidth() {
        int offsets = 20;

        if (PreferenceStore.getBoolean(context, widgetId, "ThemeSkinnyFrame-%d", false)) {
            offsets = 10;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return DisplayUtils.scaleForSpan(384, this.columns) - offsets;
        } else {
            int unscaledWidth = DisplayUtils.scaleByWidth(context, 320);
            int roundedWidth = (int) ((unscaledWidth / context.getResources().getDisplayMetrics().density) + 0.5);
            return DisplayUtils.scaleForSpan(roundedWidth, this.columns) - offsets;
        }
    }

    /**
     * Calculates HEIGHT of the landscape display in px of Grid
     * @return
     */
    public int getLandscapeHeight() {
        int offsets = 20;
        int feedbackHeight = 10;
        int footerHeight = 35;

        if (PreferenceStore.getBoolean(context, widgetId, "ThemeSkinnyFrame-%d", false)) {
            offsets = 10;
            footerHeight = 32;
        } else {
            feedbackHeight = 20;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Unlike portrait, older versions start from the 320 width-based value and take the
            // margins off after scaling, plus 20 more.
            return DisplayUtils.scaleForSpan(390, this.rows) - offsets - footerHeight - feedbackHeight;
        } else {
            int unscaledHeight = DisplayUtils.scaleByWidth(context, 320);
            int roundedHeight = (int) ((unscaledHeight / context.getResources().getDisplayMetrics().density) + 0.5);
            return DisplayUtils.scaleForSpan(roundedHeight, this.rows) - 20 - offsets - footerHeight - feedbackHeight;
        }
    }
    /**
     * Calculates WIDTH of the landscape display in px of Grid
     * @return
     */
    public int getLandscapeWidth() {
        int offsets = 20;

        if (PreferenceStore.getBoolean(context, widgetId, "ThemeSkinnyFrame-%d", false)) {
            offsets = 10;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return DisplayUtils.scaleForSpan(480, this.columns) - offsets;
        } else {
            int unscaledWidth = DisplayUtils.scaleByHeight(context, 480);
            int roundedWidth = (int) ((unscaledWidth / context.getResources().getDisplayMetrics().density) + 0.5);
            // Older versions start from the 480 height-based value and take 60 off after scaling.
            return DisplayUtils.scaleForSpan(roundedWidth, this.columns) - 60 - offsets;
        }
    }
}

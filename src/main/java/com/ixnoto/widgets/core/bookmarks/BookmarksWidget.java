/*
 * Builds the intents that drive the bookmarks widget. It supplies a per-widget content URI, a
 * query description, and parallel arrays that map cursor columns to view ids, view types, click
 * flags, default resources, font sizes and colors. A display style preference selects list or
 * grid. The layout variant depends on the dark-text and text-shadow preferences, on scroll support
 * and on the SDK level. Enabling the widget schedules a periodic reload, and disabling it cancels
 * that reload.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedWidgetBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class BookmarksWidget extends PagedWidgetBase {

    /**
     * The query has no selection, arguments or sort order, so row order is whatever the content
     * provider returns. Item width and height are fixed at 90.
     */
    protected static void applyDataExtras(Context context, int appWidgetId, Intent intent, String dataUri) {
        String[] selectionArgs = null;
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", dataUri);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", BookmarksContentProvider.PROJECTION);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", (String) null);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", selectionArgs);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", (String) null);
        intent.putExtra("com.ixnoto.widgets.core.grid.itemHeight", 90);
        intent.putExtra("com.ixnoto.widgets.core.grid.itemWidth", 90);
    }

    protected static void applyStyleExtras(Context context, int appWidgetId, Intent intent) {
        // An unset or unparsable preference falls back to 0, which is the grid.
        int style = getDisplayStyle(context, appWidgetId);
        // Style 0 is the grid, anything else the list
        if (style == 0) {
            applyGridStyle(context, appWidgetId, intent);
        } else {
            applyListStyle(context, appWidgetId, intent);
        }
    }

    /**
     * Fills four parallel slots, where index i of every array describes one view: favicon, title,
     * row background and separator.
     */
    protected static void applyListStyle(Context context, int appWidgetId, Intent intent) {
        int[] cursorIndices = new int[4];
        int[] viewTypes = new int[4];
        int[] viewIds = new int[4];
        boolean[] clickable = new boolean[4];
        int[] defaultResources = new int[4];
        int[] textSizes = new int[4];
        int[] textColors = new int[4];
        int index = 0;
        // Tapping an item uses the URL column, located by its enum ordinal.
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", BookmarkColumn.URL.ordinal());
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_list_real);
        boolean darkText = PreferenceStore.getBoolean(context, appWidgetId, "ThemeDarkText-%d", false);
        boolean textShadow = PreferenceStore.getBoolean(context, appWidgetId, "ThemeTextShadow-%d", false);
        // The two flags choose among four item layouts. Dark text uses the light layouts, and the
        // shadow flag drops the _ns variant.
        if (darkText && textShadow) {
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.bookmarks_list_item_light);
        } else if (darkText) {
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.bookmarks_list_item_light_ns);
        } else if (textShadow) {
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.bookmarks_list_item);
        } else {
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.bookmarks_list_item_ns);
        }
        // Scrolling views are used only when scrolling is allowed and the support level equals 1
        // exactly.
        boolean withScroll = WidgetBase.isScrollAllowed(context, appWidgetId) && WidgetBase.getScrollSupport(context, appWidgetId) == 1;
        float textScale = TextStyleUtils.getTextScale(context, appWidgetId, "TextSizeFactor-%d");
        // The stored color wins. Otherwise the theme's text_color is used, falling back to 0.
        int textColor = PreferenceStore.getInt(context, appWidgetId, "ThemeTextColor-%d", ThemeFactory.createThemeForWidget(context, appWidgetId).getColor("text_color", 0));
        cursorIndices[index] = BookmarkColumn.FAVICON.ordinal();
        viewTypes[index] = 101;
        viewIds[index] = R.id.bookmarks_item_icon;
        clickable[index] = true;
        defaultResources[index] = R.drawable.bookmarks_unknown;
        textSizes[index] = 0;
        index++;
        cursorIndices[index] = BookmarkColumn.TITLE.ordinal();
        viewTypes[index] = 100;
        // Under scrolling, type 100 becomes 104 for the title. The background and separator switch
        // from 103 to 99 in the same way.
        if (withScroll) {
            viewTypes[index] = 104;
        }
        viewIds[index] = R.id.bookmarks_item_text;
        clickable[index] = true;
        defaultResources[index] = R.string.empty;
        // Base size 14 is scaled and rounded half up. For example, a scale of 1.25 gives 17.5 +
        // 0.5 = 18.
        textSizes[index] = (int) ((14) * textScale + 0.5);
        // Only the title slot gets a color. The other entries stay 0.
        textColors[index] = textColor;
        index++;
        cursorIndices[index] = BookmarkColumn.BACKGROUND_URI.ordinal();
        viewTypes[index] = 103;
        if (withScroll) {
            viewTypes[index] = 99;
        }
        viewIds[index] = R.id.list_item_background;
        clickable[index] = true;
        defaultResources[index] = 0;
        textSizes[index] = 0;
        index++;
        cursorIndices[index] = BookmarkColumn.LIST_SEPARATOR_URI.ordinal();
        viewTypes[index] = 103;
        if (withScroll) {
            viewTypes[index] = 99;
        }
        viewIds[index] = R.id.list_separator;
        // The separator is the one slot in the list that is not clickable.
        clickable[index] = false;
        defaultResources[index] = R.drawable.divider_horizontal_bright;
        textSizes[index] = 0;
        index++;
        // The arrays must keep equal lengths and matching order, because the receiver pairs them
        // by index.
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", clickable);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES", defaultResources);
        intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_SIZE", textSizes);
        intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_COLOR", textColors);
    }

    /**
     * Fills three parallel slots for the grid: thumbnail, title and background.
     */
    protected static void applyGridStyle(Context context, int appWidgetId, Intent intent) {
        int[] cursorIndices = new int[3];
        int[] viewTypes = new int[3];
        int[] viewIds = new int[3];
        boolean[] clickable = new boolean[3];
        int[] defaultResources = new int[3];
        int[] textSizes = new int[3];
        int[] textColors = new int[3];
        int index = 0;
        boolean darkText = PreferenceStore.getBoolean(context, appWidgetId, "ThemeDarkText-%d", false);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", BookmarkColumn.URL.ordinal());
        // Before FROYO, the grid container without a scrollbar is used.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_grid_real_no_scrollbar);
        } else {
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.bookmarks_grid_real);
        }
        if (darkText) {
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.bookmarks_grid_item_light);
        } else {
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.bookmarks_grid_item);
        }
        boolean withScroll = WidgetBase.isScrollAllowed(context, appWidgetId) && WidgetBase.getScrollSupport(context, appWidgetId) == 1;
        float textScale = TextStyleUtils.getTextScale(context, appWidgetId, "TextSizeFactor-%d");
        int textColor = PreferenceStore.getInt(context, appWidgetId, "ThemeTextColor-%d", ThemeFactory.createThemeForWidget(context, appWidgetId).getColor("text_color", 0));
        cursorIndices[index] = BookmarkColumn.THUMBNAIL.ordinal();
        // Type 103 is used only when blobs are not forced, the SDK is below HONEYCOMB and
        // scrolling is not allowed. Every other case gets type 101.
        if (!PreferenceStore.getBoolean(context, appWidgetId, "BookmarksForceBlobs-%d", false) && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !WidgetBase.isScrollAllowed(context, appWidgetId)) {
            viewTypes[index] = 103;
        } else {
            viewTypes[index] = 101;
        }
        viewIds[index] = R.id.bookmarks_item_thumbnail;
        // The thumbnail and title are clickable only in scrolling mode, while the background is
        // always clickable.
        clickable[index] = withScroll;
        defaultResources[index] = R.drawable.bookmarks_thumbnail;
        textSizes[index] = 0;
        index++;
        cursorIndices[index] = BookmarkColumn.TITLE.ordinal();
        viewTypes[index] = 100;
        if (withScroll) {
            viewTypes[index] = 104;
        }
        viewIds[index] = R.id.bookmarks_item_text;
        clickable[index] = withScroll;
        defaultResources[index] = R.string.empty;
        // Base size 13 is rounded the same way, so a scale of 1.0 gives 13.5, which truncates to
        // 13.
        textSizes[index] = (int) ((13) * textScale + 0.5);
        textColors[index] = textColor;
        index++;
        cursorIndices[index] = BookmarkColumn.BACKGROUND_URI.ordinal();
        viewTypes[index] = 103;
        if (withScroll) {
            viewTypes[index] = 99;
        }
        viewIds[index] = R.id.list_item_background;
        clickable[index] = true;
        defaultResources[index] = R.drawable.bookmarks_picture_border;
        textSizes[index] = 0;
        index++;
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", clickable);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES", defaultResources);
        intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_SIZE", textSizes);
        intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_COLOR", textColors);
    }

    /**
     * The URI is the provider URI with the widget id appended as a path segment, for example
     * .../42 for widget 42.
     */
    public static Uri getContentUri(Context context, int appWidgetId) {
        return BookmarksContentProvider.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
    }

    /**
     * The scroll-start intent is built first, then data extras and style extras are added to it.
     */
    public static Intent createWidgetIntent(Context context, int appWidgetId) {
        Intent intent = PagedWidgetBase.createScrollStartIntent(context, appWidgetId);
        applyDataExtras(context, appWidgetId, intent, getContentUri(context, appWidgetId).toString());
        applyStyleExtras(context, appWidgetId, intent);
        // The elapsed-time extra makes each intent differ from the one before it.
        intent.putExtra("com.ixnoto.widget.unique", SystemClock.elapsedRealtime());
        return intent;
    }

    public static Intent createUriIntent(Context context, int appWidgetId) {
        // This builds the same per-widget URI string as getContentUri.
        String contentUri = BookmarksContentProvider.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build().toString();
        return PagedWidgetBase.createScrollCloseIntent(context, appWidgetId, contentUri);
    }

    @Override
    protected Class getWidgetClass() {
        return BookmarksUpdateService.class;
    }

    /**
     * The style is stored as a string and read back as an int.
     */
    protected static int getDisplayStyle(Context context, int id) {
        return PreferenceStore.getIntFromString(context, id, "BookmarksDisplayStyle-%d", 0);
    }

    @Override
    public void onDisabled(Context context) {
        // The reload is cancelled before the base class tears down.
        cancelReload(context);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // These settings are read with widget id 0, so they apply to all widgets. The defaults are
        // a 12-hour interval that waits until the device is awake.
        scheduleReload(context, PreferenceStore.getLong(context, 0, "BOOKMARKS_UPDATE_INTERVAL", 12 * AlarmManager.INTERVAL_HOUR), PreferenceStore.getBoolean(context, 0, "BOOKMARKS_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true));
    }
}

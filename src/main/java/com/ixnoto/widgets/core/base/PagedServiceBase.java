/*
 * Renders and drives list widgets from a background worker. onHandleIntent takes widget ids from
 * the intent extras, or every id from getWidgetIds, and dispatches refresh, reload, item click,
 * header click and page actions. updateWidget is the central path: it shows a pro or configure
 * prompt when needed; otherwise it builds a themed frame and fills it one of three ways: a
 * collection adapter served by HoneycombWidgetService, an external scroller fed by the list
 * intent, or a PagerWidget page with prev/next buttons. Subclasses supply the ids, intents, pager
 * and final view population, while per-widget state lives in PreferenceStore keys such as
 * Configured-%d and ScrollSupport-%d. The refresh and list intents are broadcast only after
 * updateAppWidget has posted the views.
 */
package com.ixnoto.widgets.core.base;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.drawable.ThemeProviderInternal;
import com.ixnoto.widgets.core.base.pager.HoneycombWidgetService;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.pager.ScrollableActivity;
import com.ixnoto.widgets.core.base.pager.WidgetStaticAdapter;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.calendar.CalendarWidgetProvider;

import java.net.URISyntaxException;

/**
 * this is base class for any service that contains simple paging/scrolling for lists of data
 */
public abstract class PagedServiceBase extends IntentService {

    /**
     * The name goes to IntentService for its worker thread. Intent redelivery means that if the
     * process dies before onHandleIntent returns, the intent is delivered again, so a pending
     * widget update is not lost.
     */
    public PagedServiceBase(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    /**
     * Used when an incoming intent carries no widget ids; a null result makes onHandleIntent
     * return without doing anything.
     */
    protected abstract int[] getWidgetIds(Context context);

    /**
     * Zero means no pro feature is required. A non-zero value is a string resource id used as the
     * prompt text, and it makes updateWidget check ProVersionChecker before drawing anything else.
     */
    protected int getProFeatureId() {
        return 0;
    }

    /**
     * @return Data Provider intent for widget, or null
     */
    protected abstract Intent getListIntent(Context context, int widgetId);

    /**
     * @return intent broadcast after the widget is updated, or null
     */
    protected abstract Intent getRefreshIntent(Context context, int widgetId);

    /**
     * Activity started with ACTION_APPWIDGET_CONFIGURE from the configure prompt, from the config
     * button, and by name from the widget menu.
     */
    protected abstract Class getConfigureActivity();

    /**
     * The paging path calls refresh, buildViews and the page-number methods on this object, and
     * PAGE_NEXT/PAGE_PREV move its page before redrawing.
     */
    protected abstract PagerWidget getPageController(Context context, int widgetId);

    /**
     * Last subclass hook before views are posted; updateWidget passes the widget's real theme,
     * while both prompts pass an internal default theme.
     */
    protected abstract void populateViews(
            Context context, int widgetId, RemoteViews views, ThemeProvider theme);

    /**
     * Handles ACTION_RELOAD; force is true when the refresh button built in updateWidget was
     * pressed, since that intent sets the manual flag.
     */
    protected abstract void reloadWidgets(
            Context context, boolean force, int... widgetIds);

    /**
     * Notified in the external scroller path when the reported scroll support is below 2.
     */
    protected abstract Uri getDataUri(Context context, int widgetId);

    /**
     * Replaces the widget with the plain frame, hides all paging controls and shows the pro
     * message in the hook view, which opens the store page for ProVersionChecker.PRO_PACKAGE_NAME.
     * Nothing happens if the host no longer has info for this widget id.
     */
    protected void showProPrompt(Context context, int widgetId) {
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (
            (widgetManager != null) &&
            (widgetManager.getAppWidgetInfo(widgetId) != null)
            ) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.base_widget_frame);
            views.setViewVisibility(R.id.prev_button, View.GONE);
            views.setViewVisibility(R.id.next_button, View.GONE);
            views.setViewVisibility(R.id.page_number, View.GONE);
            views.setViewVisibility(R.id.scroller_button, View.GONE);
            views.setViewVisibility(R.id.hook, View.VISIBLE);
            final String message = getString(getProFeatureId());
            views.setTextViewText(R.id.hook, message);

            // The browser application_id extra names this package, so a browser that handles the
            // market link can associate it with this app.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ProVersionChecker.PRO_PACKAGE_NAME));
            intent.putExtra("com.android.browser.application_id", getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent
            // here, which works because the intent holds nothing widget-specific.
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.hook, pending);

            populateViews(context, widgetId, views, new ThemeProviderInternal(context, "0", null));
            widgetManager.updateAppWidget(widgetId, views);

            // ScrollSupport-%d is written from the scroller's API version when it reports ready;
            // only a positive value triggers the subclass refresh broadcast.
            final int scrollSupport = PreferenceStore.getInt(context, widgetId, "ScrollSupport-%d", 0);
            if (scrollSupport > 0) {
                final Intent refreshIntent = getRefreshIntent(context, widgetId);
                if (refreshIntent != null) {
                    context.sendBroadcast(refreshIntent);
                }
            }
        }
    }

    /**
     * Same frame as the pro prompt, but the hook opens the configure activity for this widget.
     * updateWidget reaches it when Configured-%d is false or when the theme has no content holder.
     */
    protected void showConfigurePrompt(Context context, int widgetId) {
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        if (
            (widgetManager != null) &&
            (widgetManager.getAppWidgetInfo(widgetId) != null)
            ) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.base_widget_frame);
            views.setViewVisibility(R.id.prev_button, View.GONE);
            views.setViewVisibility(R.id.next_button, View.GONE);
            views.setViewVisibility(R.id.page_number, View.GONE);
            views.setViewVisibility(R.id.scroller_button, View.GONE);
            views.setViewVisibility(R.id.hook, View.VISIBLE);
            views.setTextViewText(R.id.hook, getString(R.string.click_to_configure));

            Intent configIntent = new Intent(context, getConfigureActivity());
            configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Encoding the intent into its own data URI makes it differ per widget id.
            // PendingIntent matching ignores extras, so without this every widget would share one
            // PendingIntent and FLAG_UPDATE_CURRENT would overwrite its widget id.
            configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setOnClickPendingIntent(
                    R.id.hook,
                    PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            populateViews(context, widgetId, views, new ThemeProviderInternal(context, "0", null));
            widgetManager.updateAppWidget(widgetId, views);

            final int scrollSupport = PreferenceStore.getInt(context, widgetId, "ScrollSupport-%d", 0);
            if (scrollSupport > 0) {
                final Intent refreshIntent = getRefreshIntent(context, widgetId);
                if (refreshIntent != null) {
                    context.sendBroadcast(refreshIntent);
                }
            }
        }
    }

    /**
     * The thin frame is tried only when ThemeSkinnyFrame-%d is on and the theme doesn't set
     * no_thin_frame. A resolved id of 0 means the theme lacks that layout, so the normal frame is
     * used. Example: skinny on, theme without a thin layout, resolve gives 0, result is
     * base_widget_frame.
     */
    protected RemoteViews createFrame(Context context, int widgetId, ThemeProvider theme) {
        //theme check
        int layoutId = 0;
        if (PreferenceStore.getBoolean(context, widgetId, "ThemeSkinnyFrame-%d", false) &&
                !theme.getBoolean("no_thin_frame", false)
                ) {
            layoutId = theme.resolveResourceId("layout", R.layout.base_widget_frame_thin);
        }
        if (layoutId == 0) {
            layoutId = theme.resolveResourceId("layout", R.layout.base_widget_frame);
        }

        // The views are inflated from the theme's package, so the resolved layout id must belong
        // to that package.
        return new RemoteViews(theme.getPackageName(), layoutId);
    }

    /**
     * full is true for refreshes and false for page moves. It gates pager.refresh, the refresh
     * broadcast in the scroller path, and the data-URI notification in the scroll-button path.
     */
    protected void updateWidget(Context context, int widgetId, boolean full) {
        //test for pro version first, and ask user to install it
        if ((getProFeatureId() != 0) && !ProVersionChecker.isProVersion(context)) {
            showProPrompt(context, widgetId);
            return;
        }
        //if widget is not configured - show configure prompt
        if (!PreferenceStore.getBoolean(context, widgetId, "Configured-%d", false)) {
            showConfigurePrompt(context, widgetId);
            return;
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (widgetManager != null) {
            final AppWidgetProviderInfo widgetInfo = widgetManager.getAppWidgetInfo(widgetId);
            if (widgetInfo != null) {
                // The dirty flag is cleared and committed first so the reset runs once. Posting
                // the provider's initialLayout replaces the host's old view tree before the newly
                // themed frame is applied.
                if (PreferenceStore.getBoolean(this, widgetId, "ThemeDirty-%d", false)) {
                    PreferenceStore.putBoolean(this, widgetId, "ThemeDirty-%d", false);
                    PreferenceStore.commit();

                    final RemoteViews initialViews = new RemoteViews(context.getPackageName(), widgetInfo.initialLayout);
                    widgetManager.updateAppWidget(widgetId, initialViews);
                }

                //theme check
                final ThemeProvider theme = ThemeFactory.createThemeForWidget(context, widgetId);

                RemoteViews views = createFrame(context, widgetId, theme);
                // the host reapplies onto the frame it shows, so a prompt shown before is hidden here
                views.setViewVisibility(theme.resolveResourceId("id", R.id.hook), View.GONE);

                Intent listIntent = getListIntent(context, widgetId);
                Intent refreshIntent = null;
                boolean notifyDataChanged = false;

                // A theme without a content holder falls back to the configure prompt instead of
                // drawing a widget with nowhere to put the list.
                final int contentHolderId = theme.resolveResourceId("id", R.id.content_holder);

                if (contentHolderId == 0) {
                    showConfigurePrompt(context, widgetId);
                    return;
                }

                if (listIntent != null) {
                    //setup universal extras

                    listIntent.removeExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID");
                    // The list intent carries the holder id so whichever consumer receives it
                    // knows which view to fill.
                    listIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", contentHolderId);
                }

                // Collection path: the host renders the list through the remote adapter, so pager
                // state is dropped and every paging and scroller control is hidden.
                if ((listIntent != null) && WidgetBase.needsScrollFix(context, widgetId)) {
                    PagerWidget.removePager(widgetId);
                    //disable pager buttons
                    views.setViewVisibility(theme.resolveResourceId("id", R.id.prev_button), View.GONE);
                    views.setViewVisibility(theme.resolveResourceId("id", R.id.next_button), View.GONE);
                    views.setViewVisibility(theme.resolveResourceId("id", R.id.page_number), View.GONE);
                    views.setViewVisibility(theme.resolveResourceId("id", R.id.scroller_button), View.GONE);
                    views.setViewVisibility(theme.resolveResourceId("id", R.id.widget_scroller), View.GONE);

                    views.removeAllViews(contentHolderId);
                    // The list intent may name its own list layout, with base_list_real as the
                    // default. That layout must contain android.R.id.list, the id the adapter and
                    // the click template bind to.
                    final int holderLayoutId = listIntent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_list_real);
                    views.addView(contentHolderId, new RemoteViews(context.getPackageName(), holderLayoutId));

                    // The list intent is redirected to HoneycombWidgetService and given a data URI
                    // built from its own contents, so each widget's adapter intent stays distinct.
                    listIntent.setComponent(new ComponentName(context, HoneycombWidgetService.class));
                    Uri intentUri = Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME));
                    listIntent.setData(intentUri);
                    views.setRemoteAdapter(widgetId, android.R.id.list, listIntent);

                    // Item clicks fill in this template and reach the widget provider as
                    // ACTION_VIEW_CLICK with the widget id; PagedWidgetBase turns them into an
                    // ITEM_CLICK service intent.
                    Intent clickIntent = new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK");
                    clickIntent.setComponent(widgetInfo.provider);
                    clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    views.setPendingIntentTemplate(android.R.id.list, PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                    // Nothing is broadcast afterwards in this path. Instead, the host is told the
                    // list data changed just before the views are posted.
                    listIntent = refreshIntent = null;
                    notifyDataChanged = true;
                } else {
                    // External scroller path: listIntent stays set here, so it is broadcast to the
                    // scroller after the views are posted.
                    if ((listIntent != null) && WidgetBase.isScrollAllowed(context, widgetId)) {
                        PagerWidget.removePager(widgetId);

                        //disable pager buttons
                        views.setViewVisibility(theme.resolveResourceId("id", R.id.prev_button), View.GONE);
                        views.setViewVisibility(theme.resolveResourceId("id", R.id.next_button), View.GONE);
                        views.setViewVisibility(theme.resolveResourceId("id", R.id.page_number), View.GONE);
                        views.setViewVisibility(theme.resolveResourceId("id", R.id.scroller_button), View.GONE);
                        views.setViewVisibility(theme.resolveResourceId("id", R.id.widget_scroller), View.GONE);

                        // With scroll support 2 or more, the list views are prepared in-process
                        // through WidgetStaticAdapter; below 2, only the data URI is notified.
                        if (WidgetBase.getScrollSupport(context, widgetId) >= 2) {
                            WidgetStaticAdapter
                                    adapter = new WidgetStaticAdapter(context);
                            adapter.handleAction(listIntent);
                            adapter.prepareListRemoteViews();
                        } else {
                            context.getContentResolver().notifyChange(getDataUri(context, widgetId), null);
                        }

                        // In this path the refresh intent goes out only on full updates.
                        if (full) {
                            refreshIntent = getRefreshIntent(context, widgetId);
                        }
                    } else {
                        // Pager path: the refresh intent is sent whenever a scroller has reported
                        // support, whatever full is.
                        if (PreferenceStore.getInt(context, widgetId, "ScrollSupport-%d", 0) > 0) {
                            refreshIntent = getRefreshIntent(context, widgetId);
                        }

                        PagerWidget pager = getPageController(context, widgetId);

                        if (full || !pager.isRefreshNeeded()) {
                            pager.refresh(listIntent);
                        }

                        // With scrolling enabled, the page buttons give way to a scroller button,
                        // and the widget_scroller view opens ScrollableActivity with the list
                        // intent.
                        if ((listIntent != null) && WidgetBase.isScrollingEnabled(context, widgetId)) {
                            views.setViewVisibility(theme.resolveResourceId("id", R.id.prev_button), View.GONE);
                            views.setViewVisibility(theme.resolveResourceId("id", R.id.next_button), View.GONE);
                            views.setViewVisibility(theme.resolveResourceId("id", R.id.page_number), View.GONE);
                            views.setViewVisibility(theme.resolveResourceId("id", R.id.hook), View.GONE);
                            theme.setThemedImage(views, theme.resolveResourceId("id", R.id.scroller_button), R.drawable.ic_button_scroller);
                            views.setViewVisibility(theme.resolveResourceId("id", R.id.scroller_button), View.VISIBLE);
                            
                            // Redirected to ScrollableActivity and given a self-encoded data URI,
                            // so each widget's PendingIntent keeps its own list intent.
                            listIntent.setComponent(new ComponentName(context, ScrollableActivity.class));
                            Uri intentUri = Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME));
                            listIntent.setData(intentUri);

                            final int scrollButtonId = theme.resolveResourceId("id", R.id.widget_scroller);
                            views.setViewVisibility(scrollButtonId, View.VISIBLE);
                            PendingIntent pending = PendingIntent.getActivity(context, 0, listIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            views.setOnClickPendingIntent(scrollButtonId, pending);

                            // On full updates, the component and data set above are stripped
                            // before the change notification. The URI is read from the list
                            // intent's EXTRA_DATA_URI extra.
                            if (full) {
                                listIntent.setData(null);
                                listIntent.setComponent(null);
                                getContentResolver().notifyChange(
                                        Uri.parse(listIntent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI")), null);
                            }

                            pager.clearPageNumbers();
                        } else {
                            theme.setThemedImage(
                                    views, theme.resolveResourceId("id", R.id.prev_button), R.drawable.ic_button_up);
                            theme.setThemedImage(
                                    views, theme.resolveResourceId("id", R.id.next_button), R.drawable.ic_button_down);

                            views.setViewVisibility(theme.resolveResourceId("id", R.id.prev_button), View.VISIBLE);
                            views.setViewVisibility(theme.resolveResourceId("id", R.id.next_button), View.VISIBLE);
                            views.setViewVisibility(theme.resolveResourceId("id", R.id.page_number), View.VISIBLE);
                            views.setViewVisibility(theme.resolveResourceId("id", R.id.scroller_button), View.GONE);
                            views.setViewVisibility(theme.resolveResourceId("id", R.id.hook), View.GONE);
                        }

                        // The holder is rebuilt from scratch each time; pager views are added only
                        // when isRefreshNeeded returns true.
                        views.removeAllViews(contentHolderId);
                        if (pager.isRefreshNeeded()) {
                            views.addView(contentHolderId, pager.buildViews());
                        }

                        // Both page buttons start this same service class. The self-encoded data
                        // URI keeps PAGE_NEXT and PAGE_PREV, and each widget id, on separate
                        // PendingIntents.
                        Intent nextIntent = new Intent(context, this.getClass());
                        nextIntent.setAction("com.ixnoto.widgets.core.action.PAGE_NEXT");
                        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                        Uri intentUri = Uri.parse(nextIntent.toUri(Intent.URI_INTENT_SCHEME));
                        nextIntent.setData(intentUri);

                        views.setOnClickPendingIntent(
                                theme.resolveResourceId("id", R.id.next_button),
                                PendingIntent.getService(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                        Intent prevIntent = new Intent(context, this.getClass());
                        prevIntent.setAction("com.ixnoto.widgets.core.action.PAGE_PREV");
                        prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                        intentUri = Uri.parse(prevIntent.toUri(Intent.URI_INTENT_SCHEME));
                        prevIntent.setData(intentUri);

                        views.setOnClickPendingIntent(
                                theme.resolveResourceId("id", R.id.prev_button),
                                PendingIntent.getService(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                        // Calendar pagers show an empty page label unless the theme sets
                        // calendar_page_is_month_name.
                        if (
                                (pager instanceof CalendarWidgetProvider) &&
                                        (
                                                !theme.getBoolean("calendar_page_is_month_name", false)
                                        )) {
                            //calendar pager without month names - skip page numbers
                            views.setTextViewText(theme.resolveResourceId("id", R.id.page_number), "");
                        } else {
                            views.setTextViewText(theme.resolveResourceId("id", R.id.page_number), pager.getPageNumber());
                        }
                        // Clearing it keeps the list intent from being broadcast in the pager
                        // path.
                        listIntent = null;
                    }
                }

                //title click action
                Intent headerIntent = new Intent(context, this.getClass());
                // The header click returns to this service as HEADER_CLICK, which launches the app
                // stored in AppPicker-%d.
                headerIntent.setAction("com.ixnoto.widgets.core.action.HEADER_CLICK");
                headerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                headerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Uri intentUri = Uri.parse(headerIntent.toUri(Intent.URI_INTENT_SCHEME));
                headerIntent.setData(intentUri);

                final int headerId = theme.resolveResourceId("id", R.id.header_text);
                // A theme without a header view gets neither colour nor click handler; the colour
                // is set only when the theme defines header_text_color.
                if (headerId != 0) {
                    final Integer clr = theme.findColor("header_text_color");
                    if (clr != null) {
                        views.setTextColor(
                                headerId,
                                clr
                                );
                    }
                    views.setOnClickPendingIntent(
                            headerId,
                            PendingIntent.getService(context, 0, headerIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }

                //menu buttons clicks
                final int menuButtonId = theme.resolveResourceId("id", R.id.menu_button);
                final int refreshButtonId = theme.resolveResourceId("id", R.id.refresh_button);
                final int configButtonId = theme.resolveResourceId("id", R.id.config_button);
                // Forcing needs both a menu button in the theme and the force_menu_button flag;
                // when set, it also hides the separate refresh and config buttons below.
                final boolean enforceMenu = (menuButtonId != 0) && theme.getBoolean("force_menu_button", false);

                // The layout id comparison tells whether createFrame chose the thin frame, which
                // always uses the menu.
                final boolean useMenu = enforceMenu || (views.getLayoutId() == theme.resolveResourceId("layout", R.layout.base_widget_frame_thin));

                if (!useMenu) {
                    //refresh button
                    if (refreshButtonId != 0) {
                        Intent reloadIntent = new Intent(context, this.getClass());
                        reloadIntent.setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD");
                        reloadIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        // The manual flag makes onHandleIntent call reloadWidgets with force true.
                        reloadIntent.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true);
                        reloadIntent.setData(Uri.parse(reloadIntent.toUri(Intent.URI_INTENT_SCHEME)));
                        theme.setThemedImage(views, refreshButtonId, R.drawable.button_refresh);
                        views.setOnClickPendingIntent(
                                refreshButtonId,
                                PendingIntent.getService(context, 0, reloadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                    //config button
                    if (configButtonId != 0) {
                        Intent configIntent = new Intent(context, getConfigureActivity());
                        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));
                        theme.setThemedImage(views, configButtonId, R.drawable.button_preferences);
                        views.setOnClickPendingIntent(
                                configButtonId,
                                PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                } else {
                    if (menuButtonId != 0) {
                        // WidgetMenu receives the service and configure activity class names as
                        // strings, so it can address this widget's service and settings.
                        Intent menuIntent = new Intent(context, WidgetMenu.class);
                        menuIntent.setAction(Intent.ACTION_MAIN);
                        menuIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        menuIntent.putExtra("service", getClass().getName());
                        menuIntent.putExtra("preferences", getConfigureActivity().getName());
                        menuIntent.setData(Uri.parse(menuIntent.toUri(Intent.URI_INTENT_SCHEME)));
                        theme.setThemedImage(views, menuButtonId, R.drawable.button_menu);
                        views.setOnClickPendingIntent(
                                menuButtonId,
                                PendingIntent.getActivity(context, 0, menuIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        views.setViewVisibility(menuButtonId, View.VISIBLE);
                        if (enforceMenu && (refreshButtonId != 0)) {
                            views.setViewVisibility(refreshButtonId, View.GONE);
                        }
                        if (enforceMenu && (configButtonId != 0)) {
                            views.setViewVisibility(configButtonId, View.GONE);
                        }
                    }
                }

                // The subclass fills the frame first, then the theme is applied over the finished
                // views.
                populateViews(context, widgetId, views, theme);
                theme.applyTheme(widgetId, views);

                if (notifyDataChanged) {
                    // Collection widgets get their list reloaded just before the new views are
                    // posted.
                    widgetManager.notifyAppWidgetViewDataChanged(widgetId, android.R.id.list);
                }

                widgetManager.updateAppWidget(widgetId, views);

                // Broadcasts go out only after updateAppWidget, so receivers act on a widget
                // already showing the new frame.
                if (refreshIntent != null) {
                    context.sendBroadcast(refreshIntent);
                }
                if (listIntent != null) {
                    context.sendBroadcast(listIntent);
                }
            }
        }
    }

    /**
     * Reacts on the REFRESH action: notifies list data changes for collection widgets
     * when only data changed, otherwise rebuilds each widget.
     */
    protected void refreshWidgets(Context context, boolean onlyDataChanged, int... widgetIds) {
        // Only collection widgets can take the data-only path; every other widget is fully rebuilt
        // even when only data changed.
        for (int wId : widgetIds) {
            if (onlyDataChanged && WidgetBase.needsScrollFix(context, wId)) {
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(wId, android.R.id.list);
            } else {
                updateWidget(context, wId, true);
            }
        }
    }

    /**
     * The click's data URI holds an intent encoded with URI_INTENT_SCHEME. It is parsed back and
     * started as a new task, and an empty or unparsable URI does nothing.
     */
    protected void handleItemClick(Intent src, int[] widgetIds) {
        //start the activity encoded in the data uri
        final Uri dataUri = src.getData();
        if (dataUri != null && !dataUri.equals(Uri.EMPTY)) {
            Intent starter = null;
            try {
                starter = Intent.parseUri(dataUri.toString(), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (starter != null) {
                // URI grant flags are cleared from the parsed intent, so starting it passes on no
                // URI permissions from this package.
                starter.setFlags(starter.getFlags() & ~(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                // An intent that resolves to a non-exported activity of this package is not
                // started.
                if (isPrivateActivity(starter)) {
                    return;
                }
                // A missing target or a refused start is ignored without any log.
                try {
                    starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(starter);
                }
                catch (ActivityNotFoundException e) {}
                catch (SecurityException e) {}
            }
        }
    }

    /**
     * True only when the intent resolves to an activity in this package whose exported flag is
     * false; unresolved intents and activities in other packages give false.
     */
    private boolean isPrivateActivity(Intent intent) {
        final ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
        return (info != null) && (info.activityInfo != null)
                && getPackageName().equals(info.activityInfo.packageName)
                && !info.activityInfo.exported;
    }

    private void handlePageNext(int[] widgetIds, Context context) {
        // Each widget moves its page first and is then redrawn with full false.
        for (int widgetId : widgetIds) {
            getPageController(context, widgetId).advancePageNumbers();
            updateWidget(context, widgetId, false);
        }
    }

    private void handlePagePrev(int[] widgetIds, Context context) {
        for (int widgetId : widgetIds) {
            getPageController(context, widgetId).retreatPageNumbers();
            updateWidget(context, widgetId, false);
        }
    }

    private void handleHeaderClick(int[] widgetIds, Context context) {
        // Only the first id is used, and an empty array does nothing.
        if (widgetIds.length > 0) {
            launchSelectedApp(context, widgetIds[0]);
        }
    }

    /**
     * Starts the launch intent of the package stored in AppPicker-%d. Returns true only when
     * startActivity succeeds; no stored choice, no launch intent or a failed start (logged) all
     * give false.
     */
    protected boolean launchSelectedApp(Context context, int widgetId) {
        String appName = PreferenceStore.getString(context, widgetId, "AppPicker-%d", "");
        if ((appName != null) && !appName.equals("")) {
            Intent src = context.getPackageManager().getLaunchIntentForPackage(appName);
            if (src != null) {
                try {
                    src.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(src);
                    return true;
                }
                catch (ActivityNotFoundException e) {
                    Log.d("PagedServiceBase", "onHeaderClick: ActivityNotFoundException - " + e.getMessage());
                }
                catch (SecurityException e) {
                    Log.d("PagedServiceBase", "onHeaderClick: SecurityException - " + e.getMessage());
                }
            } else {
                Log.d("PagedServiceBase", "no start intent for app: " + appName);
            }
        }
        return false;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Ids come from the extras
     * through WidgetIdUtils, falling back to getWidgetIds; intents without an action or ids are
     * dropped, and unknown actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        final Context context = getApplicationContext();
        int[] widgetIds = WidgetIdUtils.getWidgetIdsFromBundle(context, intent.getExtras());
        if (widgetIds == null) {
            widgetIds = getWidgetIds(context);
        }
        if (widgetIds == null) {
            return;
        }

        if ("com.ixnoto.widgets.core.action.REFRESH".equals(action)) {
            refreshWidgets(context,
                    intent.getBooleanExtra("com.ixnoto.widgets.core.param.ACTION_REFRESH_PARAM_ONLY_DATA_CHANGED", false),
                    widgetIds);
        } else if ("com.ixnoto.widgets.core.action.ACTION_RELOAD".equals(action)) {
            reloadWidgets(context, intent.getBooleanExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", false), widgetIds);
        } else if ("com.ixnoto.widgets.core.action.ITEM_CLICK".equals(action)) {
            handleItemClick(intent, widgetIds);
        } else if ("com.ixnoto.widgets.core.action.HEADER_CLICK".equals(action)) {
            handleHeaderClick(widgetIds, context);
        } else if ("com.ixnoto.widgets.core.action.PAGE_NEXT".equals(action)) {
            handlePageNext(widgetIds, context);
        } else if ("com.ixnoto.widgets.core.action.PAGE_PREV".equals(action)) {
            handlePagePrev(widgetIds, context);
        }
    }
}

/*
 * Handles the widget-provider side of paged widgets. It answers the external scroller's broadcasts
 * and stores each widget's reported API version in ScrollSupport-%d, which PagedServiceBase reads.
 * It also turns list clicks and page-button broadcasts into service actions, and passes every
 * other broadcast to WidgetBase.
 */
package com.ixnoto.widgets.core.base;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public abstract class PagedWidgetBase extends WidgetBase {

    /**
     * Start request aimed at R.id.content_holder, with requery disabled and item children
     * clickable.
     */
    protected static Intent createScrollStartIntent(Context context, int widgetId) {
        Intent res = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
        res.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        res.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.content_holder);
        res.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", false);
        res.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", true);
        return res;
    }

    /**
     * Close request naming the widget and the data URI to stop scrolling.
     */
    protected static Intent createScrollCloseIntent(Context context, int widgetId, String dataUri) {
        Intent res = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE");
        res.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        res.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", dataUri);
        return res;
    }

    /**
     * Stores the scroller's API version (1 if absent) for the widget. PagedServiceBase sends the
     * refresh intent when it is above 0 and uses the in-process adapter when it is 2 or more. A
     * REFRESH follows unless EnableScrolling-%d is off; id 0 or a widget this provider doesn't own
     * is ignored.
     */
    private void handleScrollReady(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        final int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (widgetId != 0 && isOwnWidget(context, widgetId)) {
            PreferenceStore.putInt(
                    context,
                    widgetId,
                    "ScrollSupport-%d",
                    intent.getExtras().getInt("mobi.intuitit.android.hpp.EXTRA_API_VERSION", 1)
            );
            PreferenceStore.commit();
            if (PreferenceStore.getBoolean(context, widgetId, "EnableScrolling-%d", true)) {
                sendAction(context, "com.ixnoto.widgets.core.action.REFRESH", widgetId);
            }
        }
    }

    /**
     * EXTRA_ITEM_POS holds an encoded intent string. It becomes the data of an ITEM_CLICK service
     * intent, which PagedServiceBase.handleItemClick parses and starts.
     */
    protected void handleViewClick(Context context, Intent intent) {
        int[] widgetIds = WidgetIdUtils.getWidgetIdsFromBundle(context, intent.getExtras());
        Uri intentUri = Uri.parse(intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS"));
        intent.setClass(context, getWidgetClass());
        intent.setAction("com.ixnoto.widgets.core.action.ITEM_CLICK");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        intent.setData(intentUri);
        context.startService(intent);
    }

    @Override
    public void onDeleted(Context context, int ids[]) {
        super.onDeleted(context, ids);
        // Each deleted widget's pager state is dropped.
        for (int appWidgetId : ids) {
            PagerWidget.removePager(appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_READY")) {
            //this is a part of direct conversation between HPP and widget
            handleScrollReady(context, intent);
        } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_FINISH")) {
            //nothing to do on finish
        } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")) {
            handleViewClick(context, intent);
        } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR")) {
            Log.d("PagedWidgetBase", intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE"));
        } else if (
                TextUtils.equals(action, "com.ixnoto.widgets.core.action.PAGE_NEXT") ||
                TextUtils.equals(action, "com.ixnoto.widgets.core.action.PAGE_PREV")
                ) {
            // Page-button broadcasts are forwarded with the widget ids taken from their extras.
            sendAction(context, action, WidgetIdUtils.getWidgetIdsFromBundle(context, intent.getExtras()));
        } else {
            super.onReceive(context, intent);
        }
    }
}

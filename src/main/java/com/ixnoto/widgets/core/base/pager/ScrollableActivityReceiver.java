package com.ixnoto.widgets.core.base.pager;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnoto.widgets.core.base.drawable.ThemeFactory;

/**
 * Receives scroll widget broadcasts and passes those for the activity's widget on to its adapter.
 */
public class ScrollableActivityReceiver extends BroadcastReceiver {

    private final ScrollableActivity activity;

    public ScrollableActivityReceiver(final ScrollableActivity activity) {
        this.activity = activity;
        }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        // Until setupWidget succeeds, widgetId is invalid and every broadcast is dropped.
        if (activity.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || appWidgetId != activity.widgetId) {
        // ignore intent with no or other appWidgetId
        return;
        }

        // On every matching broadcast, the theme is rebuilt from the widget's settings before the
        // intent goes to the adapter with the header.
        activity.theme = ThemeFactory.createThemeForWidget(activity, activity.widgetId);
        activity.adapter.a(context, intent, activity.header);
        }
}

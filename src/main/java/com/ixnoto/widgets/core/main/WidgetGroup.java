/*
 * Collects the entries for one data type under a name resource and an icon resource. Each widget
 * component's current system state is read at the moment it is added. The class-based addWidget
 * overloads pass a class name and no service to the full form. That form builds the entry, appends
 * it and returns this, so calls can be chained.
 */
package com.ixnoto.widgets.core.main;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Infrastructure for categorizing multiple widgets of the same data type
 *
 */
public final class WidgetGroup {
    final WidgetCatalog manager;

    public int nameRes;
    public int iconRes;
    /**
     * Raw list of WidgetEntry objects in the order addWidget was called, so callers cast each
     * element.
     */
    public ArrayList entries;

    public WidgetGroup(final WidgetCatalog manager, final int name, final int icon) {
        this.manager = manager;
        this.entries = new ArrayList();
        this.nameRes = name;
        this.iconRes = icon;
    }

    /**
     * Adds a new widget related entry to this grouping
     * @param defaultEnabled Whether this particular widget should be enabled by default
     * @return this instance
     */
    public WidgetGroup addWidget(final Context context,
                                final PackageManager packageManager,
                                final AppWidgetManager widgetManager,
                                final ComponentName service,
                                final String widgetClass,
                                boolean defaultEnabled) {
        final WidgetEntry entry = new WidgetEntry(this.manager);
        // The label is the text after the last dot, so "x.PeopleWidget4x4" gives
        // "PeopleWidget4x4". A name with no dot is used whole, because lastIndexOf returns -1 and
        // the substring starts at 0.
        entry.label = widgetClass.substring(widgetClass.lastIndexOf(".")+1);
        if (null != service) {
            entry.service = service;
            // With a service, the component is placed in the service's package, so the widget
            // class must exist there.
            entry.component = new ComponentName(entry.service.getPackageName(), widgetClass);
        } else {
            // Without a service, the component belongs to this app's package, taken from the
            // context.
            entry.component = new ComponentName(context, widgetClass);
        }
        entry.defaultEnabled = defaultEnabled;
        // Evaluate state of AppWidget - enabled or disabled
        if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED == packageManager.getComponentEnabledSetting(entry.component)) {
            entry.enabled = false;
        } else {
            entry.enabled = true;
            // If has been added to the homescreen convert this into unselectable
            final int[] appWidgetIds = widgetManager.getAppWidgetIds(entry.component);
            // An enabled widget with at least one placed instance becomes unselectable, so the
            // settings screen cannot switch off a widget in use. A disabled widget is never
            // locked.
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                entry.selectable = false;
            }
        }
        this.entries.add(entry);
        return this;
    }

    public WidgetGroup addWidget(final Context context,
                                final PackageManager packageManager,
                                final AppWidgetManager widgetManager,
                                Class widgetClass) {
        return addWidget(context, packageManager, widgetManager, widgetClass, true);
    }

    public WidgetGroup addWidget(final Context context,
                                final PackageManager packageManager,
                                final AppWidgetManager widgetManager,
                                Class widgetClass,
                                boolean defaultEnabled) {
        return addWidget(context, packageManager, widgetManager, null, widgetClass.getName(), defaultEnabled);
    }
}

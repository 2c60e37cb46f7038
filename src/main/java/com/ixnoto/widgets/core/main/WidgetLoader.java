/*
 * Builds the list of widget groups and hands it to the settings activity. run takes the catalog's
 * groups and adds a GReader group when the main activity reports that package installed. It then
 * wraps everything in an adapter and posts a WidgetListPoster, so setWidgetList runs on the
 * handler's thread.
 */
package com.ixnoto.widgets.core.main;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.ixnoto.widgets.core.R;

import java.util.ArrayList;

class WidgetLoader implements Runnable {
    final SettingsActivity activity;

    private final Context context;
    private final PackageManager packageManager;
    private final AppWidgetManager appWidgetManager;
    private final Handler handler;

    WidgetLoader(final SettingsActivity activity,
                 final Context context,
                 final PackageManager packageManager,
                 final AppWidgetManager appWidgetManager,
                 final Handler handler) {
        this.activity = activity;
        this.context = context;
        this.packageManager = packageManager;
        this.appWidgetManager = appWidgetManager;
        this.handler = handler;
    }

    public void run() {
        final ArrayList<WidgetGroup> groups = this.activity.widgetCatalog.buildGroups(this.context);
        // The context must be a MainActivity, because any other context makes this cast throw.
        if (((MainActivity) this.context).greaderInstalled) {
            // All three GReader entries share this service, so applyWidgetState sends their state
            // changes to it instead of using the package manager.
            final ComponentName service = new ComponentName(MainActivity.greaderPackage, MainActivity.greaderPackage + ".ComponentsService");
            groups.add(new WidgetGroup(this.activity.widgetCatalog, R.string.greader, R.drawable.greader)
                            .addWidget(this.context, this.packageManager, this.appWidgetManager, service,
                                    MainActivity.greaderPackage + ".receivers.GReaderWidget4x2", true)
                            .addWidget(this.context, this.packageManager, this.appWidgetManager, service,
                                    MainActivity.greaderPackage + ".receivers.GReaderWidget4x3", true)
                            .addWidget(this.context, this.packageManager, this.appWidgetManager, service,
                                    MainActivity.greaderPackage + ".receivers.GReaderWidget4x4", true)
            );
        }
        // The adapter holds this same list, so the GReader group appears after the catalog's seven
        // groups.
        final WidgetListAdapter adapter = new WidgetListAdapter(this.context, groups);
        // Posting runs setWidgetList on the handler's thread rather than on the thread running
        // this loader.
        this.handler.post(new WidgetListPoster(this, adapter));
    }
}

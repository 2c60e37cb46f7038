/*
 * Supplies collection-widget items: each factory request gets a new WidgetViewsFactory built from
 * the application context and the request intent.
 */
package com.ixnoto.widgets.core.base.pager;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class HoneycombWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewsFactory(this.getApplicationContext(), intent);
    }
}

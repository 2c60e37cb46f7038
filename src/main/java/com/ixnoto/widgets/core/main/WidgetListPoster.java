/*
 * Hands a built adapter to the loader's activity through setWidgetList when the handler that
 * WidgetLoader posted it to runs it.
 */
package com.ixnoto.widgets.core.main;

class WidgetListPoster implements Runnable {
    final WidgetLoader loader;
    private final WidgetListAdapter adapter;

    WidgetListPoster(final WidgetLoader loader, final WidgetListAdapter adapter) {
        this.loader = loader;
        this.adapter = adapter;
    }

    public void run() {
        this.loader.activity.setWidgetList(this.adapter);
    }
}

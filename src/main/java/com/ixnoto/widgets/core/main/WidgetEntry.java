/*
 * Holds one widget size for the settings list: its label, its component, an optional service that
 * takes its state changes, and default, current and selectable flags. All three flags start true
 * and the service starts as none.
 */
package com.ixnoto.widgets.core.main;

import android.content.ComponentName;

/**
 * Basis for constructing an entry for the list of widgets
 */
public final class WidgetEntry {
    final WidgetCatalog manager;
    public String label;

    public ComponentName service;
    public ComponentName component;
    public boolean defaultEnabled;
    public boolean enabled;
    public boolean selectable;

    public WidgetEntry(final WidgetCatalog manager) {
        this.manager = manager;
        this.service = null;
        this.defaultEnabled = true;
        this.enabled = true;
        this.selectable = true;
    }
}

package com.ixnoto.widgets.core.messaging;

/**
 * The fields of a widget item.
 */
public enum WidgetField {
    /**
     * The set of values that a widget item can carry.
     */
    ACTION, _ID, SENDER, DATE, TITLE, TEXT, IMAGE, BACKGROUND_URI, LIST_SEPARATOR_URI;
};

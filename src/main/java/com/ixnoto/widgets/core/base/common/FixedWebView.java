/*
 * A WebView subclass whose constructors only pass their arguments to the superclass; the one
 * change is in window-focus handling.
 */
package com.ixnoto.widgets.core.base.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class FixedWebView extends WebView {
    public FixedWebView(Context context) {
    	super(context);
    }

    public FixedWebView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public FixedWebView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    /** Ignores a NullPointerException thrown by the superclass. */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
	    // A focus change that fails inside the superclass with a NullPointerException is dropped
	    // silently and not reported to the caller.
	    try {
	    	super.onWindowFocusChanged(hasWindowFocus);
	    } catch (NullPointerException e) {
	    }
    }
}

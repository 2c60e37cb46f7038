/*
 * Single-method callback interface that reports a new width and height as integers.
 */
package com.ixnoto.widgets.core.base.common;

public interface SizeChangedListener {
   public void onSizeChanged(int width, int height);
}

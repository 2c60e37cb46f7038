/*
 * Single-method callback interface that reports a new position as x and y integers.
 */
package com.ixnoto.widgets.core.base.common;

public interface PositionChangedListener {
   public void onPositionChanged(int x, int y);
}

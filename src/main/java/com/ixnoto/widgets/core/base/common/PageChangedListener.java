/*
 * Single-method callback interface that reports a changed page as an integer.
 */
package com.ixnoto.widgets.core.base.common;

public interface PageChangedListener {
   public void onPageChanged(int page);
}

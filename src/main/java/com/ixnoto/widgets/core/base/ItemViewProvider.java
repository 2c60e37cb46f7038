/*
 * Supplies an item count and a view for each position.
 */
package com.ixnoto.widgets.core.base;

import android.view.View;

public interface ItemViewProvider {
	public View getView(int position, View convertView, View parent);
	public int getCount();
}

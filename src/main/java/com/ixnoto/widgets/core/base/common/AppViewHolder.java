/*
 * Caches a row's icon, name and description views in its tag.
 */
package com.ixnoto.widgets.core.base.common;

import android.widget.ImageView;
import android.widget.TextView;

class AppViewHolder {

	ImageView icon;
	TextView name;
	TextView description;

	AppViewHolder() {
	}
}

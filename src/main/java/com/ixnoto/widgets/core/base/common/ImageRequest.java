/*
 * Pairs an image URL with its target view; loading fills bitmap.
 */
package com.ixnoto.widgets.core.base.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageRequest {

	public ImageView target;
	public String url;
	Bitmap bitmap = null;
}

/*
 * ViewFlipper with the usual context and attribute-set constructors, so layouts can use it. Only
 * its detach handling differs, and only on one API level.
 */
package com.ixnoto.widgets.core.main;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class ViewFlipperFixed extends ViewFlipper {

	public ViewFlipperFixed(Context context) {
		super(context);
	}

	public ViewFlipperFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		// on API 7 a failing detach is ignored and flipping is stopped either way
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) {
			try {
				super.onDetachedFromWindow();
			}
			catch (IllegalArgumentException e) {
			}
			finally {
				// The finally block runs whether or not the superclass call threw.
				super.stopFlipping();				
			}
		}
		else {
			// Every other level keeps the plain ViewFlipper behaviour.
			super.onDetachedFromWindow();			
		}
	}

}

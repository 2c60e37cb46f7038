/*
 * Turns a fast rightward fling into removal of the item a TouchInterceptor is dragging, reading
 * and clearing that interceptor's shared drag state.
 */
package com.ixnoto.widgets.core.base.common;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	final TouchInterceptor touchInterceptor;
	
	FlingGestureListener(TouchInterceptor ti) {
		touchInterceptor = ti;
	}
	
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // True consumes the fling whenever a drag is in progress, even when it fails the speed or
        // position checks below.
        boolean result = true;  

		if (touchInterceptor.dragView != null) {
            if (velocityX > 1000) {
				// only a fling ending in the right third of the dragged view counts
				Rect r = touchInterceptor.hitRect;
				touchInterceptor.dragView.getDrawingRect(r);
				// With a drawing rect whose right edge is 300, the fling must end past x = 200.
				if (e2.getX() > (r.right * 2 / 3)) {
					touchInterceptor.clearDragView();
					touchInterceptor.removeListener.onPageChanged(touchInterceptor.srcPosition);
					touchInterceptor.restoreItems(true);
                }
            }
		} else {
			result = false;
		}
        return result;
    }


}

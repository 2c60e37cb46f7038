/*
 * Gesture callback for a TouchInterceptorLegacy that turns a fast rightward fling during a drag
 * into removal of the dragged item, reading and changing the owner's drag state directly.
 */
package com.ixnoto.widgets.core.base.common;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

class LegacyGestureListener extends GestureDetector.SimpleOnGestureListener {

	final TouchInterceptorLegacy owner;
	
	LegacyGestureListener(TouchInterceptorLegacy interceptor)
	{
		owner = interceptor;
	}
	
    @Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
	    // While a drag is active the fling is always consumed, even when it is too slow or
	    // released too far left to remove anything.
	    if ( owner.dragView != null ) {
	    	if ( velocityX > 1000 ) {
	    	    Rect r = owner.hitRect;
	    	    owner.dragView.getDrawingRect(r);
	    	    // Example: a drawing rect 480 px wide needs the release past x = 320.
	    	    if ( e2.getX() > r.right * 2 / 3 ) {
	                    // fast fling right with release near the right edge of the screen
	                owner.clearDragView();
	                owner.removeListener.onPageChanged(owner.srcPosition);
	                owner.restoreItems(true);
	    	    }
	    	}
	        return true;
	    }
	    return false;
	}
}

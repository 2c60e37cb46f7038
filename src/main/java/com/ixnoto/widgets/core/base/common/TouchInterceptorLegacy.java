package com.ixnoto.widgets.core.base.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixnoto.widgets.core.R;

/**
 * Variant that drags only vertically. It uses a fixed 32 px probe offset and scrolls by
 * repositioning a reference row rather than smooth scrolling.
 */
public class TouchInterceptorLegacy extends ListView 
{
    private int dragPosition;       // which item is being dragged
    int srcPosition;                // where was the dragged item originally
    private int touchOffsetY;       // at what offset inside the item did the user grab it
    private int yOffset;            // the difference between screen coordinatesand coordinates in this view
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private int removeMode = -1;
    Rect hitRect = new Rect();

    ImageView dragView;             // if non null, we're dragging an item
    private SizeChangedListener dragListener;
    private PositionChangedListener dropListener;
    PageChangedListener removeListener;
    private final int touchSlop;
    private int itemHeight;
    private int expandedHeight;

    private int lowerBound;
    private int upperBound;
    private int listHeight;
    private GestureDetector gestureDetector;
    
    // Returns the list position at which the dragged item would be inserted for touch Y
    private int getInsertPosition(int y) 
    {
        // The probe is 32 px above the top of the dragged image, whatever the itemHeight.
        // Positions at or before the source shift by one, as the source slot remains.
        int insertPosition = findPositionAt(0, y - touchOffsetY - 32);
        if ( insertPosition >= 0 ) {
            if ( insertPosition <= srcPosition )
                ++insertPosition;
        } 
        else if ( y - touchOffsetY - 32 < 0 ) {
            insertPosition = 0;  // We are above list -- then value is 0
        }
        return insertPosition;
    }

    // Returns the list position of the child at x, y, or -1
    private int findPositionAt(int x, int y) 
    {
        Rect rect = hitRect;
        // There is no special case for negative y. Above the list this returns -1, which
        // getInsertPosition maps to 0.
        for (int i = getChildCount() - 1; i >= 0; --i) {
            getChildAt(i).getHitRect(rect);
            if (rect.contains(x, y)) {
                return i + getFirstVisiblePosition();
            }
        }
        return -1;
    }
    
    /**
     * This scrolled list view is convenient for ordering lists.  Just touch
     * and drag items without releasing the finger.
     * <p>
     * Use setDragListener() and setDropListener()to get notified when the items
     * are moved.
     */

    public TouchInterceptorLegacy(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        removeMode = -1;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();

        if ( attrs != null ) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
            removeMode = a.getInt(R.styleable.TouchListView_remove_mode, -1);
            itemHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
            expandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, itemHeight);
            a.recycle();
        }
        else {
            removeMode = -1;
            itemHeight = 64;
            expandedHeight = itemHeight;
        }
    }

    /** Expands the item at the drop position and shrinks or hides the slot
     * of the dragged item. */
    private void updateItemHeights() {
        int vSrcPosition = srcPosition-getFirstVisiblePosition();
        int vPosition = dragPosition-getFirstVisiblePosition();
        // Dragging downward puts the gap one child later, past the collapsed source row.
        if(dragPosition>srcPosition) ++vPosition;
        int nonDragHeight = itemHeight;
        
        View src = getChildAt(vSrcPosition);
        for(int i=0;; i++) {
            View c = getChildAt(i);
            if(c==null) break;
            
            int height=nonDragHeight;
            int visibility = View.VISIBLE;
            // The source row is hidden while unmoved, otherwise collapsed to 1 px. No gap is
            // opened at the last position.
            if(c.equals(src)) {
                if(dragPosition==srcPosition) {
                    visibility=View.INVISIBLE;
                } else {
                    height=1;
                }
            } else if(i==vPosition && dragPosition<getCount()-1) {
                height=expandedHeight;
            }
            ViewGroup.LayoutParams params = c.getLayoutParams();
            params.height=height;
            c.setLayoutParams(params);
            c.setVisibility(visibility);
        }
    }

    private void startDrag(Bitmap bm, int y) {
    	clearDragView();
        windowParams = new WindowManager.LayoutParams();
		// Gravity is TOP only and x is fixed at 0, so the image moves only vertically.
		windowParams.gravity = Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = y-touchOffsetY+yOffset;

        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;
        
        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setBackgroundResource(R.drawable.grabber_tile);
        v.setPadding(0, 0, 0, 0);
        v.setImageBitmap(bm);
        dragBitmap = bm;

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, windowParams);
        dragView = v;
    }

    void restoreItems(boolean reset) {
        for(int i=0;; i++) {
            View c = getChildAt(i);
            if(c==null) {
                if(reset) {
                    int first = getFirstVisiblePosition();
                    // Keeps the first visible position and its top offset across setAdapter, so
                    // rebuilding rows does not jump the scroll.
                    int top = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(first, top);
                }
                // The loop continues after layoutChildren in case new children were created.
                layoutChildren(); // force children to be recreated where needed
                c = getChildAt(i);
                if(c==null) return;
            }
            ViewGroup.LayoutParams params = c.getLayoutParams();
            params.height=itemHeight;
            c.setLayoutParams(params);
            c.setVisibility(View.VISIBLE);
        }
    }
    
    final void clearDragView() {
        if (dragView != null) {
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }
    
	/**
     * Update the bounds beyond which the list scrolls while dragging.
     * */
    private void updateScrollBounds(int y) {
        upperBound = (y >= listHeight / 3) ? listHeight / 3 : upperBound;
        lowerBound = (y <= listHeight * 2 / 3) ? listHeight * 2 / 3 : lowerBound;
    }
    
    private void updateDragView(int x, int y) {
        if(removeMode==1) {
            int width = dragView.getWidth();
            float alpha=1.0f;
            if(x>width/2) alpha=((float)((width-x))/(width/2));
        	windowParams.alpha=alpha;
        }
        windowParams.y=y-touchOffsetY+yOffset;
        windowManager.updateViewLayout(dragView, windowParams);
    }
    
    private Bitmap dragBitmap;
    
    /**
     * Set the listener that will be notified when a dragged item is removed.
     * 
     * @param l the listener that will be notified.
     */
    public void setRemoveListener(PageChangedListener l) {
        removeListener = l;
    }
    
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
        if ( removeListener != null && gestureDetector == null ) {
            if ( removeMode == 0 )
                gestureDetector = new GestureDetector(getContext(), new LegacyGestureListener(this));
        }
        // Do nothing if listeners are not set.
        if ( this.dragListener == null && this.dropListener == null ) {
            return super.onInterceptTouchEvent(ev);
        }

        switch ( ev.getAction() ) {
	    	case MotionEvent.ACTION_DOWN:
	            int x = (int) ev.getX();
	            int y = (int) ev.getY();
	            int itemnum = pointToPosition(x, y);
	            				
	            if ( itemnum == AdapterView.INVALID_POSITION ) 
	            	break;
	            
		        // Rows must be ViewGroups; any other row type throws ClassCastException here.
		        ViewGroup item = (ViewGroup) getChildAt(itemnum - getFirstVisiblePosition());
	            touchOffsetY = y - item.getTop();
	            yOffset = ((int) ev.getRawY()) - y;
	            // Start dragging only when grabbed near the left edge
				if (x < 64) {
		            item.setDrawingCacheEnabled(true);
		            startDrag(Bitmap.createBitmap(item.getDrawingCache()), y);
					dragPosition = itemnum;
					srcPosition = dragPosition;
					listHeight = getHeight();
					// Initial scroll bounds lie at least touchSlop from the grab point, capped by
					// the thirds of the list height.
					upperBound = Math.min(y - touchSlop, listHeight / 3);
					lowerBound = Math.max(y + touchSlop, listHeight * 2 / 3);
					return false;
				} 
				else {
			        dragView = null;
				}
				break;
    	}
        return super.onInterceptTouchEvent(ev);
    }

	@Override
    public boolean onTouchEvent(MotionEvent ev) 
	{
        if ( gestureDetector != null )
		gestureDetector.onTouchEvent(ev);

        if ((dragListener != null || this.dropListener != null) && dragView != null) {
            int action = ev.getAction(); 
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:      
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    updateDragView(x, y);
                    int position = getInsertPosition(y);  
                    if(position >= 0) {         
                        if (action == MotionEvent.ACTION_DOWN || position != dragPosition) {
                        	if ( dragListener != null )
                            	dragListener.onSizeChanged(dragPosition, position);
                            dragPosition = position;
                            updateItemHeights();
                        }
                        int speed = 0;
                        updateScrollBounds(y);
                        if (y > lowerBound) {
                            // scroll the list up a bit
                            speed = y > (listHeight + lowerBound) / 2 ? 16 : 4;
                        } 
                        else if (y < upperBound) {
                            // scroll the list down a bit
                            speed = y < upperBound / 2 ? -16 : -4;
                        }
                        if ( speed != 0 ) {
						    // Takes the row at mid-height, or one divider plus 64 px lower if the
						    // midpoint falls in a gap, and shifts it by speed. Example: speed 16
						    // and top 400 give top 384, so the content moves up.
						    int ref = pointToPosition(0,listHeight/2);
						    if ( ref == AdapterView.INVALID_POSITION ) {
							ref = pointToPosition(0,listHeight/2 + getDividerHeight() + 64);
						    }
						    View v = getChildAt(ref - getFirstVisiblePosition());
						    if ( v != null ) {
							    int pos = v.getTop();
							    setSelectionFromTop(ref, pos - speed);
						    }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: 
                	Rect r = hitRect;
                	// The rect is read before the view is removed. Release past three quarters of
                	// its width in mode 1 counts as removal.
                	dragView.getDrawingRect(r);
                	clearDragView();
					if ( removeMode == 1
							&& ev.getX() > r.right * 3 / 4 ) 
					{
						if ( removeListener != null )
							removeListener.onPageChanged(srcPosition);
						restoreItems(true);
					} 
					else {
						// switch positions
						if ( this.dropListener != null && dragPosition >= 0 && dragPosition < getCount() )
							this.dropListener.onPositionChanged(srcPosition, dragPosition);
						restoreItems(false);
					}
                    break;
                default:
                	break;
            }
            // All events are consumed while dragging.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Set the listener that will be notified when the dragged item moves
     * to another position.
     * 
     * @param l the listener that will be notified.
     */
    public void setDragListener(SizeChangedListener l) {
        dragListener = l;
    }

    /**
     * Set the listener that will be notified when the item is dragged to a new position.
     * 
     * @param l the listener that will be notified.
     */
    public void setDropListener(PositionChangedListener l) {
        dropListener = l;
    }
}

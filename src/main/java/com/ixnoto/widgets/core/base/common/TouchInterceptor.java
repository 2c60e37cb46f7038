package com.ixnoto.widgets.core.base.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
 * Drag-to-reorder list. A drag starts only on rows touched within 64 px of the left edge, and the
 * dragged row is shown as a bitmap in a separate window. removeMode comes from XML or setTrashcan:
 * 0 removes by fling, 1 by dropping far right, 2 lets the image follow the finger sideways and
 * drives the trashcan level.
 */
public class TouchInterceptor extends ListView 
{
    private int dragPosition;       // which item is being dragged
    int srcPosition;                // where was the dragged item originally
    private int touchOffsetY;       // at what offset inside the item did the user grab it
    private int touchOffsetX;       // at what offset inside the item did the user grab it
    private int yOffset;            // the difference between screen coordinatesand coordinates in this view
    private int xOffset;            // the difference between screen coordinatesand coordinates in this view
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private Drawable trashcan;
    private int removeMode = -1;
    Rect hitRect = new Rect();

    ImageView dragView;             // if non null, we're dragging an item
    private SizeChangedListener dragListener;
    private PositionChangedListener dropListener;
    PageChangedListener removeListener;
    private final int touchSlop;
    private int itemHeight;
    private int halfItemHeight;
    private int expandedHeight;

    private int lowerBound;
    private int upperBound;
    private int listHeight;
    private GestureDetector gestureDetector;
    
    // Returns the list position at which the dragged item would be inserted for touch Y
    private int getInsertPosition(int y) 
    {
        // The probe point is half an item above the top of the dragged image. Example: y 200,
        // touchOffsetY 20, itemHeight 64 gives probe y 148. Positions at or before the source are
        // moved up by one because the source slot still takes a row.
        int insertPosition = findPositionAt(0, y - touchOffsetY - halfItemHeight);
        if ( insertPosition >= 0 ) {
            if ( insertPosition <= srcPosition )
                ++insertPosition;
        } 
        else if ( y - touchOffsetY - halfItemHeight < 0 ) {
            insertPosition = 0;  // We are above list -- then value is 0
        }
        return insertPosition;
    }

    // Returns the list position of the child at x, y, or -1
    private int findPositionAt(int x, int y) 
    {
        // above the list: look one item lower and step back
        if ( y < 0 ) {
            // For negative y, probe one item height lower and step back one row. Example: y -10
            // with itemHeight 64 probes 54. If that finds nothing or position 0, the direct hit
            // test below runs.
            int position = findPositionAt(x, itemHeight + y);
            if ( position > 0 )
                return position - 1;
        }
        Rect rect = hitRect;
        // The result is an adapter position, headers included, offset by the first visible
        // position.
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

    public TouchInterceptor(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        removeMode = -1;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();

        if ( attrs != null ) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
            // The expanded height defaults to the item height. Without attributes a 64 px row is
            // used.
            removeMode = a.getInt(R.styleable.TouchListView_remove_mode, -1);
            itemHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
            halfItemHeight = itemHeight/2;
            expandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, itemHeight);
            a.recycle();
        }
        else {
            removeMode = -1;
            itemHeight = 64;
            halfItemHeight = itemHeight/2;
            expandedHeight = itemHeight;
        }
    }
    
    /** Expands the item at the drop position and shrinks or hides the slot
     * of the dragged item. */
    private void updateItemHeights() {
        int vSrcPosition = srcPosition-getFirstVisiblePosition();
        int vPosition = dragPosition-getFirstVisiblePosition();
        // When dragging downward the collapsed source row still sits above the target, so the gap
        // opens one child later.
        if(dragPosition>srcPosition) ++vPosition;
        int nonDragHeight = itemHeight;
        
        int headers = getHeaderViewsCount();
        View src = getChildAt(vSrcPosition);
        for(int i=0;; i++) {
            View c = getChildAt(i);
            if(c==null) break;
            
            int height=nonDragHeight;
            int visibility = View.VISIBLE;
            
            // If the drop position lies among the header rows, the gap goes on the first
            // non-header child, or that child is hidden if it is the source.
            if( (dragPosition<headers) && i==headers ) {
                if (c.equals(src)) {
                    visibility=View.INVISIBLE;
                } else {
                    height=expandedHeight;
                }
            } else {
            	if ( c.equals(src) ) {
	                // The source row stays invisible at full height when it has not moved or is
	                // the last item; otherwise it collapses to 1 px.
	                if ( dragPosition==srcPosition
	                    || getPositionForView(c)==(getCount()-1) ) 
	                {
	                    visibility=View.INVISIBLE;
	                } else {
                        height=1;
	                }
                } 
                else if ( (i==vPosition) && (dragPosition>=headers) && (dragPosition<getCount()-1) ) {
                    height=expandedHeight;
                } 
            }
            
            // Every visible child is reassigned a height on each pass, so a row expanded earlier
            // shrinks back to itemHeight.
            ViewGroup.LayoutParams params = c.getLayoutParams();
            params.height=height;
            c.setLayoutParams(params);
            c.setVisibility(visibility);
        }
    }

    /**
     * Restores every row to itemHeight and visible. With reset, the adapter is set again and the
     * first visible position and its top offset are reapplied, so the rows are rebuilt without a
     * scroll jump.
     */
    void restoreItems(boolean reset) {
        for(int i=0;; i++) {
            View c = getChildAt(i);
            if(c==null) {
                if(reset) {
                    int first = getFirstVisiblePosition();
                    if ( getChildAt(0) != null ) {
                    	int top = getChildAt(0).getTop();
        				setAdapter(getAdapter());
        				setSelectionFromTop(first, top);
                    }
                    else {
                    	setAdapter(getAdapter());
                    }
                }
        		// After layoutChildren the loop goes on if more children now exist. An
        		// IllegalStateException leaves c null and ends the loop.
        		try {
        			layoutChildren(); // force children to be recreated where needed
        			c = getChildAt(i);
        		} catch (IllegalStateException e) {
        		}
        		if ( c == null ) return;
            }
            ViewGroup.LayoutParams params = c.getLayoutParams();
            params.height=itemHeight;
            c.setLayoutParams(params);
            c.setVisibility(View.VISIBLE);
        }
    }
    
	/**
     * Update the bounds beyond which the list scrolls while dragging.
     * */
    private void updateScrollBounds(int y) {
        // Once the finger crosses a third-of-height line, that bound snaps to the fixed third.
        // Until then it keeps the value set on ACTION_DOWN. Example: listHeight 900 gives lines at
        // 300 and 600.
        upperBound = (y >= listHeight / 3) ? listHeight / 3 : upperBound;
        lowerBound = (y <= listHeight * 2 / 3) ? listHeight * 2 / 3 : lowerBound;
    }
    
    private void updateDragView(int x, int y) {
        if(removeMode==1) {
            int width = dragView.getWidth();
            float alpha=1.0f;
            // Alpha falls from 1 at half the drag view width to 0 at its right edge. Example:
            // width 400, x 300 gives 0.5.
            if(x>width/2) alpha=((float)((width-x))/(width/2));
        	windowParams.alpha=alpha;
        }

        // Only modes 0 and 2 let the image move sideways; other modes pin it to x 0.
        if ( removeMode == 0 || removeMode == 2 )
        	windowParams.x=x-touchOffsetX+xOffset;
        else
            windowParams.x=0;
        windowParams.y=y-touchOffsetY+yOffset;
        
        windowManager.updateViewLayout(dragView, windowParams);
        
        if ( trashcan != null ) {
            int width = dragView.getWidth();
            // Level 2, for the bottom quarter of the list, wins over level 1, which is past a
            // quarter of the drag view width.
            if(y>getHeight()*3/4) {
                trashcan.setLevel(2);
            } else if( (width>0) && (x>width/4)) {
                trashcan.setLevel(1);
            } else {
                trashcan.setLevel(0);
            }
        }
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
        // The detector is created once, on the first intercept after a remove listener is set, and
        // only in mode 0.
        if ( removeListener != null && gestureDetector == null ) {
            if ( removeMode == 0 )
                gestureDetector = new GestureDetector(getContext(), new FlingGestureListener(this));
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
	            
	            // Ignore a down on an empty area
	            if ( itemnum == AdapterView.INVALID_POSITION )
	            	break;
	            
		        View item = getChildAt(itemnum - getFirstVisiblePosition());
	            // Rows whose view id is 0 never start a drag.
	            if ( item.getId() == 0 ) {
	                break;
	            }
	            
	            touchOffsetX = x - item.getLeft();
	            touchOffsetY = y - item.getTop();
	            // The raw minus the local coordinate maps view positions to screen positions for
	            // the floating drag window.
	            xOffset = ((int) ev.getRawX()) - x;
	            yOffset = ((int) ev.getRawY()) - y;
	            // Start dragging only when grabbed near the left edge
				if (x < 64) {
		            item.setDrawingCacheEnabled(true);
		            // The bitmap is copied from the drawing cache. The copy belongs to this view
		            // and is recycled in clearDragView.
		            startDrag(Bitmap.createBitmap(item.getDrawingCache()), x, y);
					dragPosition = itemnum;
					srcPosition = dragPosition;
					listHeight = getHeight();
					// Initial bounds lie at least touchSlop away from the grab point, so a small
					// movement near an edge does not start scrolling. Example: y 100, slop 16,
					// listHeight 900 gives an upperBound of 84.
					upperBound = Math.min(y - touchSlop, listHeight / 3);
					lowerBound = Math.max(y + touchSlop, listHeight * 2 / 3);
					return false;
				} 
				else {
					clearDragView();
				}
				break;
    	}
        return super.onInterceptTouchEvent(ev);
    }
	
	final void clearDragView() {
        if (dragView != null) {
	        dragView.setVisibility(GONE);
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        if(trashcan!=null) {
            trashcan.setLevel(0);
        }
	}

	private void startDrag(Bitmap bm, int x, int y) {
    	clearDragView();
        // The window is not focusable or touchable, so touch events keep reaching the list.
        // No-limits layout lets the image pass the screen edges.
        windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = x-touchOffsetX+xOffset;
        windowParams.y = y-touchOffsetY+yOffset;

        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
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

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if ( gestureDetector != null )
		gestureDetector.onTouchEvent(ev);

        if ( (dragListener != null || dropListener != null) && dragView != null ) {
            int action = ev.getAction(); 
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: 
                	// The drag view's rect is read before clearDragView removes it. Its width sets
                	// the right-side drop zone for mode 1: past three quarters of that width.
                	Rect r = hitRect;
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
						if ( dropListener != null && dragPosition >= 0 && dragPosition < getCount() )
							dropListener.onPositionChanged(srcPosition,
									dragPosition);
						restoreItems(false);
					}
                    break;
    
                // ACTION_DOWN always reports to the drag listener and sets heights, even when the
                // position has not changed.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:      
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    updateDragView(x, y);
                    int position = getInsertPosition(y);  
                    if(position >= 0) {         
                        if ( action == MotionEvent.ACTION_DOWN || position != dragPosition ) {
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
                            speed = ( getLastVisiblePosition() < getCount()-1 ) ? speed : 1;
                        } 
                        else if (y < upperBound) {
                            // scroll the list down a bit
                            speed = y < upperBound / 2 ? -16 : -4;
                            speed = ( getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop() ) ? 0 : speed;
                        }
                        if (speed != 0) {
                            smoothScrollBy(speed, 30);
                        }
                    }
                    break;
                    
                default:
                	break;
            }
            // Every event is consumed while a drag is active, so the ListView does not scroll or
            // select.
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
    
    /**
     * Set the drawable used as the trashcan image, whose level follows the drag,
     * and switch the remove mode to 2.
     * 
     * @param trash
     */
    public void setTrashcan(Drawable trash) {
        trashcan = trash;
        // This overrides any remove mode set from XML.
        removeMode = 2;
    }
}

/*
 * Describes one item view filled from a cursor column. The constructor leaves its optional default
 * at -1 and leaves clickable, text size and color at false or 0.
 */
package com.ixnoto.widgets.core.base.pager;

class ItemMapping {
	final WidgetStaticAdapter owner;
	
	int viewType;
	int viewId;
	int cursorIndex;
	int defaultValue;
	boolean clickable;
	int textSize;
	int textColor;
	
	ItemMapping(WidgetStaticAdapter owner, int viewType, int viewId, int cursorIndex) {
			this.owner = owner;
			this.viewType = viewType;
			this.viewId = viewId;
			this.cursorIndex = cursorIndex;
			defaultValue = -1;
			clickable = false;
			textSize = 0;
			textColor = 0;
	}
}

/*
 * Callbacks reporting a group's position when it expands or collapses.
 */
package com.ixnoto.widgets.core.base;

public interface GroupExpansionListener {
	public void onGroupExpanded(int groupPosition);
	public void onGroupCollapsed(int groupPosition);
}

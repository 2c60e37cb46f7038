/*
 * Column names for the per-widget actions table built in PeopleDatabaseHelper.
 */
package com.ixnoto.widgets.core.people;

public enum ActionsColumns {
	ACTIONS_ID,
	ACTIONS_LOOKUP_KEY,
	ACTIONS_ACTION_TYPE,
	ACTIONS_WIDGET_ID
}

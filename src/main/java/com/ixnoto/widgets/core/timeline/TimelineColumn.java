/*
 * Timeline row columns; TimelineWidget uses each constant's ordinal as a cursor column index, so
 * their order matters.
 */
package com.ixnoto.widgets.core.timeline;

public enum TimelineColumn {
	_ID,
	_TYPE,
	POST_ID,
	FROM_ID,
	FROM_PIC,
	SOURCE_PIC,
	HEADER,
	BY_SOURCE,
	MESSAGE,
	LINK_URL,
	LINK_PIC,
	LINK_NAME,
	LINK_CAPTION,
	LINK_DESCRIPTION,
	LINK_VISIBILITY,
	TYPE_ICON,
	TIME,
	COMMENTS_ICON,
	COMMENTS,
	LIKES_ICON,
	LIKES,
	BACKGROUND_URI,
	LIST_SEPARATOR_URI
}

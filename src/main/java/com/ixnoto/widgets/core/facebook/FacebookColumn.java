/*
 * Column names for the post table; PostViewer reads cursor fields by these ordinals, so their
 * order matters.
 */
package com.ixnoto.widgets.core.facebook;

public enum FacebookColumn {
	_ID,
	_TYPE,
	POST_ID,
	FROM_ID,
	FROM_PIC,
	HEADER,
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

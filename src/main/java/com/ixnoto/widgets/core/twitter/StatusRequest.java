/*
 * Input for LoadStatusTask: kind 2 loads a direct message, any other kind a status.
 */
package com.ixnoto.widgets.core.twitter;

import twitter4j.Twitter;

class StatusRequest {
	final PostViewer viewer;

	int kind;
	long statusId;
	Twitter twitter;

	StatusRequest(PostViewer _v) {
		viewer = _v;
	}
}

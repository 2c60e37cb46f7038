/*
 * Carries LoadStatusTask's fetched status or direct message, null on failure, plus flags that
 * applyStatus maps to button states.
 */
package com.ixnoto.widgets.core.twitter;

import twitter4j.TwitterResponse;

class LoadResult {
	final PostViewer viewer;

	TwitterResponse response;

	boolean retweeted;
	boolean friend;
	boolean favorited;
	boolean sentByMe;

	LoadResult(PostViewer _v) {
		viewer = _v;

		response = null;

		retweeted = false;
		friend = false;
		favorited = false;
		sentByMe = false;
	}
}

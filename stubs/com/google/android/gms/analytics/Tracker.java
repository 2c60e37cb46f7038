/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics is served by no registry here).
 * An analytics service is not rebuilt: this one records what it is sent, nothing leaves the device.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private String screenName;

	/** The hits sent, in order, each with the screen name it was sent under ("&cd"). */
	public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> recorded = new HashMap<String, String>(hit);
		if (screenName != null)
			recorded.put("&cd", screenName);
		sent.add(recorded);
	}
}

/*
 * Maps numeric app codes to named apps with display labels; fromCode parses a string code and
 * returns the matching constant, using INTERNAL as the fallback.
 */
package com.ixnoto.widgets.core.facebook;

import android.util.Log;

public enum FacebookApp {
	INTERNAL(0, "Internal"),
	OFFICIAL_FB_FOR_ANDROID(1, "Facebook for Android"),
	FRIENDCASTER_FREE(2, "FriendCaster"),
	FRIENDCASTER_PRO(3, "FriendCaster Pro"),
	MOBILE_WEB(4, "Mobile Web"),
	SEESMIC(5, "Seesmic"),
	FULL_WEB(6, "Full Web");

	private final int code;
	private final String displayName;

	private FacebookApp(int apiCode, String displayName) {
		this.code = apiCode;
		this.displayName = displayName;
	}

	/**
	 * Unparsable input such as "abc" or null is logged and gives INTERNAL, as does an unmatched
	 * number: "3" gives FRIENDCASTER_PRO, while "9" gives INTERNAL.
	 */
	public static FacebookApp fromCode(final String str) {
		try {
			int intId = Integer.parseInt(str);
			for (FacebookApp c : FacebookApp.values()) {
				if (c.getCode() == intId) {
					return c;
				}
			}
		} catch (java.lang.Exception e) {
			Log.e("FacebookApp", e.getMessage());
		}

		return INTERNAL;
	}

	public int getCode() {
		return this.code;
	}

	public String getDisplayName() {
		return this.displayName;
	}
}

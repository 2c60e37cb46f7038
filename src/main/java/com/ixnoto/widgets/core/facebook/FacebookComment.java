/*
 * Holds one post comment parsed from a Graph API JSON object. parseJson fills the id, text, time
 * and like fields and passes the author object to readFrom. The getters turn missing data into an
 * empty string or 0.
 */
package com.ixnoto.widgets.core.facebook;

import java.text.ParsePosition;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookComment {
	private String commentId = "",
		fromName = "",
		fromId = "",
		message = "";

	private int likeCount = 0;
	private boolean userLiked = false;
	private Date createdTime = null;

	/**
	 * Parses with the date format shared from FacebookPost; a string that does not match yields
	 * null instead of an exception, and getCreatedTime reports that as 0.
	 */
	private Date parseDate(final String dateStr) {
		ParsePosition pp = new ParsePosition(0);
		return FacebookPost.dateFormat.parse(dateStr, pp);
	}

	private void readFrom(final JSONObject jsonObj) {
		if (jsonObj == null) {
			return;
		}

		// name is read before id, so an author with a name but no id keeps the name while fromId
		// stays empty, and getPictureUrl then returns an empty string.
		try {
			this.fromName = jsonObj.getString("name");
			this.fromId = jsonObj.getString("id");
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
	}

	public String getCommentId() {
		return this.commentId;
	}

	/**
	 * A comment without an id is rejected, and so is one without a "from" object, because
	 * getJSONObject throws. A missing "likes" value counts as 0, and a missing "user_likes" as not
	 * liked.
	 */
	public boolean parseJson(final JSONObject jsonObj) {
		try {
			this.commentId = jsonObj.optString("id");
			if (commentId.equals("")) {
				return false;
			}

			// If this throws, commentId already holds the parsed id although false is returned.
			readFrom(jsonObj.getJSONObject("from"));

			this.message = jsonObj.optString("message");
			this.createdTime = parseDate(jsonObj.optString("created_time"));
			this.likeCount = jsonObj.optInt("likes");
			this.userLiked = jsonObj.optBoolean("user_likes");
			return true;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}

		return false;
	}

	public String getFromName() {
		return fromName;
	}

	public String getPictureUrl() {
		if (fromId.equals("")) {
			return "";
		}

		return "http://graph.facebook.com/" + fromId + "/picture";
	}

	public String getMessage() {
		return message;
	}

	public long getCreatedTime() {
		if (createdTime == null) {
			return 0;
		}

		return createdTime.getTime();
	}

	public int getLikeCount() {
		return likeCount;
	}

	public boolean isLiked() {
		return userLiked;
	}
}

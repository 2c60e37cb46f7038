/*
 * Fetches Facebook posts in the background and stores them in FacebookContentProvider.
 * onHandleIntent skips a request that comes within three seconds of the last successful update,
 * then calls performUpdate and shows toasts for manual requests. performUpdate checks the network
 * and restores the session, then sends one Graph batch of three requests: the home feed, the
 * user's own feed, and an FQL query for like and comment counts. extractItems turns each feed
 * result into FacebookPost objects. Rows are written with type 0 for home and 1 for wall, older
 * rows are trimmed, and both widget services are asked to redraw. The "since" cursors are kept in
 * PreferenceStore under id 0, so all widgets share them.
 */
package com.ixnoto.widgets.core.facebook;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ixnoto.widgets.core.base.common.BitmapFetcher;
import com.ixnoto.widgets.core.base.common.NetworkState;
import com.ixnoto.widgets.core.base.common.ToastRunnable;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.timeline.TimelineUpdateService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUpdateDataService extends IntentService {

	/**
	 * The value is static, so it is shared by every instance of this service in the process. It
	 * changes only after a successful update.
	 */
	private static long lastUpdateTime = 0;

	/**
	 * The handler is built while the service is constructed on the main thread, so the toasts
	 * posted from the worker thread run on the main thread.
	 */
	private Handler handler = new Handler();

	public FacebookUpdateDataService() {
		super("FacebookUpdateDataService");
	}

	/**
	 * Returns null on success and a user-facing error message otherwise. It blocks on the network,
	 * so callers must not use the main thread.
	 */
	public static String performUpdate(Context context, boolean manual) {
		Log.i("FacebookUpdateDataService", "Checking for network");
		// Automatic updates pass true here and manual ones pass false.
		NetworkState networkState = BitmapFetcher.getNetworkState(context, !manual);
		if (networkState != NetworkState.AVAILABLE)
			return "Facebook update failed (no connectivity).";

		Log.i("FacebookUpdateDataService", "Restoring session");
		com.facebook.android.Facebook session = new com.facebook.android.Facebook("YOUR_FACEBOOK_APP_ID");
		// A session that cannot be restored ends the update before any request is sent.
		if (!FacebookSession.loadSession(session, context)){
			Log.e("FacebookUpdateDataService", "Facebook session is invalid!");
			return "Facebook update failed. Please re-login!";
		}

		Log.i("FacebookUpdateDataService", "Extending access token");
		// The token extension finishes in its callback, and this update goes on with the current
		// token.
		if (FacebookSession.isTokenExpiringSoon(session, context))
			session.extendAccessToken(context, new SessionExtendCallback(session, context));

		Log.i("FacebookUpdateDataService", "Building batch");
		Bundle parameters = new Bundle();
		// Both cursors are in seconds, because they are written below as updatedTime / 1000.
		String since = PreferenceStore.getString(context, 0, "FacebookHomeSync", null);
		String sinceEncod = PreferenceStore.getString(context, 0, "FacebookFeedSync", null);
		String batch = "[";
		// Each feed request is limited to 75 items, and the same 75 caps the stored rows per type
		// when old rows are deleted.
		batch += "{\"method\":\"GET\",\"relative_url\":\"me/home?fields=id,from,to,message,story,created_time,updated_time,link,picture,name,source,caption,description,type,object_id,icon&limit=" + 75;
		if (since != null && !since.equals(""))
			batch += "&since=" + since;
		batch += "\"}, ";
		batch += "{\"method\":\"GET\",\"relative_url\":\"me/feed?limit=" + 75;
		if (sinceEncod != null && !sinceEncod.equals(""))
			batch += "&since=" + sinceEncod;
		batch += "\"}, ";
		// With no home cursor stored, the query becomes "updated_time > 0", which matches any
		// post.
		String updatedSince = since == null ? "0" : since;
		String fql = "SELECT post_id, likes.count, comments.count FROM stream WHERE updated_time > " + updatedSince + " AND filter_key in (SELECT filter_key FROM stream_filter WHERE uid=me() AND type='newsfeed') AND is_hidden = 0 ORDER BY updated_time DESC LIMIT " + 75;
		// The FQL text sits inside relative_url, so it is URL-encoded before being added.
		batch += "{\"method\":\"POST\",\"relative_url\":\"method/fql.query?query=" + Uri.encode(fql) + "\"}";
		batch += "]";
		Log.d("FacebookUpdateDataService", batch);
		parameters.putString("batch", batch);

		String processed = null;
		try {
			Log.i("FacebookUpdateDataService", "Sending request");
			// An I/O failure leaves processed null, and the method returns "no result".
			processed = session.request("/", parameters, "POST");
		} catch (FileNotFoundException e) {
			Log.e("FacebookUpdateDataService", "FileNotFoundException: " + e.getMessage());
		} catch (MalformedURLException e) {
			Log.e("FacebookUpdateDataService", "MalformedURLException: " + e.getMessage());
		} catch (IOException e) {
			Log.e("FacebookUpdateDataService", "IOException: " + e.getMessage());
		}
		if (processed != null) {
			Log.i("FacebookUpdateDataService", "Analyzing result");
			Log.d("FacebookUpdateDataService", processed);

			ArrayList newsFeed = null;
			ArrayList wallFeed = null;
			HashMap engagementMap = new HashMap();

			// A successful batch reply is a JSON array; a reply that starts with "{" is handled as
			// an error below.
			if (!processed.startsWith("{")) {
				try {
					JSONArray batchResults = new JSONArray(processed);
					// Any result count other than three leaves both feeds null and the map empty.
					// No rows are written, but the refresh intents are still sent and null is
					// returned.
					if (batchResults.length() == 3) {
						JSONObject batchResultNewsFeed = batchResults.getJSONObject(0);
						// Each sub-response has its own status; a code other than 200 leaves that
						// feed null.
						if (batchResultNewsFeed.optInt("code", 0) == 200) {
							Log.i("FacebookUpdateDataService", "Extracting home items");
							newsFeed = extractItems(batchResultNewsFeed);
							if (newsFeed != null)
								newsFeed.size();
						}

						JSONObject batchResultWallFeed = batchResults.getJSONObject(1);
						if (batchResultWallFeed.optInt("code", 0) == 200) {
							Log.i("FacebookUpdateDataService", "Extracting feed items");
							wallFeed = extractItems(batchResultWallFeed);
							if (wallFeed != null)
								wallFeed.size();
						}

						JSONObject batchResultEngagementData = batchResults.getJSONObject(2);
						if (batchResultEngagementData.optInt("code", 0) == 200) {
							try {
								Log.i("FacebookUpdateDataService", "Extracting likes and comments");
								JSONArray responseArray = new JSONArray(batchResultEngagementData.getString("body"));
								for (int i = 0; i < responseArray.length(); i++) {
									JSONObject responseState = responseArray.getJSONObject(i);
									String id = responseState.getString("post_id");
									// In IntPair, first holds the comment count and second holds
									// the like count. A count that is missing or malformed keeps
									// the value IntPair starts with.
									IntPair pair = new IntPair();
									engagementMap.put(id, pair);
									if (responseState.has("likes")) {
										try {
											pair.second = responseState.getJSONObject("likes").getInt("count");
										}
										catch (JSONException e) {}
									}
									if (responseState.has("comments")) {
										try {
											pair.first = responseState.getJSONObject("comments").getInt("count");
										}
										catch (JSONException e) {}
									}
								}
							} catch (JSONException e) {
								Log.e("FacebookUpdateDataService", "JSONException: " + e.getMessage());
								// A malformed engagement body stops the whole update before
								// anything is written to the database.
								return "Facebook update failed (bad data received)";
							}
						}

						PreferenceStore.commit();
					}
				} catch (JSONException e2) {
					Log.e("FacebookUpdateDataService", "JSONException: " + e2.getMessage());
					return "Facebook update failed (bad data received)";
				}

				Log.i("FacebookUpdateDataService", "Update database");
				Uri contentUri = FacebookContentProvider.CONTENT_URI;
				Uri newContentUri = contentUri.buildUpon().appendEncodedPath("main").build();
				int n = 0;
				// For example, 20 home posts and 5 wall posts give n = 25, with the home rows
				// first in the values array.
				if (newsFeed != null && wallFeed != null)
					n = newsFeed.size() + wallFeed.size();
				else if (newsFeed != null)
					n = newsFeed.size();
				else if (wallFeed != null)
					n = wallFeed.size();
				if (n > 0) {
					Log.i("FacebookUpdateDataService", "Checking for media");
					// Pictures are cached and the cursors advance only when external storage is
					// mounted. Otherwise the same since values are used on the next run.
					boolean media = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
					Log.i("FacebookUpdateDataService", "Media available: " + media);

					ContentValues[] values = new ContentValues[n];

					int idx = 0;
					if (newsFeed != null) {
						for (FacebookPost post : (ArrayList<FacebookPost>)newsFeed) {
							if (media)
								post.cachePictures(context);

							IntPair pair = (IntPair)engagementMap.get(post.getId());
							if (pair != null) {
								post.setLikeCount(pair.second);
								post.setCommentCount(pair.first);
								// Pairs used here are removed, so the loop after the insert only
								// updates posts that this batch did not return.
								engagementMap.remove(post.getId());
							}

							ContentValues value = post.toContentValues();
							value.put(FacebookColumn._TYPE.name(), Integer.toString(0));
							values[idx++] = value;
						}
						if (media && newsFeed.size() > 0) {
							// The first post's updated time in ms becomes the next cursor in
							// seconds; for example, 123456000 is stored as "123456".
							long updatedTime = ((FacebookPost) newsFeed.get(0)).getUpdatedTime();
							PreferenceStore.putString(context, 0, "FacebookHomeSync", Long.toString(updatedTime / 1000L));
						}
					}
					if (wallFeed != null) {
						for (FacebookPost post : (ArrayList<FacebookPost>)wallFeed) {
							if (media)
								post.cachePictures(context);

							IntPair pair = (IntPair)engagementMap.get(post.getId());
							if (pair != null) {
								post.setLikeCount(pair.second);
								post.setCommentCount(pair.first);
								engagementMap.remove(post.getId());
							}

							ContentValues value = post.toContentValues();
							value.put(FacebookColumn._TYPE.name(), Integer.toString(1));
							values[idx++] = value;
						}
						if (media && wallFeed.size() > 0) {
							long updatedTime = ((FacebookPost) wallFeed.get(0)).getUpdatedTime();
							PreferenceStore.putString(context, 0, "FacebookFeedSync", Long.toString(updatedTime / 1000L));
						}
					}
					Log.i("FacebookUpdateDataService", "Deleting old items");
					if (newsFeed != null) {
						// The existing rows kept are 75 minus the new count. With 60 new posts the
						// 15 newest old rows stay, so 75 remain after the insert. With 80 new
						// posts the limit is 0 and every old home row is deleted.
						int current = Math.max(0, 75 - newsFeed.size());
						// The delete runs before bulkInsert, so the trim only counts old rows.
						context.getContentResolver().delete(newContentUri, "_TYPE = 0 AND _ID NOT IN (SELECT _ID FROM main WHERE _TYPE = 0 ORDER BY TIME DESC LIMIT " + current + ")", null);
					}
					if (wallFeed != null) {
						int current = Math.max(0, 75 - wallFeed.size());
						context.getContentResolver().delete(newContentUri, "_TYPE = 1 AND _ID NOT IN (SELECT _ID FROM main WHERE _TYPE = 1 ORDER BY TIME DESC LIMIT " + current + ")", null);
					}

					Log.i("FacebookUpdateDataService", "Inserting new items");
					context.getContentResolver().bulkInsert(newContentUri, values);
				}

				Log.i("FacebookUpdateDataService", "Updating likes and comments count");
				// The remaining counts belong to posts that are already stored; matching is by
				// POST_ID, and an id with no row changes nothing.
				for (Map.Entry entry : (Set<Map.Entry>)engagementMap.entrySet()) {
					ContentValues values = new ContentValues();
					IntPair pair = (IntPair)entry.getValue();
					values.put(FacebookColumn.COMMENTS.name(), pair.first);
					values.put(FacebookColumn.LIKES.name(), pair.second);

					String selection = FacebookColumn.POST_ID.name() + "=?";
					String[] selectionArgs = { (String)entry.getKey() };
					context.getContentResolver().update(newContentUri, values, selection, selectionArgs);
				}

				Log.i("FacebookUpdateDataService", "Done!");

				// Both the Facebook widget and the timeline are told that only their data changed.
				Intent updateIntent = new Intent(context, FacebookUpdateService.class);
				updateIntent.setAction("com.ixnoto.widgets.core.action.REFRESH");
				updateIntent.putExtra("com.ixnoto.widgets.core.param.ACTION_REFRESH_PARAM_ONLY_DATA_CHANGED", true);
				context.startService(updateIntent);
				Intent updateIntent2 = new Intent(context, TimelineUpdateService.class);
				updateIntent2.setAction("com.ixnoto.widgets.core.action.REFRESH");
				updateIntent2.putExtra("com.ixnoto.widgets.core.param.ACTION_REFRESH_PARAM_ONLY_DATA_CHANGED", true);
				context.startService(updateIntent2);
				return null;
			}

			// A single object instead of a batch array means an error response
			try {
				// parseJson throws FacebookError for an error object. When the error code is 190
				// the stored session is cleared.
				com.facebook.android.Util.parseJson(processed);
			} catch (com.facebook.android.FacebookError facebookException) {
				Log.e("FacebookUpdateDataService", facebookException.getMessage());
				if(facebookException.getErrorCode() == 190) {
					Log.e("FacebookUpdateDataService", "Forget current access token");
					FacebookSession.clearSession(context);
				}
			} catch (JSONException e) {
				Log.e("FacebookUpdateDataService", e.getMessage());
			}

			// This message is returned even when parsing throws nothing.
			return "Facebook update failed. Please try re-login.";
		}
		return "Facebook update failed (no result)";
	}

	/**
	 * Returns the posts that load successfully. An empty data array gives an empty list. A missing
	 * or unparseable body gives null, and so does a list in which every item was rejected.
	 */
	public static ArrayList extractItems(JSONObject batchResult) {
		String body = null;
		try {
			body = batchResult.getString("body");
		}
		catch (JSONException e) {
			Log.e("FacebookUpdateDataService", "extractItems1: " + e.getMessage());
		}
		JSONArray data = null;
		if (body != null) {
			try {
				data = com.facebook.android.Util.parseJson(body).getJSONArray("data");
			}
			catch (JSONException e1) {
				Log.e("FacebookUpdateDataService", "extractItems2: " + e1.getMessage());
			}
			catch (com.facebook.android.FacebookError facebookException) {
				Log.e("FacebookUpdateDataService", "extractItems3: " + facebookException.getMessage());
			}
		}
		if (data != null) {
			try {
				boolean removed = false;
				ArrayList posts = new ArrayList();
				for (int i = 0; i < data.length(); i++) {
					FacebookPost post = new FacebookPost();
					if (post.loadFromJson(data.getJSONObject(i)))
						posts.add(post);
					else
						removed = true;
				}

				// For example, 3 items with 1 rejected return 2 posts, while 2 items with both
				// rejected return null.
				if (posts.size() != 0 || !removed) {
					return posts;
				}
			} catch (JSONException e) {
				Log.e("FacebookUpdateDataService", "extractItems4: " + e.getMessage());
			}
		}
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Context context = getApplicationContext();
			boolean manual = intent.getBooleanExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", false);

			// skip updates within 3 seconds of the last successful one
			if (System.currentTimeMillis() - lastUpdateTime > 3 * 1000L) {
				if (manual)
					handler.post(new ToastRunnable(context, "Updating Facebook..."));

				// This runs on the IntentService worker thread, one intent at a time.
				String error = performUpdate(context, manual);
				if (error == null) {
					if (manual)
						handler.post(new ToastRunnable(context, "Facebook update completed"));
					lastUpdateTime = System.currentTimeMillis();
				}
				else if (manual)
					handler.post(new ToastRunnable(context, error));
			}
		}
	}
}

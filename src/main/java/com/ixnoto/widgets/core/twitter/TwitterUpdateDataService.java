/*
 * Pulls the signed-in user's Twitter home timeline, direct messages and mentions into the content
 * provider, then asks the widget services to redraw. performUpdate does the work in three separate
 * fetch passes, one per post type. Each pass converts rows through statusToValues or
 * messageToValues and tags them with a type. onHandleIntent wraps performUpdate with a 3-second
 * throttle kept in a static timestamp, and shows toasts only for manual reloads.
 */
package com.ixnoto.widgets.core.twitter;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ixnoto.widgets.core.base.common.BitmapFetcher;
import com.ixnoto.widgets.core.base.common.NetworkState;
import com.ixnoto.widgets.core.base.common.ToastRunnable;
import com.ixnoto.widgets.core.timeline.TimelineUpdateService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;

public class TwitterUpdateDataService extends IntentService {
	/**
	 * Time in milliseconds of the last successful update, shared by every instance in the process.
	 * Failed or skipped runs leave it unchanged.
	 */
	private static long lastUpdateTime = 0;

	private Handler handler;

	public TwitterUpdateDataService() {
		super("TwitterUpdateDataService");
		// Built in the constructor, so the handler belongs to the thread that created the service.
		// Toasts posted through it run there, not on the IntentService worker thread.
		handler = new Handler();
	}

	/**
	 * Direct messages store POST_ID as a string. SENDER_NAME holds "sender > recipient", for
	 * example "alice > bob", which TwitterUpdateService later splits back on " > ".
	 */
	public static ContentValues messageToValues(DirectMessage message) {
		ContentValues values = new ContentValues();
		values.put(PostColumn.POST_ID.name(), Long.toString(message.getId()));
		values.put(PostColumn.SENDER_ID.name(), message.getSenderId());
		values.put(PostColumn.SENDER_NAME.name(), message.getSenderScreenName() + " > " + message.getRecipientScreenName()	);
		values.put(PostColumn.FROM_PIC.name(), message.getSender().getProfileImageURL().toString());
		values.put(PostColumn.MESSAGE.name(), message.getText());
		values.put(PostColumn.TIME.name(), message.getCreatedAt().getTime());
		return values;
	}

	public static ContentValues statusToValues(Status status) {
		ContentValues values = new ContentValues();
		// TIME is read before the retweet swap below, so a retweet row carries the time of the
		// retweet rather than of the original post.
		values.put(PostColumn.TIME.name(), status.getCreatedAt().getTime());

		// For a retweet, the RETWEET_* columns keep the wrapper's id and the retweeting user. The
		// remaining columns then describe the original post and its author.
		if (status.isRetweet()) {
			values.put(PostColumn.RETWEET_POST_ID.name(), status.getId());
			values.put(PostColumn.RETWEET_SENDER_ID.name(), status.getUser().getId());
			values.put(PostColumn.RETWEET_SENDER_NAME.name(), status.getUser().getScreenName());
			values.put(PostColumn.SOURCE.name(), "RT by " + status.getUser().getScreenName());

			status = status.getRetweetedStatus();
		} else {
			String source = status.getSource();

			if (source != null) {
				// Strips anything shaped like a tag, so "<a href=x>Web</a>" becomes "Web".
				source = source.replaceAll("\\<.*?>", "");
			}

			values.put(PostColumn.SOURCE.name(), source);
		}

		values.put(PostColumn.POST_ID.name(), status.getId());
		values.put(PostColumn.SENDER_ID.name(), status.getUser().getId());
		values.put(PostColumn.SENDER_NAME.name(), status.getUser().getScreenName());
		values.put(PostColumn.FROM_PIC.name(), status.getUser().getProfileImageURL().toString());
		values.put(PostColumn.MESSAGE.name(), status.getText());
		return values;
	}

	/**
	 * Returns true once a session is restored, even if every fetch below fails, because each pass
	 * catches its own exceptions. Returns false when the network is not AVAILABLE or no session
	 * can be restored.
	 */
	public static boolean performUpdate(Context applicationContext, boolean manualReload) {
		boolean result = false;
		NetworkState state = BitmapFetcher.getNetworkState(applicationContext, !manualReload);

		if (state == NetworkState.AVAILABLE) {
			Uri contentUri = TwitterContentProvider.contentUri.buildUpon().appendEncodedPath("main").build();
			// Collects profile image URLs across all three passes; the set keeps each URL once, so
			// each image is fetched once.
			Set<String> profilePics = new HashSet<String>();
			Twitter twitter = new TwitterFactory().getInstance();

			if (TwitterSession.restoreSession(twitter, applicationContext)) {
				try {
					List<Status> timeline = twitter.getHomeTimeline(new Paging(1, 50));
					int size = timeline.size();

					// Old rows of this type are deleted only when the fetch returned something. An
					// empty or failed fetch therefore keeps the previous rows.
					if (size > 0) {
						// Type 0 marks home timeline rows, 1 mentions and 2 direct messages. The
						// delete and the inserted rows must use the same number.
						applicationContext.getContentResolver().delete(contentUri, PostColumn._TYPE.name() + "=" + 0, null);

						ContentValues[] values = new ContentValues[size];

						for (int i = 0; i < size; i++) {
							Status item = timeline.get(i);
							values[i] = statusToValues(item);
							values[i].put(PostColumn._TYPE.name(), Integer.toString(0));
							profilePics.add(values[i].getAsString(PostColumn.FROM_PIC.name()));
						}

						applicationContext.getContentResolver().bulkInsert(contentUri, values);
					}
				} catch (Exception e) {
					Log.e("TwitterUpdateDataService", String.valueOf(e.getMessage()));
				}

				try {
					List<DirectMessage> timeline = twitter.getDirectMessages(new Paging(1, 50));
					int size = timeline.size();

					if (size > 0) {
						applicationContext.getContentResolver().delete(contentUri, PostColumn._TYPE.name() + "=" + 2, null);

						ContentValues[] values = new ContentValues[size];

						for (int i = 0; i < size; i++) {
							DirectMessage item = timeline.get(i);
							values[i] = messageToValues(item);
							values[i].put(PostColumn._TYPE.name(), Integer.toString(2));
							profilePics.add(values[i].getAsString(PostColumn.FROM_PIC.name()));
						}

						applicationContext.getContentResolver().bulkInsert(contentUri, values);
					}
				} catch (Exception e) {
					Log.e("TwitterUpdateDataService", String.valueOf(e.getMessage()));
				}

				try {
					List<Status> timeline = twitter.getMentions(new Paging(1, 50));
					int size = timeline.size();

					if (size > 0) {
						applicationContext.getContentResolver().delete(contentUri, PostColumn._TYPE.name() + "=" + 1, null);

						ContentValues[] values = new ContentValues[size];

						for (int i = 0; i < size; i++) {
							Status item = timeline.get(i);
							values[i] = statusToValues(item);
							values[i].put(PostColumn._TYPE.name(), Integer.toString(1));
							profilePics.add(values[i].getAsString(PostColumn.FROM_PIC.name()));
						}

						applicationContext.getContentResolver().bulkInsert(contentUri, values);
					}
				} catch (Exception e) {
					Log.e("TwitterUpdateDataService", String.valueOf(e.getMessage()));
				}

				result = true;
				String mediaState = Environment.getExternalStorageState();

				// Profile pictures are loaded only while external storage is mounted.
				if (mediaState.equals(Environment.MEDIA_MOUNTED)) {
					for (String picUrl : profilePics) {
						BitmapFetcher.loadCachedOrDownload(applicationContext, TwitterContentProvider.contentUri, picUrl);
					}
				}

				// Both the Twitter widgets and the combined timeline widgets are told that only
				// the data changed.
				Intent refreshIntent = new Intent(applicationContext, TwitterUpdateService.class);
				refreshIntent.setAction("com.ixnoto.widgets.core.action.REFRESH");
				refreshIntent.putExtra("com.ixnoto.widgets.core.param.ACTION_REFRESH_PARAM_ONLY_DATA_CHANGED", true);
				applicationContext.startService(refreshIntent);

				refreshIntent = new Intent(applicationContext, TimelineUpdateService.class);
				refreshIntent.setAction("com.ixnoto.widgets.core.action.REFRESH");
				refreshIntent.putExtra("com.ixnoto.widgets.core.param.ACTION_REFRESH_PARAM_ONLY_DATA_CHANGED", true);
				applicationContext.startService(refreshIntent);
			}
		}

		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Context applicationContext = getApplicationContext();
			boolean result = false;
			boolean manualReload = intent.getBooleanExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", false);

			// Example: a success at time t followed by a request at t+2000 ms is skipped; a
			// request at t+3001 ms runs.
			if ((System.currentTimeMillis() - lastUpdateTime) > 3000) {
				if (manualReload) {
					handler.post(new ToastRunnable(applicationContext, "Updating Twitter..."));
				}

				result = performUpdate(applicationContext, manualReload);

				if (result) {
					if (manualReload) {
						handler.post(new ToastRunnable(applicationContext, "Twitter update completed"));
					}

					lastUpdateTime = System.currentTimeMillis();
				} else if (manualReload) {
					handler.post(new ToastRunnable(applicationContext, "Twitter update failed!"));
				}
			} else if (manualReload) {
				handler.post(new ToastRunnable(applicationContext, "Twitter update skipped..."));
			}
		}
	}
}

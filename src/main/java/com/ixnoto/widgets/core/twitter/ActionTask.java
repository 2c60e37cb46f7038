/*
 * Runs one Twitter action on a post off the UI thread and reports the outcome on it.
 * doInBackground casts its first argument to Long and hands it to performAction, which restores
 * the saved session and returns a status code. onPostExecute passes that code to showResult, which
 * updates the viewer's favorite button, shows a toast, or opens the login screen.
 */
package com.ixnoto.widgets.core.twitter;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixnoto.widgets.core.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

class ActionTask extends AsyncTask {

	/**
	 * Any code other than 0, 2 or 3 makes no API call yet still yields 0, so showResult shows the
	 * completion toast.
	 */
	final private long action;
	final PostViewer viewer;

	public ActionTask(PostViewer _viewer, long _action) {
		viewer = _viewer;
		action = _action;
	}

	/**
	 * Returns 0 on success, 1 on a Twitter error and 2 when no session is saved.
	 */
	protected Integer performAction(Long... postId) {

		Twitter twitter = new TwitterFactory().getInstance();

		if (!TwitterSession.restoreSession(twitter, viewer.getApplicationContext())) {
			return 2; // You are not logged in
		}

		try {

			long id = postId[0].longValue();

			// action 0: retweet, 2: favorite, 3: unfavorite; 1 does nothing here
			if (action == 0) {

				twitter.retweetStatus(id);

			} else if (action == 2) {

				twitter.createFavorite(id);

			} else if (action == 3) {

				twitter.destroyFavorite(id);

			}

			return 0; // OK

		} catch (TwitterException e) {

			return 1; // Error
		}
	}

	protected void showResult(Integer result) {
		// Once the viewer is finishing, no toast, view change or login launch follows.
		if (viewer.isFinishing())
			return;

		switch (result) {
		// OK
		case 0:
			try {

				if (action == 2) {
					viewer.favoriteButton.setTag(Boolean.valueOf(true));
					viewer.favoriteButton.setImageResource(R.drawable.swipe_fav_on);
				} else if (action == 3) {
					viewer.favoriteButton.setTag(Boolean.valueOf(false));
					viewer.favoriteButton.setImageResource(R.drawable.swipe_fav_off);
				} else {
					Toast.makeText(viewer, "Twitter action completed", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
			}
			break;

		// Error
		case 1:
			Toast.makeText(viewer, "Twitter action failed", Toast.LENGTH_LONG).show();
			break;
		// You are not logged in
		case 2:
			Toast.makeText(viewer, "You are not logged in!", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(viewer, TwitterLoginActivity.class);
			intent.putExtra("action", "login");
			viewer.startActivity(intent);
			return;
		}

	}

	@Override
	protected Integer doInBackground(Object... params) {
		return performAction((Long) params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Integer) result);
	}

	@Override
	protected void onPreExecute() {
	}
}

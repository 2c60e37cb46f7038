package com.ixnoto.widgets.core.twitter;

import android.os.AsyncTask;
import android.view.View;

import com.ixnoto.widgets.core.R;

import twitter4j.DirectMessage;
import twitter4j.TwitterException;

/**
 * Loads one status or direct message for PostViewer, then shows the action buttons that apply to
 * it.
 */
class LoadStatusTask extends AsyncTask {
	final PostViewer viewer;

	LoadStatusTask(PostViewer _v) {
		viewer = _v;
	}

	/**
	 * Only req[0] is used. On a Twitter or number error the response stays null, and applyStatus
	 * then only hides the progress view.
	 */
	protected LoadResult loadStatus(StatusRequest... req) {
		StatusRequest r = req[0];
		LoadResult loadResult = new LoadResult(viewer);

		try {
			// kind 2 is a direct message
			if( r.kind != 2 )
			{
				twitter4j.Status status = r.twitter.showStatus(r.statusId);
				if (status != null) {

					loadResult.response = status;

					// Collect the retweet and favorite states of the original status
					// and whether its author follows the current user
					//
					if (status.isRetweet()) {
						// For a retweet, follow, retweet and favourite state come from the
						// original post. The response still holds the retweet itself.
						status = status.getRetweetedStatus();
	                }
					
					loadResult.friend    = r.twitter.existsFriendship(status.getUser().getScreenName(), r.twitter.getScreenName());
					loadResult.retweeted = status.isRetweetedByMe();
					loadResult.favorited = status.isFavorited();
				}
			}
			else
			{
				DirectMessage dm = r.twitter.showDirectMessage(r.statusId);
				if (dm != null) {

					loadResult.response = dm;

					// collect whether the sender follows the current user
					//
					loadResult.friend    = r.twitter.existsFriendship(dm.getSenderScreenName(), r.twitter.getScreenName());
					loadResult.retweeted = false;
					loadResult.favorited = false;
					// Decides whether the viewer names the recipient or the sender.
					loadResult.sentByMe  = (dm.getSenderId() == TwitterSession.getUserId(viewer.getApplicationContext(), r.twitter));
				}
			}
		} catch (NumberFormatException e) {
		} catch (TwitterException e) {
		}

		return loadResult;
	}

	protected void applyStatus(LoadResult result) {
		super.onPostExecute(result);
		// A cancelled task or a closing viewer must not touch the views.
		if (this.isCancelled())
			return;
		if (viewer.isFinishing())
			return;

		if (result.response == null) {
			viewer.progressView.setVisibility(View.GONE);
			return;
		}
		
		viewer.progressView.setVisibility(View.GONE);

		long loadId = 0;

		// Prefer the retweet post id, then the post id, else ignore the update
		//
		if (viewer.retweetPostId != null
				&& !viewer.retweetPostId.equals("")
				&& !viewer.retweetPostId.equals("null")) {
			loadId = Long.parseLong(viewer.retweetPostId);
		}
		else if (viewer.postId != null
				&& !viewer.postId.equals("")
				&& !viewer.postId.equals("null")) {
			loadId = Long.parseLong(viewer.postId);
		}
		else {
			return;
		}

		if (result.response instanceof twitter4j.DirectMessage) {
			DirectMessage dm = (DirectMessage) result.response;
			
			// Check to see whether current single id action belongs to this post
			if (dm.getId() != loadId)
				return;

			if (result.sentByMe)
				viewer.senderName = dm.getRecipientScreenName();
			else 
				viewer.senderName = dm.getSenderScreenName();
				
			if (result.friend) {
				viewer.directMessageButton.setVisibility(View.VISIBLE);
			}
			
			// Direct messages get no reply button. Retweet and favourite buttons are left
			// untouched.
			viewer.replyButton.setVisibility(View.GONE);
		}
		else if (result.response instanceof twitter4j.Status){
			twitter4j.Status status = (twitter4j.Status) result.response;
			
			// Check to see whether current single id action belongs to this post
			if (status.getId() != loadId)
				return;

			// The tags carry the current state that later toggles read.
			viewer.retweetButton.setTag(Boolean.valueOf(result.retweeted));
			if (result.retweeted)
				viewer.retweetButton.setImageResource(R.drawable.swipe_rt_on);
			else
				viewer.retweetButton.setImageResource(R.drawable.swipe_rt_off);
			viewer.retweetButton.setVisibility(View.VISIBLE);

			viewer.favoriteButton.setTag(Boolean.valueOf(result.favorited));
			if (result.favorited)
				viewer.favoriteButton.setImageResource(R.drawable.swipe_fav_on);
			else
				viewer.favoriteButton.setImageResource(R.drawable.swipe_fav_off);
			viewer.favoriteButton.setVisibility(View.VISIBLE);

			if (result.friend) {
				viewer.directMessageButton.setVisibility(View.VISIBLE);
			}
			
			viewer.replyButton.setVisibility(View.VISIBLE);
		} 
	}

	@Override
	protected Object doInBackground(Object... req) {
		return loadStatus((StatusRequest) req[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		applyStatus((LoadResult) result);
	}

	@Override
	protected void onPreExecute() {
		if (viewer.isFinishing())
			return;

		viewer.progressView.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}
}

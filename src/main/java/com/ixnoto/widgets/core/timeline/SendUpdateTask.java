/*
 * Sends one composed message in the background to Facebook, Twitter or both, then reports the
 * outcome back on the UI thread and triggers data reloads. onPreExecute shows a waiting toast.
 * doInBackground runs sendUpdates, which builds a bitmask of failures, and onPostExecute passes
 * that mask to handleSendResult. The task shares two pieces of composer state: its reply id, read
 * on the background thread, and its OK button, re-enabled once the result arrives.
 */
package com.ixnoto.widgets.core.timeline;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.ixnoto.widgets.core.facebook.FacebookUpdateDataService;
import com.ixnoto.widgets.core.twitter.TwitterUpdateDataService;
import com.facebook.android.Facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Posts one message off the main thread. params: [0] Facebook or null, [1] Twitter or null, [2]
 * message, [3] Integer type (must be non-null when [1] is set), [4] direct-message recipient.
 */
class SendUpdateTask extends AsyncTask<Object, Void, Integer>{

	final PostComposer composer;
	
	SendUpdateTask(PostComposer composer){
		this.composer = composer;
	}
	
	//result codes: 0 = all ok, 1 = facebook error, 2 = twitter error, 3 = both errors
	protected Integer sendUpdates(Object... params){
		// Bit 0 marks a Facebook failure and bit 1 a Twitter failure. Each bit is OR-ed in on its
		// own, so a failure on one network does not stop the post to the other.
		int result = 0;
		
		Facebook facebook = (Facebook) params[0];
		Twitter twitter = (Twitter) params[1];
		String message = (String) params[2];
		// A null client skips that network entirely and leaves its bit clear, so handleSendResult
		// treats it the same as a successful post.
		if (facebook != null){
			Bundle parameters = new Bundle();
			parameters.putString("message", message);
			try {
				facebook.request("me/feed", parameters, "POST");
			} catch (FileNotFoundException e) {
				result |= 1;
			} catch (MalformedURLException e) {
				result |= 1;
			} catch (IOException e) {
				result |= 1;
			}
		}
		
		if (twitter != null){
			Integer messageType = (Integer) params[3];
			try{
				// Type 1 sends a direct message to the recipient in params[4]; any other type
				// posts a public status.
				if (messageType == 1){
					twitter.sendDirectMessage((String) params[4], message);
				} else {
					StatusUpdate status = new StatusUpdate(message);
					// An empty or non-numeric reply id is dropped, and the status is posted
					// without a reply link. For example, "123" replies to status 123, while "abc"
					// is ignored.
					if (composer.replyToId != null && !composer.replyToId.equals("")) {
						try {
							status.setInReplyToStatusId(Long.parseLong(composer.replyToId));
						} catch (NumberFormatException ignore){}
					}
					twitter.updateStatus(status);
				}
			} catch (TwitterException error){
				result |= 2;
			}
		}
		
		return result;
	}

	protected void handleSendResult(Integer result){
		// If the composer is already finishing, all UI work and service starts are skipped.
		if(!composer.isFinishing()){
			composer.okButton.setEnabled(true);
			// A clear bit, whether the post succeeded or the network was never used, starts a
			// non-manual data reload for that network.
			if ((result & 1) == 0)
				composer.startService(new Intent(composer, FacebookUpdateDataService.class)
			    	.setAction(Intent.ACTION_MAIN)
			    	.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", false));

			if ((result & 2) == 0)
				composer.startService(new Intent(composer, TwitterUpdateDataService.class)
			    	.setAction(Intent.ACTION_MAIN)
			    	.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", false));
			
			// Any partial success still closes the composer, with a toast naming the side that
			// failed. Only result 3, where both failed, leaves the composer open with its OK
			// button enabled again.
			if ((result & 1) == 0 && (result & 2) == 0){
				composer.finish();
			} else if ((result & 1) == 0){
				Toast.makeText(composer, "Facebook updated. Twitter update failed.", Toast.LENGTH_LONG).show();
				composer.finish();
			} else if ((result & 2) == 0){
				Toast.makeText(composer, "Twitter updated. Facebook update failed.", Toast.LENGTH_LONG).show();
				composer.finish();
			} else {
				Toast.makeText(composer, "Update failed", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected Integer doInBackground(Object... params) {
		return sendUpdates(params);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		handleSendResult(result);
	}
	
	@Override
	protected void onPreExecute() {
		Toast.makeText(composer, "Sending, Please wait...", Toast.LENGTH_LONG).show();
	}
}

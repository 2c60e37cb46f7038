/*
 * Posts one status text to Facebook, Twitter or both on a background thread, then reports the
 * outcome on SayWhatActivity. execute needs exactly three arguments in this order: a Facebook
 * client or null, a Twitter client or null, and the status string. A null client skips that
 * service. onPreExecute disables input through setPosting(true), runPost builds a failure bitmask,
 * and showResult or handleCancel re-enable input unless the activity is finishing.
 */
package com.ixnoto.widgets.core.say_what;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.Facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import twitter4j.Twitter;
import twitter4j.TwitterException;

class PostStatusTask extends AsyncTask<Object, Void, Integer> {

    final SayWhatActivity activity;

    PostStatusTask(SayWhatActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Bit 1 marks a Facebook failure and bit 2 a Twitter failure, so 3 means both failed. 0 means
     * every attempted post went through, which includes the case where both clients were null.
     */
    protected Integer runPost(Object... params) {
        int res = 0;
        final Facebook facebook = (Facebook) params[0];
        final Twitter twitter = (Twitter) params[1];
        final String status = (String) params[2];

        if (facebook != null) {
            final Bundle parameters = new Bundle();
            parameters.putString("message", status);
            try {
                facebook.request("me/feed", parameters, "POST");
            } catch (FileNotFoundException e) {
                res |= 1;
            } catch (MalformedURLException e) {
                res |= 1;
            } catch (IOException e) {
                res |= 1;
            }
        }
        if (twitter != null) {
            try {
                twitter.updateStatus(status);
            } catch (TwitterException e) {
                res |= 2;
            }
        }
        return res;
    }

    protected void showResult(Integer res) {
        // Leaves the views alone once the activity is closing, for example after a touch outside
        // the window has called finish.
        if (!activity.isFinishing()) {
            activity.setPosting(false);
            // Only full success closes the activity. Any failure leaves the window open with its
            // text. Example: res 2 means Facebook posted and Twitter failed.
            if ((res & 1) == 0 && (res & 2) == 0) {
                Toast.makeText(activity, "Status updated.", Toast.LENGTH_LONG).show();
                activity.finish();
            } else if ((res & 1) == 0) {
                Toast.makeText(activity, "Facebook updated. Twitter update failed.", Toast.LENGTH_LONG).show();
            } else if ((res & 2) == 0) {
                Toast.makeText(activity, "Twitter updated. Facebook update failed.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "Update failed", Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void handleCancel(Integer result) {
        if (!activity.isFinishing()) {
            activity.setPosting(false);
        }
        super.onCancelled(result);
    }

    @Override
    protected Integer doInBackground(Object... params) {
        return runPost(params);
    }

    @Override
    protected void onCancelled(Integer result) {
        handleCancel(result);
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        // Input stays disabled until showResult or handleCancel runs, so the share button can't
        // start a second post meanwhile.
        activity.setPosting(true);
        Toast.makeText(activity, "Sending, Please wait...", Toast.LENGTH_LONG).show();
    }

}

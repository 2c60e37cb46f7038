package com.ixnoto.widgets.core.twitter;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

class RequestTokenTask extends AsyncTask
{
	final TwitterLoginActivity	activity;

	RequestTokenTask(final TwitterLoginActivity activity)
	{
		this.activity = activity;
	}

	protected RequestToken fetchRequestToken(Void... params)
	{
		RequestToken requestToken = null;
		try
		{
			requestToken = activity.twitter.getOAuthRequestToken("rdr://twitter");
		}
		catch (TwitterException e)
		{
			Log.e("TwitterLoginActivity", e.getMessage());
		}
		return requestToken;
	}

	protected void onRequestTokenReceived(RequestToken result)
	{
		// Nothing is done when the activity is already finishing, so no dialog opens on a closing
		// activity.
		if (!activity.isFinishing())
		{
			if (result != null)
			{
				String url = result.getAuthorizationURL();
				activity.requestToken = result;
				PreferenceStore.putString(activity.getApplicationContext(), 0, "TwitterRequestToken",
						activity.requestToken.getToken());
				PreferenceStore.putString(activity.getApplicationContext(), 0, "TwitterRequestTokenSec",
						activity.requestToken.getTokenSecret());
				// The token is committed before the dialog opens, so it is stored before the user
				// can reach the callback.
				PreferenceStore.commit();
				new TwitterLoginDialog(activity, url).show();
			}
			else
			{
				Log
						.e("TwitterLoginActivity",
								"Twitter Login Failed: make sure time is set correctly and try again");
				Toast.makeText(activity.getApplicationContext(),
						"Twitter Login Failed: make sure time is set correctly and try again", Toast.LENGTH_LONG)
						.show();
				activity.finish();
			}
		}
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return fetchRequestToken();
	}

	@Override
	protected void onPostExecute(Object result)
	{
		onRequestTokenReceived((RequestToken) result);
	}

	@Override
	protected void onPreExecute()
	{
		// This runs on the UI thread before doInBackground, so the request is made with the
		// session as it stands after clearing.
		TwitterSession.clearSession(activity.getApplicationContext());
		TwitterSession.restoreSession(activity.twitter, activity.getApplicationContext());
	}
}

package com.ixnoto.widgets.core.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

class AccessTokenTask extends AsyncTask
{
	final TwitterLoginActivity	activity;

	AccessTokenTask(final TwitterLoginActivity activity)
	{
		this.activity = activity;
	}

	protected AccessToken fetchAccessToken(Intent... params)
	{
		AccessToken accessToken = null;
		Uri uri = params[0].getData();
		// A missing data URI or any other URI leaves accessToken null, which onAccessTokenReceived
		// reports as a failed login.
		if (uri != null && uri.toString().startsWith("rdr://twitter"))
		{
			String verifier = uri.getQueryParameter("oauth_verifier");
			if (activity.requestToken == null)
			{
				String token = PreferenceStore.getString(activity.getApplicationContext(), 0, "TwitterRequestToken",
						null);
				String tokenSec = PreferenceStore.getString(activity.getApplicationContext(), 0,
						"TwitterRequestTokenSec", null);
				// If either half of the saved token is missing there is nothing to exchange, so
				// null is returned and the login fails.
				if (token == null || tokenSec == null)
					return accessToken;
				activity.requestToken = new RequestToken(token, tokenSec);
			}
			try
			{
				accessToken = activity.twitter.getOAuthAccessToken(activity.requestToken, verifier);
			}
			catch (TwitterException e)
			{
				Log.e("TwitterLoginActivity", "" + e.getMessage());
			}
			catch (NullPointerException e)
			{
				Log.e("TwitterLoginActivity", "" + e.getMessage());
			}
		}
		return accessToken;
	}

	protected void onAccessTokenReceived(AccessToken result)
	{
		if (result != null)
		{
			activity.twitter.setOAuthAccessToken(result);
			TwitterSession.saveSession(activity.twitter, activity.getApplicationContext());
		}
		// The toast and finish() are skipped when the activity is already finishing, but a
		// received token is still saved above.
		if (!activity.isFinishing())
		{
			if (result != null)
			{
				Toast.makeText(activity.getApplicationContext(), "Twitter Login Completed", Toast.LENGTH_LONG).show();
			}
			else
			{
				Log.e("TwitterLoginActivity", "Twitter Login Failed");
				Toast.makeText(activity.getApplicationContext(), "Twitter Login Failed", Toast.LENGTH_LONG).show();
			}
			activity.finish();
		}
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		// Only the first Intent passed to execute is used.
		return fetchAccessToken((Intent) params[0]);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		onAccessTokenReceived((AccessToken) result);
	}
}

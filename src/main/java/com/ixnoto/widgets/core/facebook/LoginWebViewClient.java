package com.ixnoto.widgets.core.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

class LoginWebViewClient
  extends WebViewClient
{
  final FacebookLoginActivity activity;
  
  LoginWebViewClient(FacebookLoginActivity activity)
  {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onPageFinished(WebView view, String url)
  {
    super.onPageFinished(view, url);
    // Moves focus into the loaded page after each load.
    this.activity.webView.requestFocus(View.FOCUS_DOWN);
    String title = this.activity.webView.getTitle();
    if ((title != null) && (title.length() > 0)) {
      this.activity.setTitle(title);
    }
    // Every page start shows the dialog, so each finish dismisses it again.
    this.activity.progressDialog.dismiss();
  }
  
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    super.onPageStarted(view, url, favicon);
    this.activity.progressDialog.show();
  }
  
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    super.onReceivedError(view, errorCode, description, failingUrl);
    this.activity.finish();
  }
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    if (url.startsWith("fbconnect://success")) {
      // parseUrl turns the redirect's parameters into a Bundle.
      Bundle values = com.facebook.android.Util.parseUrl(url);
      String error = values.getString("error");
      // error_type is checked only when error is absent.
      if (error == null) {
        error = values.getString("error_type");
      }
      if (error == null)
      {
        // Cookies are synced before the token is saved.
        CookieSyncManager.getInstance().sync();
        this.activity.facebook.setAccessToken(values.getString("access_token"));
        this.activity.facebook.setAccessExpiresIn(values.getString("expires_in"));
        FacebookSession.saveSession(this.activity.facebook, this.activity.getApplicationContext());
        this.activity.runOnUiThread(new ToastRunnable(this.activity.getApplicationContext(), "Facebook Login Completed"));
      }
      else if (!error.equals("access_denied"))
      {
        error.equals("OAuthAccessDeniedException");
      }
      this.activity.finish();
      return true;
    }
    if (url.startsWith("fbconnect://cancel"))
    {
      this.activity.finish();
      return true;
    }
    // login pages stay inside the web view
    if (url.contains("touch")) {
      return false;
    }
    // Other links open through ACTION_VIEW, tagged with this package name. Returning true keeps
    // the web view from loading them.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.putExtra(Browser.EXTRA_APPLICATION_ID, this.activity.getPackageName());
    this.activity.startActivity(intent);
    return true;
  }
}

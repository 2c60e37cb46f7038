package com.ixnoto.widgets.core.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

/**
 * Drives the login web view: shows progress per page, and finishes the activity on a load error or
 * when the page redirects to an fbconnect success or cancel URL.
 */
class LoginWebViewClient
  extends WebViewClient
{
  final FacebookLoginActivity activity;
  
  LoginWebViewClient(FacebookLoginActivity paramFacebookLoginActivity)
  {
    super();
    this.activity = paramFacebookLoginActivity;
  }
  
  @Override
  public void onPageFinished(WebView paramWebView, String paramString)
  {
    super.onPageFinished(paramWebView, paramString);
    // 130 is View.FOCUS_DOWN.
    this.activity.webView.requestFocus(130);
    paramString = this.activity.webView.getTitle();
    // A null or empty page title keeps the activity's current title.
    if ((paramString != null) && (paramString.length() > 0)) {
      this.activity.setTitle(paramString);
    }
    // Pairs with the show() in onPageStarted, so the dialog is up only while a page loads.
    this.activity.progressDialog.dismiss();
  }
  
  @Override
  public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
  {
    super.onPageStarted(paramWebView, paramString, paramBitmap);
    this.activity.progressDialog.show();
  }
  
  @Override
  public void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)
  {
    super.onReceivedError(paramWebView, paramInt, paramString1, paramString2);
    this.activity.finish();
  }
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
  {
    boolean bool = true;
    // Any success redirect finishes the activity. Token and expiry are stored and saved only when
    // neither "error" nor "error_type" is present.
    if (paramString.startsWith("fbconnect://success")) {
      Bundle localBundle = com.facebook.android.Util.parseUrl(paramString);
      String localObject = localBundle.getString("error");
      if (localObject == null) {
        localObject = localBundle.getString("error_type");
      }
      if (localObject == null)
      {
        // Cookies are synced before the session is saved.
        CookieSyncManager.getInstance().sync();
        this.activity.facebook.setAccessToken(localBundle.getString("access_token"));
        this.activity.facebook.setAccessExpiresIn(localBundle.getString("expires_in"));
        FacebookSession.saveSession(this.activity.facebook, this.activity.getApplicationContext());
        this.activity.runOnUiThread(new ToastRunnable(this.activity.getApplicationContext(), "Facebook Login Completed"));
      }
      else if (!localObject.equals("access_denied"))
      {
        localObject.equals("OAuthAccessDeniedException");
      }
      this.activity.finish();
      return bool;
    }
    if (paramString.startsWith("fbconnect://cancel"))
    {
      this.activity.finish();
      return true;
    }
    // login pages stay inside the web view
    if (paramString.contains("touch")) {
      return false;
    }
    // Every other URL opens in an external browser and the web view does not load it. The
    // application_id extra is the browser's key for reusing one window per calling app.
    Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(paramString));
    localIntent.putExtra("com.android.browser.application_id", this.activity.getPackageName());
    this.activity.startActivity(localIntent);
    return bool;
  }
}

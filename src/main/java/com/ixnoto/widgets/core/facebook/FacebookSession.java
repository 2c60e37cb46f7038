/*
 * Stores the Facebook access token and its expiry in the private "facebook-session" preferences
 * and restores them onto a Facebook object. saveSession and loadSession share the keys
 * access_token and expires_in, and clearSession empties the whole file.
 */
package com.ixnoto.widgets.core.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class FacebookSession
{
  public static void clearSession(Context context)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
    editor.clear();
    editor.commit();
  }
  
  // true when the valid token expires within the next day
  public static boolean isTokenExpiringSoon(com.facebook.android.Facebook paramf, Context paramContext)
  {
    boolean bool = false;
    if (paramf.isSessionValid())
    {
      // An expiry of 0 is skipped. For example, an expiry 3,600,000 ms away gives l1 = 3600000,
      // which is under 86400000, so the result is true. An expiry already passed gives l1 ≤ 0 and
      // false.
      long l2 = paramf.getAccessExpires();
      if (l2 != 0L)
      {
        long l1 = l2 - System.currentTimeMillis();
        if ((l1 < 86400000L) && (l1 > 0L)) {
          bool = true;
        }
      }
    }
    return bool;
  }
  
  public static boolean loadSession(com.facebook.android.Facebook facebook, Context context)
  {
    SharedPreferences prefs = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
    // With nothing saved, the token loads as null and the expiry as 0, so isSessionValid decides
    // the result.
    facebook.setAccessToken(prefs.getString("access_token", null));
    facebook.setAccessExpires(prefs.getLong("expires_in", 0L));
    return facebook.isSessionValid();
  }
  
  public static boolean saveSession(com.facebook.android.Facebook facebook, Context context)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
    editor.putString("access_token", facebook.getAccessToken());
    editor.putLong("expires_in", facebook.getAccessExpires());
    // Returns whether commit wrote the values to storage.
    return editor.commit();
  }
}

package com.ixnoto.widgets.core.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The token and expiry live in the "facebook-session" preferences file, and all three methods use
 * that same file.
 */
public class FacebookSession
{
  public static void clearSession(Context paramContext)
  {
    SharedPreferences.Editor localEditor = paramContext.getSharedPreferences("facebook-session", 0).edit();
    localEditor.clear();
    localEditor.commit();
  }
  
  // true when the valid token expires within the next day
  public static boolean isTokenExpiringSoon(com.facebook.android.Facebook paramf, Context paramContext)
  {
    boolean bool = false;
    if (paramf.isSessionValid())
    {
      long l2 = paramf.getAccessExpires();
      if (l2 != 0L)
      {
        // An expiry of 0 or one already passed returns false. 86400000 ms is 24 hours.
        long l1 = l2 - System.currentTimeMillis();
        if ((l1 < 86400000L) && (l1 > 0L)) {
          bool = true;
        }
      }
    }
    return bool;
  }
  
  public static boolean loadSession(com.facebook.android.Facebook paramf, Context paramContext)
  {
    SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("facebook-session", 0);
    // With nothing saved, this loads a null token and an expiry of 0.
    paramf.setAccessToken(localSharedPreferences.getString("access_token", null));
    paramf.setAccessExpires(localSharedPreferences.getLong("expires_in", 0L));
    return paramf.isSessionValid();
  }
  
  public static boolean saveSession(com.facebook.android.Facebook paramf, Context paramContext)
  {
    SharedPreferences.Editor localEditor = paramContext.getSharedPreferences("facebook-session", 0).edit();
    localEditor.putString("access_token", paramf.getAccessToken());
    localEditor.putLong("expires_in", paramf.getAccessExpires());
    // commit writes synchronously and returns whether the write succeeded.
    return localEditor.commit();
  }
}

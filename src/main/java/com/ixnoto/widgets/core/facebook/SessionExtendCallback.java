package com.ixnoto.widgets.core.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * On success the session is saved again so the extended token persists. Both error overloads only
 * log, leaving the stored session untouched.
 */
class SessionExtendCallback
  implements com.facebook.android.Facebook.ServiceListener
{
  private final Context context;
  private final com.facebook.android.Facebook session;
  
  SessionExtendCallback(com.facebook.android.Facebook paramf, Context paramContext)
  {
    this.context = paramContext;
    this.session = paramf;
  }
  
  @Override
  public void onComplete(Bundle paramBundle)
  {
    Log.i("FacebookUpdateDataService", "Access token extended");
    FacebookSession.saveSession(this.session, this.context);
  }
  
  @Override
  public void onFacebookError(com.facebook.android.FacebookError paraml)
  {
    Log.e("FacebookUpdateDataService", paraml.getMessage());
  }
  
  @Override
  public void onError(Error paramError)
  {
    Log.e("FacebookUpdateDataService", paramError.getMessage());
  }
}

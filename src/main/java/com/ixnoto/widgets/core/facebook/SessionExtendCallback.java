package com.ixnoto.widgets.core.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * On success the session is saved again so the extended token persists. Both error overloads only
 * log, leaving the stored session untouched.
 */
class SessionExtendCallback
  implements com.a.a.i
{
  private final Context context;
  private final com.a.a.f session;
  
  SessionExtendCallback(com.a.a.f paramf, Context paramContext)
  {
    this.context = paramContext;
    this.session = paramf;
  }
  
  @Override
  public void a(Bundle paramBundle)
  {
    Log.i("FacebookUpdateDataService", "Access token extended");
    FacebookSession.saveSession(this.session, this.context);
  }
  
  @Override
  public void a(com.a.a.l paraml)
  {
    Log.e("FacebookUpdateDataService", paraml.getMessage());
  }
  
  @Override
  public void a(Error paramError)
  {
    Log.e("FacebookUpdateDataService", paramError.getMessage());
  }
}

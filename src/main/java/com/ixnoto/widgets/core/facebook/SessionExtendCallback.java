/*
 * Receives the result of a token extension. On success it saves the session's token and expiry
 * through FacebookSession so the extended values are kept. Both error paths only log under the
 * FacebookUpdateDataService tag and leave the stored session as it was.
 */
package com.ixnoto.widgets.core.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

class SessionExtendCallback
  implements com.facebook.android.Facebook.ServiceListener
{
  private final Context context;
  private final com.facebook.android.Facebook session;
  
  SessionExtendCallback(com.facebook.android.Facebook session, Context context)
  {
    this.context = context;
    this.session = session;
  }
  
  @Override
  public void onComplete(Bundle values)
  {
    Log.i("FacebookUpdateDataService", "Access token extended");
    // The values bundle is not read. saveSession takes the token and expiry from the session
    // object, which must already hold the extended values.
    FacebookSession.saveSession(this.session, this.context);
  }
  
  @Override
  public void onFacebookError(com.facebook.android.FacebookError e)
  {
    Log.e("FacebookUpdateDataService", e.getMessage());
  }
  
  @Override
  public void onError(Error error)
  {
    Log.e("FacebookUpdateDataService", error.getMessage());
  }
}

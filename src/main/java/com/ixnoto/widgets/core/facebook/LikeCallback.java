package com.ixnoto.widgets.core.facebook;

import android.app.Activity;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

import org.json.JSONObject;

/**
 * Shows the toast through runOnUiThread, so it appears on the UI thread whichever thread delivers
 * onSuccess, then calls fetchPost.
 */
class LikeCallback
  extends FacebookAsyncRequestListener
{
  final PostViewer viewer;
  
  LikeCallback(PostViewer paramPostViewer, Activity paramActivity)
  {
    super(paramActivity);
    this.viewer = paramPostViewer;
  }
  
  @Override
  public void onSuccess(JSONObject paramJSONObject, Object paramObject)
  {
    this.viewer.runOnUiThread(new ToastRunnable(this.viewer, "Like sent successfully"));
    this.viewer.fetchPost();
  }
}

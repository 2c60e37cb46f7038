/*
 * On a successful like request, posts a confirmation toast through runOnUiThread and asks the
 * viewer to fetch the post again, refreshing its like count.
 */
package com.ixnoto.widgets.core.facebook;

import android.app.Activity;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

import org.json.JSONObject;

class LikeCallback
  extends FacebookAsyncRequestListener
{
  final PostViewer viewer;
  
  LikeCallback(PostViewer viewer, Activity activity)
  {
    super(activity);
    this.viewer = viewer;
  }
  
  @Override
  public void onSuccess(JSONObject json, Object state)
  {
    this.viewer.runOnUiThread(new ToastRunnable(this.viewer, "Like sent successfully"));
    this.viewer.fetchPost();
  }
}

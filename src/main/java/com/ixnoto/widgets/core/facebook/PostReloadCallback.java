/*
 * Passes the JSON of a successful request to the viewer's applyPostJson to redisplay the post. The
 * request state is not used.
 */
package com.ixnoto.widgets.core.facebook;

import android.app.Activity;

import org.json.JSONObject;

class PostReloadCallback
  extends FacebookAsyncRequestListener
{
  final PostViewer viewer;
  
  PostReloadCallback(PostViewer viewer, Activity activity)
  {
    super(activity);
    this.viewer = viewer;
  }
  
  @Override
  public void onSuccess(JSONObject json, Object state)
  {
    this.viewer.applyPostJson(json);
  }
}

package com.ixnoto.widgets.core.facebook;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Passes the response JSON to PostViewer.applyPostJson with the viewer it was built for.
 */
class PostReloadCallback
  extends FacebookAsyncRequestListener
{
  final PostViewer viewer;
  
  PostReloadCallback(PostViewer paramPostViewer, Activity paramActivity)
  {
    super(paramActivity);
    this.viewer = paramPostViewer;
  }
  
  @Override
  public void onSuccess(JSONObject paramJSONObject, Object paramObject)
  {
    this.viewer.applyPostJson(paramJSONObject);
  }
}

/*
 * Shows the viewer's comment button while the watched view has focus, and sets it to GONE, taking
 * no layout space, when focus leaves.
 */
package com.ixnoto.widgets.core.facebook;

import android.view.View;

class PostViewerFocusListener
  implements View.OnFocusChangeListener
{
  final PostViewer viewer;
  
  PostViewerFocusListener(PostViewer viewer)
  {
    this.viewer = viewer;
  }
  
  @Override
  public void onFocusChange(View view, boolean hasFocus)
  {
    if (hasFocus)
    {
      this.viewer.commentButton.setVisibility(View.VISIBLE);
      return;
    }
    this.viewer.commentButton.setVisibility(View.GONE);
  }
}

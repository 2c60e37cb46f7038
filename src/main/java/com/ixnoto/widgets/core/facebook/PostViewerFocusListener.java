package com.ixnoto.widgets.core.facebook;

import android.view.View;

class PostViewerFocusListener
  implements View.OnFocusChangeListener
{
  final PostViewer viewer;
  
  PostViewerFocusListener(PostViewer paramPostViewer)
  {
    this.viewer = paramPostViewer;
  }
  
  @Override
  public void onFocusChange(View paramView, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      this.viewer.commentButton.setVisibility(0);
      return;
    }
    this.viewer.commentButton.setVisibility(8);
  }
}

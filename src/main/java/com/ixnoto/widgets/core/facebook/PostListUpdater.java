/*
 * Runs the viewer's loadPost and then shows the given comments, skipping the comments if the
 * viewer is finishing by then.
 */
package com.ixnoto.widgets.core.facebook;

import java.util.ArrayList;

class PostListUpdater
  implements Runnable
{
  final PostViewer viewer;
  private final ArrayList comments;
  
  PostListUpdater(PostViewer viewer, ArrayList comments)
  {
    this.viewer = viewer;
    this.comments = comments;
  }
  
  @Override
  public void run()
  {
    this.viewer.loadPost();
    if (!this.viewer.isFinishing()) {
      this.viewer.showComments(this.comments);
    }
  }
}

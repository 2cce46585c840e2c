/*
 * On each global layout pass, estimates whether the soft keyboard covers part of the window and
 * passes the result to the activity's updatePenPanel.
 */
package com.evderex.genialwriting2;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

class KeyboardVisibilityListener implements
    ViewTreeObserver.OnGlobalLayoutListener
{
  final PaperActivity activity;
  final RelativeLayout rootLayout;

  KeyboardVisibilityListener(PaperActivity activity, 
      RelativeLayout rootLayout)
  {
    this.activity = activity;
    this.rootLayout = rootLayout;
  }
  
  @Override
  public void onGlobalLayout()
  {
    Rect r = new Rect();
    RelativeLayout layout = rootLayout;
    layout.getWindowVisibleDisplayFrame(r);
    int screenHeight = layout.getRootView().getHeight();
    // Height hidden below the visible frame: e.g. root 1920 and visible 1100 give 820, over 90, so
    // the keyboard counts as shown; a 60 px gap counts as hidden.
    int heightDiff = screenHeight - r.height();
    boolean isVisible = heightDiff > 90; // Magic number.
    activity.updatePenPanel(isVisible);
  }
}

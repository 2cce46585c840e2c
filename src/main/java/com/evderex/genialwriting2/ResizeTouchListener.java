/*
 * Drag handler for two resize handles that share dragStartY on the activity, which each
 * ACTION_DOWN sets. The bottom handle moves the content layout's bottom margin. The top handle
 * changes the write area's height, and with it the content layout's height. Both values are
 * clamped, stored in AppSettings and applied by a layout request on the root.
 */
package com.evderex.genialwriting2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

class ResizeTouchListener implements View.OnTouchListener
{
  final PaperActivity activity;
  
  ResizeTouchListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent e)
  {
    int val = 0;
    final int action = e.getAction();
    final int y = (int)e.getY();
    
    int delta = 0;
    // Dragging upward gives a positive delta: start 400 and y 380 give 20, which adds 20 to the
    // margin or height.
    if (action == MotionEvent.ACTION_MOVE)
      delta = activity.dragStartY - y;
    else if (action == MotionEvent.ACTION_DOWN)
    {
      // DOWN records the start point and highlights the handle; UP clears the highlight.
      activity.dragStartY = y;
      v.setSelected(true);
    }
    else if (action == MotionEvent.ACTION_UP)
    {
      v.setSelected(false);
    }
    
    // DOWN and UP leave delta at 0, so only a move of more than 5 px resizes anything.
    if (Math.abs(delta) > 5) // Only act if distance is big enough.
    { 
      switch (v.getId())
      {
      case PaperActivity.BUTTON_CORNER_BOTTOM: // bottom margin handle
        val = AppSettings.bottomMargin;
        val += delta;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
            activity.contentLayout.getLayoutParams();

        // Clamp margin.
        int min = LicenseHelper.licensed ? 0 : UiHelper.buttonHeight;
        // Without a licence the margin stays at least one button height; it may grow only until
        // the content layout reaches the top of the root.
        int parentHeight = activity.rootLayout.getHeight();
        int max = parentHeight - params.height;
        if (val < min)
          val = min;
        else if (val > max)
          val = max;
        
        AppSettings.bottomMargin = val;
        
        // While the margin keeps changing, dragStartY stays put; only when the clamp leaves it
        // unchanged does the start point move to y.
        if (params.bottomMargin != val)
        {
          params.bottomMargin = val;
          activity.rootLayout.requestLayout();
          break;
        }
        activity.dragStartY = y;
        break;
      
      case PaperActivity.BUTTON_CORNER_TOP: // height handle
        val = AppSettings.writeHeight;
        val += delta;
        
        // Two item heights of the content layout sit outside the write area.
        final int extraSpace = UiHelper.itemHeight * 2; 
        // Height is kept between 240 and the smaller of 520 and the room above the margin: e.g.
        // root 1000, margin 100 and item height 48 give 804, so 520 applies. The upper check runs
        // first, so room under 240 wins over the minimum.
        final int maxHeight = Math.min(activity.rootLayout.getHeight()
             - AppSettings.bottomMargin - extraSpace, 520);
        if (val > maxHeight)
          val = maxHeight;
        else if (val < 240)
          val = 240;
        
        params = (RelativeLayout.LayoutParams)activity.writeArea.getLayoutParams();
        if (params.height != val)
        {
          params.height = val;
          params = (RelativeLayout.LayoutParams)activity.contentLayout.getLayoutParams();
          params.height = val + extraSpace;
          activity.rootLayout.requestLayout();
          AppSettings.writeHeight = val;
        }
        break;
      }
    }

    // Returns false so the view's own touch handling still runs.
    return false;
  }
}

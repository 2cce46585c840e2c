package com.evderex.genialwriting2;

import android.view.View;

class PaperUiStateListener implements ToggleListener
{
    final PaperActivity activity;
    
    PaperUiStateListener(PaperActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onPenStateChanged(boolean uiDisplayed, boolean penDown)
    {
        // While the pen is down, the auto-hide timer is cancelled and the back button keeps its
        // current visibility.
        if (penDown) {
            activity.cancelAutoHide();
        } else {
            int backVis = (UiHelper.sizeClass == 0 ? View.GONE : View.INVISIBLE);
            // The back button shows only when the UI is displayed and either fading is off or
            // autoHideDelay is above 0.7.
            if (uiDisplayed) {
                activity.scheduleAutoHide();
                if (AppSettings.autoHide) {
                    if (AppSettings.autoHideDelay > 0.7f) {
                        backVis = View.VISIBLE;
                    }
                } else
                    backVis = View.VISIBLE;
            }
            activity.backButton.setVisibility(backVis);
        }
        
        int bottomButtonVis = (uiDisplayed ? View.VISIBLE : View.INVISIBLE);
        activity.leftButton.setVisibility(bottomButtonVis);
        activity.rightButton.setVisibility(bottomButtonVis);
        if (activity.cornerButtonBottom!= null)
            activity.cornerButtonBottom.setVisibility(uiDisplayed ? View.INVISIBLE : View.VISIBLE);
        
        // The toggle button follows the other bottom buttons only when writeArea.canScroll is
        // set; otherwise it stays invisible.
        int toggleVis = View.INVISIBLE;
        if (activity.writeArea.canScroll) {
            toggleVis = bottomButtonVis;
        }
        activity.toggleButton.setVisibility(toggleVis);
    }
}

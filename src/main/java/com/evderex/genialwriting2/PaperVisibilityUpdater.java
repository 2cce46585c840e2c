/*
 * Shows the undo button while the paper can undo. Otherwise the button is GONE on size class 0,
 * freeing its space, and INVISIBLE on larger classes, keeping its space.
 */
package com.evderex.genialwriting2;

import android.view.View;

class PaperVisibilityUpdater implements VisibilityListener {
    
    final PaperActivity activity;
    
    PaperVisibilityUpdater(PaperActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void refreshVisibility() {
        activity.undoButton.setVisibility(activity.paperView.canUndo() ? View.VISIBLE : (UiHelper.sizeClass == 0 ? View.GONE : View.INVISIBLE));
    }
}

/*
 * Dispatches toolbar buttons by view id: new, back, and two mutually exclusive list styles. Here,
 * new and back only start animations on the activity rather than acting directly. Unknown ids do
 * nothing.
 */
package com.evderex.genialwriting2;

import android.view.View;
import android.widget.ImageView;

class ToolbarClickListener implements View.OnClickListener {

    final HomeActivity activity;
    
    ToolbarClickListener(HomeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case 200: // New
                // The new-note selection happens only when checkNoteLimit allows it. The button
                // itself becomes selectedView, so it must be an ImageView or the cast throws
                // ClassCastException.
                if (activity.checkNoteLimit(R.string.note_limit_reached)) {
                    activity.clearSelectionAnimation();
                    activity.backButton.clearAnimation();
                    
                    activity.selectedView = (ImageView)view;
                    view.startAnimation(activity.slideAnimation);
                }
                break;
            case 201: // Back
                activity.clearSelectionAnimation();
                // The back animation runs only below the root, where currentPath is longer than
                // rootPath. At the root, a press only clears the selection.
                if (activity.currentPath.length() > activity.rootPath.length()) {
                    activity.backButton.startAnimation(activity.scaleAnimation);
                }
                break;
            case 202: // List:
                // Selecting one style button deselects the other, so at most one of the pair shows
                // as selected. A missing partner view is skipped.
                view.setSelected(true);
                // Turn off the other list style if such is available
                View v = activity.findViewById(203);
                if (null != v) {
                    v.setSelected(false);
                }
                activity.setListStyle(0);
                break;
            case 203: // Folder:
                view.setSelected(true);
                // Turn off the other list style if such is available
                v = activity.findViewById(202);
                if (null != v) {
                    v.setSelected(false);
                }
                activity.setListStyle(1);
                break;
            default:
                // Unexpected id
                break;
        }
    }

}

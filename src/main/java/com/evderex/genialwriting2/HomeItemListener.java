/*
 * Handles taps and long presses on the home screen's items. A tap on a note image selects it with
 * the slide animation, and a tap on a notebook cover records its note and opens that notebook's
 * folder. A long press on a note item shows its action menu when Dropbox credentials are stored,
 * and the confirm dialog otherwise.
 */
package com.evderex.genialwriting2;

import android.view.View;
import android.widget.ImageView;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;

import java.io.File;

class HomeItemListener implements ItemTouchListener {

    final HomeActivity activity;
    
    HomeItemListener(HomeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onItemTap(View view) {
        activity.clearSelectionAnimation();
        activity.backButton.clearAnimation();
        // Saved on every tap, whatever kind of item was hit.
        activity.savedScrollY = activity.scrollView.getScrollY();
        
        if (view instanceof ImageView) {
            // If a new item has been selected, animate the selection
            if ((activity.selectedView == null) || (!activity.selectedView.equals(view))) {
                activity.selectedView = (ImageView)view;
                view.startAnimation(activity.slideAnimation);
            }
        } else if (view instanceof NotebookCover) {
            NotebookCover cover = (NotebookCover)view;
            // Capture selected note and then browse into folder
            activity.selectedNote = (NoteRecord)view.getTag();              
            // The folder path is the current path plus the cover's label, so a cover labeled Work
            // under root opens root/Work.
            activity.loadFolder(activity.currentPath + File.separator + cover.getLabel());  
        }
    }


    @Override
    public boolean onItemLongPress(View view) {
        // Provide action menu for the selected note item
        if ((view instanceof GwNoteItemView) && (null != activity.actionMenu)) {
            // The long-pressed note becomes the selection before either the menu or the dialog is
            // shown.
            activity.selectedView = (ImageView)view;
            if (DropboxCargadorService.hasStoredCredentials(activity)) {
                activity.actionMenu.showFromView(view);
            } else {
                activity.showConfirmDialog();
            }
        }   

        // The press counts as handled even when nothing was shown.
        return true;   
    }

}

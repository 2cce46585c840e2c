/*
 * Deletes the file of the note tagged on the activity's selected view. Only when that delete
 * succeeds does it queue the Dropbox deletion and remove the note from the list, so a failed
 * delete changes nothing.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;

class DeleteClickListener implements DialogInterface.OnClickListener {

    final HomeActivity activity;
    
    DeleteClickListener(HomeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        final NoteRecord item = (NoteRecord)activity.selectedView.getTag();
        final boolean deleted = FileUtils.deleteFile(item.name);
        if (deleted) {
            DropboxCargadorService.queueDeletion(activity, item.name);
            activity.removeSelectedNote();
        }
    }
}

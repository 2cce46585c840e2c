/*
 * Applies a confirmed rename when the notebook name dialog closes. Only if the file rename
 * succeeds does it record the move for the next Dropbox sync when signed in, then update the
 * title, the selected record and the cover. The dialog is released and cleared from the activity
 * whether or not the name was confirmed.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;
import com.evderex.genialwriting2.dropbox.DropboxSyncDB;
import com.evderex.genialwriting2.dropbox.SyncDatabase;

import java.io.File;

class RenameDialogDismissListener implements DialogInterface.OnDismissListener 
{
	final HomeActivity activity;

	RenameDialogDismissListener(HomeActivity parent) {
		this.activity = parent;
	}

	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		NotebookNameDialog nameDialog = (NotebookNameDialog) dialog;
		if(nameDialog != null)
		{
			if(nameDialog.nameConfirmed) {
				String fileName = NotebookCover.formatLabel(nameDialog.name, nameDialog.color, nameDialog.patternType);
				String oldPath  = activity.currentPath;
				// Replaces the last path segment, e.g. /s/old becomes /s/ plus fileName; with no
				// separator only fileName remains.
				String newPath  = oldPath.substring(0, oldPath.lastIndexOf(File.separator) + 1) + fileName;
				
				if(FileUtils.rename(oldPath, newPath)) {
					if(DropboxCargadorService.hasStoredCredentials(activity)) {
						/* Record the rename for the next sync */
						SyncDatabase db = SyncDatabase.open(activity);
						if(null != db) {
							db.addAction(DropboxSyncDB.ACTION_MOVE_NOTEBOOK, 
									SyncDatabase.stripBasePath(newPath),
									SyncDatabase.stripBasePath(oldPath));
							db.close();
						}
					}
					
					activity.titleView.setText(nameDialog.name);
					NoteRecord item = activity.selectedNote;
					item.name  = nameDialog.name;
					// The record's version field takes the chosen colour.
					item.version = nameDialog.color;
					item.patternType   = nameDialog.patternType;
					item.dirty = true;
					activity.currentPath = newPath;
					activity.updateCover(item);
				}
			}
			nameDialog.release();
			activity.dialog = null;
		}
	}
}

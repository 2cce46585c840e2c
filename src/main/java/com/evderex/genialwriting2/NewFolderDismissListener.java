/*
 * Runs when the notebook-name dialog closes. A confirmed name becomes a new notebook cover at the
 * top of the home list. That cover is preceded by a queued new-notebook sync action when Dropbox
 * credentials are stored. Whether confirmed or cancelled, the dialog is released and the
 * activity's dialog reference is cleared.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;
import com.evderex.genialwriting2.dropbox.DropboxSyncDB;
import com.evderex.genialwriting2.dropbox.SyncDatabase;

class NewFolderDismissListener
	implements DialogInterface.OnDismissListener
{
	final HomeActivity activity;
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		final NotebookNameDialog nameDialog = (NotebookNameDialog)dialog;
		if (nameDialog != null)
		{
			if (nameDialog.nameConfirmed)
			{
				if (DropboxCargadorService.hasStoredCredentials(activity))
				{
					// Builds the notebook's file name from its name, colour and pattern;
					// stripBasePath removes the storage root before it is recorded as a sync
					// action.
					final String filename = NotebookCover.formatLabel(nameDialog.name, nameDialog.color, nameDialog.patternType);
					final SyncDatabase db = SyncDatabase.open(activity);
					if (db != null)
					{
						db.addAction(DropboxSyncDB.ACTION_NEW_NOTEBOOK, SyncDatabase.stripBasePath(filename), null);
						db.close();
					}
				}
				activity.noteList.addNoteAt(activity,
					NoteRecord.ofRecord(nameDialog.color, nameDialog.patternType, nameDialog.name),
					0
				);
				// Scrolls to the top because the new cover was inserted at index 0.
				activity.scrollView.smoothScrollTo(0, 0);
			}
			nameDialog.release();
			activity.dialog = null;
		}
	}
	
	NewFolderDismissListener(HomeActivity ha)
	{
		activity = ha;
	}
}

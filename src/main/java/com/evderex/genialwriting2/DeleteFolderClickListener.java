/*
 * Deletes the file or folder at the activity's current path when the dialog is clicked. Only if
 * that succeeds does it drop the selected notebook's view, animate the back button and queue a
 * Dropbox deletion of the same path.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;

class DeleteFolderClickListener
	implements DialogInterface.OnClickListener
{
	final HomeActivity activity;
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		if (FileUtils.deleteFile(activity.currentPath))
		{
			activity.otherNoteList.removeNoteView(activity.selectedNote);
			activity.backButton.startAnimation(activity.scaleAnimation);
			DropboxCargadorService.queueDeletion(activity, activity.currentPath);
		}
	}
	
	DeleteFolderClickListener(HomeActivity ha)
	{
		activity = ha;
	}
}

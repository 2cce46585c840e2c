/*
 * Restores the given entry's Dropbox revision when any button of its dialog is pressed.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

import com.dropbox.client2.DropboxAPI;
import com.evderex.genialwriting2.dropbox.DropboxCargadorService;

class DropboxDownloadClickListener implements 
DialogInterface.OnClickListener 
{
	final HomeActivity activity;

	final HomeActivity context;
	final DropboxAPI.Entry    entry;

	DropboxDownloadClickListener(HomeActivity parent, 
			HomeActivity ctx, DropboxAPI.Entry item) {
		this.activity = parent;
		this.context = ctx;
		this.entry = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The entry's path and rev name the revision; ctx, not parent, is handed to the service.
		DropboxCargadorService.restoreRevision(context, entry.path, entry.rev);
	}
}

/*
 * Registers itself with the home activity for sync status broadcasts and applies each one to the
 * note list on screen. A broadcast about an item inside the open folder updates, removes or adds
 * that item; one naming the open folder itself, unless AppSettings.isZgwFile accepts it, backs out
 * of that folder. release unregisters once, and later calls do nothing.
 */
package com.evderex.genialwriting2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

final class SyncStatusReceiver extends BroadcastReceiver
{
	private HomeActivity activity = null;

	public SyncStatusReceiver(HomeActivity home) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evderex.genialwriting2.SYNC_STATUS");
		// Only senders holding the SYNC_STATUS permission can reach this receiver.
		home.registerReceiver(this, filter, "com.evderex.genialwriting2.permission.SYNC_STATUS", null);
		activity = home;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if(action != null && action.equals("com.evderex.genialwriting2.SYNC_STATUS")) 
		{
			HomeActivity home = this.activity;
			if(home != null) 
			{
				/*
				 * Items in the current folder	-> update sync status, remove or add
				 * The current folder itself	-> leave it (unless it is a .ZGW notebook)
				 * Anything else				-> ignore
				 */
				String dropboxPath = intent.getStringExtra("DpbxPath");
				int    status = intent.getIntExtra("SyncStatus", 0);
				int    last_sep = (dropboxPath == null) ? -1 : dropboxPath.lastIndexOf(File.separator);
				
				// A missing "DpbxPath" extra or a path without any separator is ignored.
				if(last_sep >= 0) 
				{
					// The parent of the path, under the storage root: e.g. /n/x gives storage root
					// plus /n, and /x gives the root itself.
					String current_dir = LicenseHelper.getStoragePath() + dropboxPath.substring(0, last_sep);
					if(home.isCurrentFolder(current_dir))
					{
						switch(status) 
						{
						// Statuses 0 and 1 clear or set the sync flag, 2 removes the note, 3 adds
						// it; other values are ignored.
						case 0:
							home.noteList.setSyncStatus(LicenseHelper.getStoragePath() 
									+ dropboxPath, false);
							break;
						case 1:
							home.noteList.setSyncStatus(LicenseHelper.getStoragePath() 
									+ dropboxPath, true);
							break;
						case 2:
							home.noteList.removeNoteByName(LicenseHelper.getStoragePath() 
									+ dropboxPath);
							break;
						case 3:
							String fullname = LicenseHelper.getStoragePath() + dropboxPath;
							// A note already listed is not added twice; new ones go to the top of
							// the list.
							if(!home.noteList.hasNote(fullname)) 
							{
								NoteRecord record = null;
								// A path shorter than the suffix is no .ZGW file.
								if(AppSettings.isZgwFile(dropboxPath)) {
									// A .ZGW file becomes a file record with status 1; anything
									// else is parsed from its last path segment.
									record = NoteRecord.ofFile(fullname, 1);
								} else {
									record = HomeActivity.parseNoteName(
											dropboxPath.substring(last_sep + 1));
								}
								if(null != record) {
									home.noteList.addNoteAt(context, record, 0);
								}
							}
							break;
						}
					} 
					else 
					{
						if(!AppSettings.isZgwFile(dropboxPath)
								&& home.isCurrentFolder(LicenseHelper.getStoragePath() + dropboxPath))
						{
							home.previousPath = null;
							home.onBackPressed();
						}
					}
				}
			}
		}
	}

	public void release() {
		if(this.activity != null) {
			this.activity.unregisterReceiver(this);
			this.activity = null;
		}
	}
}

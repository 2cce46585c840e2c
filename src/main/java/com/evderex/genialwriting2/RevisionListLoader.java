/*
 * Fetches the Dropbox revisions of a note and posts them as message 10 to the activity's
 * entryListCallback, which EntryListHandler turns into a choice dialog.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.os.Message;

import com.dropbox.client2.DropboxAPI.Entry;
import com.evderex.genialwriting2.dropbox.DropboxCargadorService;

import java.util.List;

class RevisionListLoader implements Runnable
{
	final HomeActivity activity;

	final NoteRecord   item;
	final Context      context;

	RevisionListLoader(HomeActivity parent, 
			Context ctx, NoteRecord target) {
		this.activity = parent;
		this.context = ctx;
		this.item = target;
	}

	@Override
	public void run() {
		// Removing rootPath from the note's name gives the Dropbox-relative path.
		String relPath = item.name.replaceAll(activity.rootPath, "");
		List<Entry> entries = DropboxCargadorService.getRevisions(context, relPath);
		if(entries != null) {
			activity.entryListCallback.sendMessage(
					Message.obtain(null, 10, 0, 0, entries));
		}
		// Any open dialog is closed whether or not revisions came back.
		if(activity.dialog != null) {
			activity.dialog.dismiss();
			activity.dialog = null;
		}
	}
}

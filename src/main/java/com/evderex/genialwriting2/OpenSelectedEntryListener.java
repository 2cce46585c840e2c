/*
 * On the revision dialog's confirm button, asks for confirmation before restoring the highlighted
 * entry, passing its row label along.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

import com.dropbox.client2.DropboxAPI.Entry;

import java.util.List;

class OpenSelectedEntryListener implements DialogInterface.OnClickListener 
{
	final HomeActivity  activity;
	final EntryListHandler parent;

	final List<Entry> entries;
	final String[]    names;

	OpenSelectedEntryListener(EntryListHandler parent,
			HomeActivity activity, 
			List<Entry> entries, String[] names) {
		this.parent = parent;
		this.activity = activity;
		this.entries = entries;
		this.names = names;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// selectedIndex comes from the shared EntryListHandler; entries and names share its
		// indexes, and a negative index does nothing.
		if(parent.selectedIndex >= 0) {
			HomeActivity.showDropboxConfirmFor(activity,
					entries.get(parent.selectedIndex), 
					names[parent.selectedIndex]);
		}
	}
}

/*
 * Stores each tapped row of the revision dialog in the shared handler's selectedIndex, for the
 * confirm button to read.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class SelectedIndexListener implements DialogInterface.OnClickListener 
{
	final EntryListHandler parent;

	SelectedIndexListener(EntryListHandler handler) {
		this.parent = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		parent.selectedIndex = which;
	}
}

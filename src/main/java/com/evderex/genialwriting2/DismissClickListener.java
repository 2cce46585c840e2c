/*
 * Closes the clicked dialog on any button, leaving the activity and all other state unchanged.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final ImportOldVerActivity activity;

	DismissClickListener(ImportOldVerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

/*
 * Finishes the home activity when a dialog button is clicked, no matter which button it is.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class FinishActivityOkListener implements DialogInterface.OnClickListener 
{
	final HomeActivity activity;

	FinishActivityOkListener(HomeActivity parent) {
		this.activity = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}

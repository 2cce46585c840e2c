/*
 * Finishes the given activity when any button of the dialog is clicked; the dialog itself is not
 * dismissed here.
 */
package com.evderex.genialwriting2;

import android.app.Activity;
import android.content.DialogInterface;

class FinishActivityClickListener implements DialogInterface.OnClickListener 
{
	final Activity activity;

	FinishActivityClickListener(Activity parent) {
		this.activity = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}

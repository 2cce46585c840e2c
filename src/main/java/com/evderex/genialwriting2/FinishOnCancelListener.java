/*
 * Finishes the given activity whenever its dialog is cancelled, such as by the back key.
 */
package com.evderex.genialwriting2;

import android.app.Activity;
import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
	final Activity activity;

	FinishOnCancelListener(Activity parent) {
		this.activity = parent;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}

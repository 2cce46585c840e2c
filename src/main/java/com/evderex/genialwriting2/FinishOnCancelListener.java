package com.evderex.genialwriting2;

import android.content.DialogInterface;

/**
 * Cancelling the dialog closes the whole activity.
 */
class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
	final HomeActivity activity;

	FinishOnCancelListener(HomeActivity parent) {
		this.activity = parent;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}

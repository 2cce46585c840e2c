/*
 * Closes the pen width dialog by cancelling it when the OK button is tapped.
 */
package com.evderex.genialwriting2;

import android.view.View;

class PenWidthOkListener implements android.view.View.OnClickListener {
	final PenWidthDialog dialog;

	PenWidthOkListener(PenWidthDialog parent) {
		dialog = parent;
	}

	public void onClick(View v) {
		dialog.cancel();
	}

}

package com.evderex.genialwriting2;

import android.view.View;

class CancelClickListener2 implements android.view.View.OnClickListener {
	final PenWidthDialog dialog;

	CancelClickListener2(PenWidthDialog parent) {
		dialog = parent;
	}

	public void onClick(View v) {
		dialog.cancel();
	}

}

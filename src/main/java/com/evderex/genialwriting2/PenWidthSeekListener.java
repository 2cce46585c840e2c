/*
 * Turns seek bar progress back into a pen width, stores it on the dialog and redraws the preview.
 */
package com.evderex.genialwriting2;

import android.widget.SeekBar;

class PenWidthSeekListener implements SeekBar.OnSeekBarChangeListener {
	final PenWidthDialog dialog;

	final PenWidthButton penPreview;

	PenWidthSeekListener(PenWidthDialog parent, PenWidthButton preview) {
		dialog = parent;
		penPreview = preview;
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// For example, mediumGap 4 and progress 3 give a width of 10.
		dialog.penWidth = UiHelper.mediumGap + progress * 2;
		penPreview.setPenWidth(dialog.penWidth);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}

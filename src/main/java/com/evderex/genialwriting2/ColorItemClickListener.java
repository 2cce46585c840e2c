/*
 * Passes the tapped grid cell's color to the listener, then dismisses the picker dialog.
 */
package com.evderex.genialwriting2;

import android.view.View;
import android.widget.AdapterView;

class ColorItemClickListener implements AdapterView.OnItemClickListener {
	final ColorPickerDialog dialog;
	final ColorSelectListener listener;

	ColorItemClickListener(ColorPickerDialog parent, ColorSelectListener listener) {
		dialog = parent;
		this.listener = listener;
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Every grid cell view must be a ColorButton, or this cast throws.
		ColorButton button = (ColorButton) v;
		listener.onColorSelected(button.getColor());
		dialog.dismiss();
	}
}

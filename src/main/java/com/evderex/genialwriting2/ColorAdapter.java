package com.evderex.genialwriting2;

import android.content.Context;

/**
 * The colour grid of ColorPickerDialog: ZColorPickerDialog's palette adapter sized to the
 * dialog's column width.
 */
final class ColorAdapter extends ZColorPickerDialog.PaletteAdapter {

	ColorAdapter(ColorPickerDialog dialog, Context context, int[] colors) {
		super(context, colors, dialog.columnWidth);
	}
}

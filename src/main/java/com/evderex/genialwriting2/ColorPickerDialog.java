/*
 * Shows the preset colors as a grid in a dialog that does not dim the screen behind it. A tap
 * passes the color to the ColorSelectListener through ColorItemClickListener and closes the
 * dialog.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;

/**
 * 选择颜色相关
 */
public final class ColorPickerDialog extends Dialog {

	/**
	 * 包含了一些预设颜色
	 */
	public static final int colors[] = {
			Color.BLACK, Color.rgb(100, 100, 100), -10734817, Color.rgb(82, 93, 59),
			Color.rgb(167, 96, 38), Color.rgb(234, 94, 12), Color.rgb(178, 1, 11), -1237980,
			Color.rgb(156, 30, 165), -6192453, -1018452, -1239973, -16169589, -12098643,
			Color.rgb(7, 106, 173), Color.rgb(57, 153, 214),
			-16691364, -16740734, Color.rgb(85, 159, 2), -8413382, -1662686, Color.rgb(227, 201, 0),
			-533915, -3021929, Color.rgb(190, 161, 129), -345452, -9844534, -2434855 };

	/**
	 * 68dp per column, widened to 90dp when UiHelper.sizeClass is 2 or more.
	 */
	int columnWidth = UiHelper.dpToPx(68);

	public ColorPickerDialog(Context context, ColorSelectListener parent) {
		super(context, R.style.GW_DialogStyle);

		setCanceledOnTouchOutside(true);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		if (UiHelper.sizeClass >= 2)
			columnWidth = UiHelper.dpToPx(90);

		final GridView grid = new GridView(context);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// Seven columns when the screen is wider than tall, otherwise four. The 28 presets fill 4
		// rows of 7 or 7 rows of 4.
		grid.setNumColumns(UiHelper.screenWidth > UiHelper.screenHeight ? 7
				: 4);
		grid.setGravity(Gravity.CENTER);
		grid.setColumnWidth(columnWidth);
		grid.setOnItemClickListener(new ColorItemClickListener(this, parent));

		setContentView(grid, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// The adapter gets the dialog along with the preset colors.
		grid.setAdapter(new ColorAdapter(this, context, colors));
	}

}

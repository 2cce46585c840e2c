/*
 * A pen width dialog with a preview button, a SeekBar and an OK button. The seek bar works in
 * steps of two pixels starting at mediumGap: width = mediumGap + 2 × progress, and the maximum
 * progress is (largeGap - mediumGap) / 2. The public penWidth field holds the current choice;
 * PenWidthSeekListener updates it and the OK listener receives the dialog.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * 设置粗细的对话框
 */
public final class PenWidthDialog extends Dialog {

	/** 当前的笔粗细 */
	public int penWidth = 0;

	/**
	 * Construct a dialog which lets the user set the pen width
	 */
	public PenWidthDialog(Context context, int default_width) {
		super(context, R.style.GW_DialogStyle);

		setCanceledOnTouchOutside(true);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		penWidth = default_width;

		final PenWidthButton button = new PenWidthButton(context);
		button.setPenWidth(default_width);

		final int listHeight = UiHelper.listHeight;
		final int itemTop = UiHelper.mediumGap;
		final int size = UiHelper.largeGap;

		final SeekBar bar = new SeekBar(context);
		// With mediumGap 4 and largeGap 20, progress runs from 0 to 8, giving widths 4 to 20. A
		// default of 10 starts at progress 3.
		bar.setMax((size - itemTop) / 2);
		bar.setProgress((default_width - itemTop) / 2);
		// The listener is attached after setProgress, so penWidth keeps default_width until the
		// user moves the bar.
		bar.setOnSeekBarChangeListener(new PenWidthSeekListener(this, button));

		final Button okButton = new Button(context);
		okButton.setText(android.R.string.ok);
		okButton.setTextSize(UiHelper.textSize);
		okButton.setOnClickListener(new PenWidthOkListener(this));

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		final int padding = UiHelper.leftPadding;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				UiHelper.itemHeight, UiHelper.itemHeight);
		lp.setMargins(0, padding/2, 0, 0);
		layout.addView(button, lp);

		lp = new LinearLayout.LayoutParams(listHeight,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A -3 top margin pulls the bar slightly toward the preview.
		lp.setMargins(padding, -3, padding, padding);
		layout.addView(bar, lp);

		// The OK button is a third of listHeight wide.
		lp = new LinearLayout.LayoutParams(listHeight/3,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, padding/2, 0, padding);
		layout.addView(okButton, lp);

		setContentView(layout);
	}

}

/*
 * Lets the user pick a pen width with a slider while a preview button redraws at the chosen width.
 * The result stays in the public mPenWidth for the caller to read once the dialog closes, whether
 * by the OK button or an outside touch.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;

public final class SetPenWidthDialog extends Dialog {

	/**
	 * Holds the width passed in until the slider moves; after that it is always an even value from
	 * 6 to 70.
	 */
	public int mPenWidth = 0;
	
	public SetPenWidthDialog(Context context, int penwidth) {
		super(context, R.style.ZpDialog);

		setCanceledOnTouchOutside(true);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mPenWidth = penwidth;
		
		final PenWidthButton btnPenWidth = new PenWidthButton(context);
		btnPenWidth.setPenWidth(penwidth);

		SeekBar seekbar = new SeekBar(context);
		seekbar.setMax(32);
		// Inverse of the listener's mapping: width 14 gives progress 4. The listener is attached
		// after this call, so an odd width such as 9 shows as progress 1 but mPenWidth stays 9
		// until the user drags.
		seekbar.setProgress((penwidth - 6) / 2);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void 	onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 to 32 becomes width 6 to 70 in steps of 2; progress 10 gives 26.
				mPenWidth = progress * 2 + 6;
				btnPenWidth.setPenWidth(mPenWidth);
			}
			
			@Override
			public void 	onStartTrackingTouch (SeekBar seekBar) {					
			}
			
			@Override
			public void 	onStopTrackingTouch (SeekBar seekBar) {				}			
		});

		Button okbutton = new Button(context); 
		okbutton.setText(android.R.string.ok);
		okbutton.setTextSize(UiHelper.textSize);		
		okbutton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// cancel() still fires the cancel and dismiss listeners, so OK and an outside
				// touch close the dialog the same way and mPenWidth is kept in both.
				cancel();
			}
		});
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		int okWidth = (UiHelper.listHeight) / 3;
		int margin = UiHelper.leftPadding;
		int halfMargin = margin / 2;
		
		LayoutParams penParams = new LayoutParams(UiHelper.itemHeight, UiHelper.itemHeight);
		penParams.setMargins(0, halfMargin, 0, 0);
		layout.addView(btnPenWidth, penParams);

		LayoutParams seekParams = new LayoutParams(UiHelper.listHeight, LayoutParams.WRAP_CONTENT);
		// The negative top margin pulls the slider slightly toward the preview.
		seekParams.setMargins(margin, -3, margin, margin);
		layout.addView(seekbar, seekParams);
		
		LayoutParams okParams = new LayoutParams(okWidth, LayoutParams.WRAP_CONTENT);
		okParams.setMargins(0, halfMargin, 0, margin);
		layout.addView(okbutton, okParams);
		
		setContentView(layout);
	}
}

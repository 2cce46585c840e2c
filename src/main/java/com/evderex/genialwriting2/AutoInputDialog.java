/*
 * Dialog for the auto input option, built in code from a check box, a label, a seek bar and an OK
 * button. Each change is written into AppSettings.autoHide or autoHideDelay at once and the label
 * is redrawn from the stored value; nothing is saved to preferences here. The bar maps progress 0
 * to 27 onto 0.3 to 3.0 s.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Edit-mode options: auto input on or off and its delay, 0.3 to 3.0 s in steps of 0.1 s. Both go
 * straight into AppSettings; OK or a touch outside cancels the dialog.
 */
public final class AutoInputDialog extends Dialog implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	private final TextView delayLabel;

	public AutoInputDialog(PaperActivity activity) {
		super(activity, R.style.GW_DialogStyle);

		setCanceledOnTouchOutside(true);
		// Without the dim flag the paper behind stays visible while the delay is tuned.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		final CheckBox autoBox = new CheckBox(activity);
		autoBox.setText(R.string.auto_input);
		autoBox.setTextSize(UiHelper.textSize);
		autoBox.setChecked(AppSettings.autoHide);
		autoBox.setOnCheckedChangeListener(this);

		delayLabel = new TextView(activity);
		delayLabel.setTextSize(UiHelper.textSize);
		// Called before the bar exists, so the label shows the stored delay first.
		showDelay();

		final SeekBar bar = new SeekBar(activity);
		bar.setMax(27);
		// Rounds the delay to tenths before the offset, e.g. 0.7f * 10 is 6.99..., plus 0.5
		// truncates to 7, minus 3 gives progress 4.
		bar.setProgress((int)(AppSettings.autoHideDelay * 10 + 0.5f) - 3);
		bar.setOnSeekBarChangeListener(this);

		final Button okButton = new Button(activity);
		okButton.setText(android.R.string.ok);
		okButton.setTextSize(UiHelper.textSize);
		okButton.setOnClickListener(this);

		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		final int padding = UiHelper.leftPadding;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(padding, padding, padding, 0);
		layout.addView(autoBox, lp);
		layout.addView(delayLabel, lp);

		// The bar is as wide as a list row; the button gets a third of it.
		lp = new LinearLayout.LayoutParams(UiHelper.listHeight,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(padding, 0, padding, padding);
		layout.addView(bar, lp);

		lp = new LinearLayout.LayoutParams(UiHelper.listHeight/3,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, padding/2, 0, padding);
		layout.addView(okButton, lp);

		setContentView(layout);
	}

	private void showDelay() {
		delayLabel.setText(getContext().getString(R.string.auto_input_delay, AppSettings.autoHideDelay));
	}

	/**
	 * OK only cancels; the values were already applied while they changed.
	 */
	public void onClick(View v) {
		cancel();
	}

	public void onCheckedChanged(CompoundButton button, boolean checked) {
		AppSettings.autoHide = checked;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Reverse of the constructor mapping: progress 4 gives 0.7 s, 27 gives 3.0 s.
		AppSettings.autoHideDelay = (progress + 3) / 10f;
		showDelay();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}

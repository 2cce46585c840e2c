/*
 * Shows a bottom-anchored, undimmed dialog of four paper pattern previews and an OK button.
 * Tapping a preview moves the selection and reports its pattern number to the listener; OK only
 * closes. The current choice is read from AppSettings.paperPattern, which this class never writes.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PatternPickerDialog extends Dialog implements View.OnClickListener
{
	public PatternPickerDialog(Context context, 
			PatternSelectionListener listener) {
		super(context, 2131165186);

			this.listener = listener;

			setCanceledOnTouchOutside(true);
			getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			// Previews are 68 dp square, with both size and padding doubled when sizeClass is 2 or
			// more.
			int item_size = UiHelper.dpToPx(68);
			int side_pad  = UiHelper.leftPadding;
			if(UiHelper.sizeClass >= 2) {
				item_size *= 2;
				side_pad  *= 2;
			}

			int text_size = UiHelper.textSize;

			TextView head = UiHelper.createLabel(context, 2131099656);
			// view ids are the pattern number + 100
			int[] ids = new int[] {
				102, 
				104, 
				101, 
				103
			};
			// Must stay in the same order as ids, since index i pairs a view id with its image.
			int[] demo_images = new int[] {
				2130837549, 
				2130837550, 
				2130837547, 
				2130837548
			};

			LinearLayout.LayoutParams lp_item = new LinearLayout.LayoutParams(item_size, item_size);
			// Each preview gets half the side padding left and right and the full padding above
			// and below.
			lp_item.setMargins(side_pad / 2, side_pad, side_pad / 2, side_pad);

			LinearLayout demo_layout = new LinearLayout(context);
			for(int i = 0; i < ids.length; i ++) {
				PatternDemoView demo = new PatternDemoView(context, demo_images[i]);
				if(demo != null) {
					demo.setId(ids[i]);
					demo.setOnClickListener(this);
					demo_layout.addView(demo, lp_item);
					patternViews[i] = demo;
					if(ids[i] == AppSettings.paperPattern + 100)
						demo.setSelected(true);
				}
			}

			Button btn_ok = new Button(context);
			btn_ok.setId(9);
			btn_ok.setOnClickListener(this);
			btn_ok.setTextSize(text_size);
			btn_ok.setText(android.R.string.ok);

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(head, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.addView(demo_layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.addView(btn_ok, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			setContentView(layout);
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		// The OK button has id 9 and previews have ids above 100, so the two never clash.
		if(id == 9)
		{
			dismiss();
		}
		else if(id > 100)
		{
			// E.g. id 104 gives pattern 4; if pattern 2 was current, view 102 is cleared, 104
			// marked and the listener told 4. Tapping the current pattern does nothing.
			id -= 100;
			if(AppSettings.paperPattern != id) {
				View sel_view = findViewById(AppSettings.paperPattern + 100);
				if(null != sel_view) 
					sel_view.setSelected(false);
				v.setSelected(true);
				listener.onPatternSelected(id);
			}
		}
	}

	@Override
	public void onDetachedFromWindow() 
	{
		// Frees each preview's resources once the dialog leaves the window.
		for(PatternDemoView v: patternViews) {
			v.release();
		}
		patternViews = null;
		super.onDetachedFromWindow();
	}

	private PatternSelectionListener listener;
	private PatternDemoView[]		 patternViews = new PatternDemoView[4];
}

/*
 * Asks whether to share as JPEG or PDF. Each button's view id equals one of the ID_BTN constants,
 * and the shared click handler copies that id into mShareType before dismissing, so the caller
 * reads mShareType in its dismiss handling to learn the choice.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

public final class ShareFileTypeDialog extends Dialog implements View.OnClickListener {

	public static final int ID_BTN_CANCEL = 0;
	public static final int ID_BTN_JPEG = 1;
	public static final int ID_BTN_PDF = 2;
	
	
	/**
	 * Stays ID_BTN_CANCEL when the dialog is closed by back or an outside touch, since no button
	 * click runs then.
	 */
	public int mShareType = ID_BTN_CANCEL;
	
	public ShareFileTypeDialog(Context context) {
		super(context, R.style.ZpDialog);
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCanceledOnTouchOutside(true);
		
		// LayoutParams 
		LayoutParams lpTitleText = new LayoutParams(UiHelper.dpToPx(160), LayoutParams.WRAP_CONTENT);
		lpTitleText.setMargins(0, 0, 0, UiHelper.leftPadding);
				
		LayoutParams lpButton = new LayoutParams(UiHelper.dpToPx(200), UiHelper.dpToPx(50));
		// This one LayoutParams object is reused for all three buttons, so a change to it resizes
		// every button.
		lpButton.setMargins(UiHelper.leftPadding, UiHelper.leftPadding, UiHelper.leftPadding, UiHelper.leftPadding);
		
		// Layout
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		layout.addView(UiHelper.createLabel(context, R.string.PaperMenu_Share), lpTitleText);
		
		// Jpeg Share Button
		Button btnJpeg = new Button(context);
		btnJpeg.setId(ID_BTN_JPEG);
		btnJpeg.setText("Jpeg");
		btnJpeg.setTextSize(26);
		btnJpeg.setTextColor(Color.DKGRAY);
		btnJpeg.setBackgroundResource(R.drawable.zpbutton_jpeg);
		btnJpeg.setOnClickListener(this);
		
		layout.addView(btnJpeg, lpButton);
		
		// PDF Share Button
		Button btnPdf = new Button(context);
		btnPdf.setId(ID_BTN_PDF);
		btnPdf.setText("PDF");
		btnPdf.setTextSize(26);
		btnPdf.setTextColor(Color.WHITE);
		btnPdf.setBackgroundResource(R.drawable.zpbutton_pdf);
		btnPdf.setOnClickListener(this);
		
		layout.addView(btnPdf, lpButton);
		
		// Cancel Button
		Button btnCancel = new Button(context);
		btnCancel.setText(android.R.string.cancel);
		btnCancel.setId(ID_BTN_CANCEL);
		btnCancel.setTextSize(26);
		btnCancel.setOnClickListener(this);
		
		layout.addView(btnCancel, lpButton);
		
		// Show
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		// Works only because setId gave each button its matching constant; a new button needs a
		// unique id from the same set.
		mShareType = v.getId();
		dismiss();
	}
}

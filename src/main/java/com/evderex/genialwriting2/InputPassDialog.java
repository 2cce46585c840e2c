/*
 * Asks for a notebook password, and titleRes picks what a valid entry does. With R.string.lock it
 * stores a new password, with R.string.unlock it checks the entry and then removes the password,
 * and with any other value it only checks it. Entries shorter than four characters, wrong
 * passwords and failed saves keep the dialog open with an error on the field. Attaching the window
 * focuses the field and forces the soft keyboard up, and detaching hides it again.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

public final class InputPassDialog extends Dialog {
	private EditText editPass;
	/**
	 * The title resource doubles as the mode that the OK handler tests.
	 */
	private int modeRes = 0;
	private ItemInfo notebookItem;
	
	public InputPassDialog(Context context, ItemInfo nbItem, int titleRes) {
		super(context, R.style.ZpDialog);
		// Touching outside the dialog does not close it.
		setCanceledOnTouchOutside(false);
		notebookItem = nbItem;

        int sizeText = UiHelper.textSize;
        int margin = UiHelper.leftPadding;
		// The field is 80% of the shorter screen side by integer math, so 1080 px gives 864 px.
		int editWidth = UiHelper.minScreenSide * 8 / 10;
		
		modeRes = titleRes;
		
		LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

		if(titleRes != 0) {
			layout.addView(
					UiHelper.createLabel(context, titleRes));
		}
		
        editPass = new EditText(context);
		editPass.setGravity(Gravity.CENTER);
        editPass.setTextSize(sizeText);
        editPass.setHint(R.string.password);
        editPass.setSingleLine();

        LayoutParams lp = new LayoutParams(
        		editWidth, LayoutParams.MATCH_PARENT, 1.0f);
        lp.setMargins(margin, margin/2, margin, 0);
 
        layout.addView(editPass, lp);
		
        Button btnCancel = new Button(context);
        btnCancel.setTextSize(sizeText);
        btnCancel.setText(android.R.string.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes with dismiss(), which runs no cancel listener, while a successful
				// entry closes with cancel(), which does.
				dismiss();
			}
		});
        
        Button btnOk = new Button(context);
        btnOk.setTextSize(sizeText);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = editPass.getText().toString();
				// An entry such as "abc" is rejected here, and four characters or more go on.
				if(password.length() < 4) {
					editPass.setError(getContext().getString(R.string.too_few_char));
				}
				else {
					if(modeRes == R.string.lock) {
						notebookItem.setPassword(password);
						// setPassword restores the previous value when the file cannot be written,
						// so for a notebook with no password a failed save leaves null and shows
						// the save error.
						if(notebookItem.getPassword() != null)
							cancel();
						else
							editPass.setError(getContext()
									.getString(R.string.pass_save_err));
					}
					else if(password.compareTo(notebookItem.getPassword()) == 0
							|| ItemInfo.hashPassword(password).compareTo(notebookItem.getPassword()) == 0) {
						// Reached when the entry equals the stored value or its SHA-256 hash,
						// which covers a password set in this run, a plain-text file and a hashed
						// file. Unlock then sets null, which deletes the file.
						if(modeRes == R.string.unlock) {
							notebookItem.setPassword(null);
						}
						cancel();
					}
					else {
						editPass.setError(getContext()
								.getString(R.string.pass_err));
					}
				}
			}
		});

        lp = new LayoutParams(LayoutParams.MATCH_PARENT, 
        		LayoutParams.MATCH_PARENT, 1.0f);
        lp.setMargins(margin, margin/2, margin, margin);
        LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		// Both buttons share one weight-1 LayoutParams, so they split the row equally.
		buttonRow.addView(btnCancel, lp);
		buttonRow.addView(btnOk, lp);
		layout.addView(buttonRow);
		setContentView(layout);
	}
	
	@Override
	public void onAttachedToWindow() {
        super.onAttachedToWindow();
        
		// The keyboard is requested only once the window is attached and the field holds focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		editPass.requestFocus();
		
	    InputMethodManager imm = (InputMethodManager) 
	    		getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editPass, InputMethodManager.SHOW_FORCED);
	}
	
	@Override
	public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
	    View focusView = getCurrentFocus();
        // The keyboard toggle runs only while a view in the dialog still has focus.
        if (focusView != null) {
        	InputMethodManager imm = (InputMethodManager) 
	    			getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
	}
}

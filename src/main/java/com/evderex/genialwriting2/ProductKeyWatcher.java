package com.evderex.genialwriting2;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the confirm button of the about dialog once a whole (16 character) product key is typed
 * and a device id is known.
 */
class ProductKeyWatcher implements TextWatcher {

	final AboutDialog dialog;

	ProductKeyWatcher(AboutDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable e) {
		dialog.activateButton.setEnabled(AppSettings.deviceId != null && e.length() == 16);
	}
}

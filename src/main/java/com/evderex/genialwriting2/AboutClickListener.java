package com.evderex.genialwriting2;

import android.view.View;

/**
 * Buttons of the about dialog: close, get a product key (fee page, then close), buy (localized
 * page) and confirm the typed product key.
 */
class AboutClickListener implements View.OnClickListener {

	final AboutDialog dialog;

	AboutClickListener(AboutDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if (id == R.id.gw_ok) {
			dialog.dismiss();
		} else if (id == R.id.gw_quit_and_get_produce_key_button) {
			dialog.openFeePage();
			dialog.dismiss();
		} else if (id == R.id.gw_enter_product_key_button) {
			dialog.openLocalizedPage();
		} else if (id == R.id.gw_confirm_product_key_button) {
			dialog.verifyLicense();
		}
	}
}

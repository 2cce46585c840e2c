/*
 * Saves each change of the only-Wi-Fi checkbox at once through
 * DropboxSettingActivity.saveOnlyWifi, so the stored preference always follows the box.
 */
package com.evderex.genialwriting2.dropbox;

import android.widget.CompoundButton;

class OnlyWifiListener implements CompoundButton.OnCheckedChangeListener {
	final DropboxSettingActivity activity;

	OnlyWifiListener(DropboxSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		DropboxSettingActivity.saveOnlyWifi(activity, isChecked);
	}

}

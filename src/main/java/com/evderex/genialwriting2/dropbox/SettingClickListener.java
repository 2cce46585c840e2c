/*
 * Dispatches clicks from the settings screen by view id. Link starts Dropbox authentication, which
 * the activity's onResume completes. Unlink ends the session, calls
 * DropboxCargadorService.unlinkAccount, hides the linked controls and sets result 0. The text link
 * opens the Dropbox home page, and OK finishes the activity. Other ids do nothing.
 */
package com.evderex.genialwriting2.dropbox;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class SettingClickListener implements View.OnClickListener {
	final DropboxSettingActivity activity;

	SettingClickListener(DropboxSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case DropboxSettingActivity.LINK_BUTT_ID:
				if (activity.authSession != null) {
					activity.authSession.startAuthentication(activity);
				}
				break;

			case DropboxSettingActivity.UNLINK_BUTT_ID:
				if (activity.authSession != null) {
					activity.authSession.unlink();
				}
				// Called even when authSession is null.
				DropboxCargadorService.unlinkAccount(activity.getApplicationContext());
				activity.updateLinkedState(false);
				activity.setResult(0);
				break;

			case DropboxSettingActivity.DROPBOX_LINK_ID:
				Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.dropbox.com/home"));
				activity.startActivity(browserIntent);
				break;

			case DropboxSettingActivity.OK_BUTT_ID:
				activity.finish();
				break;
		}
	}

}

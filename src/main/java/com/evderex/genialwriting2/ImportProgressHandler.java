/*
 * Refreshes the import list on message 1, as sent by ImportFileRunnable; the activity is held
 * weakly, so messages after it is gone do nothing.
 */
package com.evderex.genialwriting2;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ImportProgressHandler extends Handler {
	private WeakReference activityRef = null;

	ImportProgressHandler(ImportOldVerActivity parent) {
		activityRef = new WeakReference(parent);
	}

	@Override
	public void handleMessage(Message msg)
	{
		ImportOldVerActivity activity = (ImportOldVerActivity) activityRef.get();
		if(activity != null && msg.what == 1) {
			activity.refreshList();
		}
	}
}

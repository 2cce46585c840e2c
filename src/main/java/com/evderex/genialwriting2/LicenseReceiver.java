/*
 * A broadcast receiver that registers itself for one license action and starts a service in
 * another package. licensed becomes true if startService returns a component name and false if it
 * returns null. onReceive sets the flag when the Beahayden extra equals one of two fixed strings;
 * any other value leaves it unchanged. release stops the service and unregisters.
 */
package com.evderex.genialwriting2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

/**
 * 用于同主程序通信的广播接收器
 */
final class LicenseReceiver extends BroadcastReceiver {

	private Context mContext;

	public LicenseReceiver(Context context) {
		IntentFilter licenseFilter = new IntentFilter();
		licenseFilter.addAction("com.evderex.gwlicense.genialwriting");
		context.registerReceiver(LicenseReceiver.this, licenseFilter);
		// The context is kept so release can stop the service and unregister with the same
		// context.
		mContext = context;

		// 起始要验证一次
		if (context.startService(getLicenseIntent()) != null)
			LicenseHelper.licensed = true;
		else
			LicenseHelper.licensed = false;
	}

	/** 生成现在的 Intent 对象 */
	private static Intent getLicenseIntent() {
		Intent i = new Intent();
		i.setClassName("com.evderex.gwlicense", "com.evderex.gwlicense.GenialWritingLVL");
		i.setAction("android.intent.action.GET_CONTENT");
		return i;

	}

	/**
	 * @see BroadcastReceiver#onReceive(Context, Intent)
	 */
	public void onReceive(Context context, Intent intent) {
		// Intents with no action are ignored.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (action == null)
			return;
		if (action.equals("com.evderex.gwlicense.genialwriting")) {
			final String info = intent.getStringExtra("Beahayden");

			// 目前的验证标准暂定为下面这两个：
			if (info.compareTo("lO101lO1l01l10O0O1l") == 0)
				LicenseHelper.licensed = true;
			else if (info.compareTo("lOl01lO1l01l10O0O1l") == 0) {
				LicenseHelper.licensed = false;
				Toast.makeText(context, R.string.invalid_response, Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Close service and close this broadcast receiver
	 */
	public void release() {
		if (mContext != null) {
			mContext.stopService(getLicenseIntent());

			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; it is caught here. Because mContext is then set to null, a second
			// release does nothing.
			try {
				mContext.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			mContext = null;
		}
	}

}

/*
 * Holds app-wide static flags, the external data folder path and the paid-license state in PAID.
 * checkLicense first verifies the stored product key and device id; on failure it reloads saved
 * settings and verifies again, and only when no settings exist does it create a receiver that
 * starts a separate license service and listens for its broadcast. PAID is written from three
 * places: checkLicense, the receiver's constructor and onReceive.
 */
package com.evderex.genialwriting2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

public final class Version {
	public static final int Market = 0; // 0:Google play, 999:Amazon, 86:China

	public static final int GooglePlay = 0; // Market 0:Google play
	public static final int Amazon = 999; // Market 999:Amazon
	public static final int China = 86; // Market 86:China

	public static final String TAG_KEYPAD = "KEYPAD";
	public static final boolean DEBUG = true;

	public static boolean PAID;

	/**
	 * At most one receiver exists; gwlSwitch creates it once and clears it on disable.
	 */
	private static GwLicenseReceiver mGwLreceiver = null;

	/**
	 * Public external storage directory named GenialWriting2, not app-private storage.
	 */
	public static String getDataSaveFolderV2() {
		return Environment.getExternalStoragePublicDirectory("GenialWriting2").getAbsolutePath();
	}

	protected static void checkLicense(Context context) {
		Toast.makeText(context, "checkLicense", Toast.LENGTH_SHORT).show();
		PAID = LicenseChecker.verify(AppSettings.productKey, AppSettings.deviceId, "GenialWriting");
		if (!PAID) {
			if (AppSettings.settingsExist()) {
				if (AppSettings.loadSettings())
					PAID = LicenseChecker.verify(AppSettings.productKey, AppSettings.deviceId, "GenialWriting");
			} else
				gwlSwitch(context, true);
		}
	}

	/**
	 * Idempotent: enabling twice keeps the first receiver, and disabling with none registered does
	 * nothing.
	 */
	protected static void gwlSwitch(Context context, boolean enable) {
		if (enable) {
			if (mGwLreceiver == null)
				mGwLreceiver = new GwLicenseReceiver(context);
		} else {
			if (mGwLreceiver != null) {
				mGwLreceiver.release();
				mGwLreceiver = null;
			}
		}
	}

	private static final class GwLicenseReceiver extends BroadcastReceiver {
		private static final String ACTION_GWL_CHECK = "com.evderex.gwlicense.genialwriting";
		private Context mContext;

		private static Intent genLicenseCheckIntent() {
			Intent intent = new Intent();
			// An explicit component, so only that package's service is started.
			intent.setClassName("com.evderex.gwlicense", "com.evderex.gwlicense.GenialWritingLVL");
			intent.setAction(Intent.ACTION_GET_CONTENT);

			return intent;
		}

		/**
		 * Register Receiver
		 */
		public GwLicenseReceiver(Context context) {
			IntentFilter gwlfilter = new IntentFilter();
			gwlfilter.addAction(ACTION_GWL_CHECK);
			context.registerReceiver(this, gwlfilter);

			mContext = context;
			Log.i(Version.class.getSimpleName(), "register GwLicenseReceiver");

			// startService returns null when no matching service is found, so PAID becomes true
			// merely because the service exists; a later broadcast can still change it.
			PAID = (mContext.startService(genLicenseCheckIntent()) != null);
			Log.i(Version.class.getSimpleName(), "startService = " + (PAID ? "Yes" : "No"));
		}

		/**
		 * UnRegister Receiver
		 */
		public void release() {
			if (mContext == null)
				return;

			mContext.stopService(genLicenseCheckIntent());
			try {
				mContext.unregisterReceiver(this);
				Log.i("Version", "unregisterReceiver");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// A null mContext makes a second release return early.
			mContext = null;
		}

		/**
		 * Receive Broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_GWL_CHECK)) {
				final String BEAHAYDEN = intent.getStringExtra("Beahayden");
				if (BEAHAYDEN == null)
					return;
				// Only these two exact values change PAID; any other extra value leaves it as it
				// was.
				if (BEAHAYDEN.compareTo("lO101lO1l01l10O0O1l") == 0) {
					PAID = true;
					Toast.makeText(context, "GenialWriting License APK OK!", Toast.LENGTH_LONG).show();
				} else if (BEAHAYDEN.compareTo("lOl01lO1l01l10O0O1l") == 0) {
					PAID = false;
					Toast.makeText(context, R.string.Home_Reverification, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}

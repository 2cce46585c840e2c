/*
 * Holds the app-wide licensed flag and the external storage path. checkLicense verifies the saved
 * key against the device ID. On failure, it starts a LicenseReceiver when no settings exist;
 * otherwise it reloads the settings and verifies once more.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 授权验证帮助类
 */
public final class LicenseHelper {

	public static boolean licensed = false;

	/** 用于同主应用通信的广播接收器 */
	private static LicenseReceiver receiver;

	/**
	 * 返回用于存放数据的目录的绝对路径
	 */
	public static String getStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "GenialWriting2";
	}

	/**
	 * Keeps at most one receiver. Turning it off releases the receiver and clears the reference;
	 * repeated calls in either direction do nothing.
	 */
	protected static void toggleReceiver(Context context, boolean turnON) {
		if (turnON) {
			if (receiver == null)
				receiver = new LicenseReceiver(context);
		} else {
			if (receiver != null) {
				receiver.release();
				receiver = null;
			}
		}
	}

	/**
	 * 验证许可信息
	 */
	protected static void checkLicense(Context context) {
		licensed = LicenseChecker.verify(AppSettings.productKey, AppSettings.deviceId,
				"GenialWriting");

		if (!licensed) {
			if (!AppSettings.settingsExist()) {
				toggleReceiver(context, true);
			} else {
				// If loading fails, the method returns with licensed still false.
				if (!AppSettings.loadSettings())
					return;

				licensed = LicenseChecker.verify(AppSettings.productKey,
						AppSettings.deviceId, "GenialWriting");
			}
		}

	}
}

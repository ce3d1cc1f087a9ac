/*
 * Reports two device facts: whether an su binary exists at any of six fixed paths, and the Android
 * ID, which EMMTokenUtils and SafetyVerify hash into tokens and signed messages.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.provider.Settings;

import java.io.File;

public class DeviceInfo {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sbin/su", "/vendor/bin/su", "/su/bin/su" };

	/** @return true when an su binary stands in the usual system folders */
	public static boolean deviceBeRoot() {
		// Stops at the first path that exists; only presence is tested, not whether the file can
		// run.
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}

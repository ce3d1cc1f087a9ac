/*
 * Stand-in for the hybrid engine's EUExUtil. The engine that loads this plug-in is not part of
 * this project; this file gives only what the plug-in calls: resources looked up by name in the
 * app's package, and the client certificate's password, here read from the settings file.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context;
	}

	private static int getResID(String name, String type) {
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}

	public static String getString(String name) {
		return sContext.getString(getResID(name, "string"));
	}

	public static int getResLayoutID(String name) {
		return getResID(name, "layout");
	}

	public static int getResIdID(String name) {
		return getResID(name, "id");
	}

	public static int getResStyleID(String name) {
		return getResID(name, "style");
	}

	public static String getCertificatePsw(Context context, String appId) {
		return getString("plugin_uexemm_certificate_password");
	}
}

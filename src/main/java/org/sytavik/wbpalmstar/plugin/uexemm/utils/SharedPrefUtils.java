/*
 * Wraps private SharedPreferences files by name, so each caller chooses a file (such as
 * "updateInfo" or "grayRelease") and a key. Every write uses commit, so it is on disk when the
 * call returns and blocks the calling thread until then.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {

	private static SharedPreferences getPrefs(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** @return the value, or "" when it is not set */
	public static String getString(Context context, String name, String key) {
		return getString(context, name, key, "");
	}

	public static String getString(Context context, String name, String key, String defValue) {
		return getPrefs(context, name).getString(key, defValue);
	}

	/** A null value removes the key. */
	public static void putString(Context context, String name, String key, String value) {
		getPrefs(context, name).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String name, String key, boolean defValue) {
		return getPrefs(context, name).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String name, String key, boolean value) {
		getPrefs(context, name).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String name, String key) {
		// A missing key gives 0.
		return getPrefs(context, name).getInt(key, 0);
	}

	public static void putStringArray(Context context, String name, String[] keys, String[] values) {
		SharedPreferences.Editor editor = getPrefs(context, name).edit();
		// Keys and values pair by index, so values needs at least as many entries as keys; a null
		// string removes its key, which installWidgetPatch uses to clear entries.
		for (int i = 0; i < keys.length; i++) {
			editor.putString(keys[i], values[i]);
		}
		// One commit writes all pairs together.
		editor.commit();
	}

	public static void putIntArray(Context context, String name, String[] keys, int[] values) {
		SharedPreferences.Editor editor = getPrefs(context, name).edit();
		for (int i = 0; i < keys.length; i++) {
			editor.putInt(keys[i], values[i]);
		}
		editor.commit();
	}
}

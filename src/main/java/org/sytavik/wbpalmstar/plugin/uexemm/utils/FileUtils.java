/*
 * Wipes app data: the main-app call clears all preference files, databases, internal files, caches
 * and an optional widget folder; the sub-app call clears one widget folder and its preferences.
 * Top folders stay, only their contents go.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

	/** Deletes the app's files, shared preferences, databases, caches and the widget path. */
	public static void eraseMainAppData(Context context, String widgetPath) {
		String[] prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
		if (prefs != null) {
			for (String pref : prefs) {
				// Preference names are the file names without the .xml suffix.
				context.deleteSharedPreferences(pref.replace(".xml", ""));
			}
		}
		for (String database : context.databaseList()) {
			context.deleteDatabase(database);
		}
		deleteContents(context.getFilesDir());
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
		if (widgetPath != null) {
			deleteContents(new File(widgetPath));
		}
	}

	/** Deletes the sub widget's folder and preferences. */
	public static void eraseSubAppData(Context context, String appId) {
		deleteContents(new File(context.getFilesDir(), "widgets" + File.separator + appId));
		context.deleteSharedPreferences("saveData" + appId);
	}

	private static void deleteContents(File dir) {
		// A null dir or a plain file lists as null, which ends the recursion.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteContents(file);
				// Children go first because File.delete fails on a folder that is not empty.
				file.delete();
			}
		}
	}
}

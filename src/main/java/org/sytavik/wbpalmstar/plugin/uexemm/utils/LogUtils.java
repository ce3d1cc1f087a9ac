package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.widgetone.uex11296876.BuildConfig;

/**
 * logDebug logs only in a debug build, logDebugO always. The error logs also keep their text
 * for the error report (AnalyticsAgent.getError).
 */
public class LogUtils {
	private static final String TAG = "uexEMM";

	public static void logDebug(boolean isDebug, String msg) {
		// The app's BuildConfig, so a release build drops these messages.
		if (BuildConfig.DEBUG) {
			logDebugO(isDebug, msg);
		}
	}

	public static void logDebugO(boolean isDebug, String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	/**
	 * Always logs, and records msg together with the exception's text.
	 */
	public static void oe(String msg, Exception e) {
		Log.e(TAG, msg, e);
		AnalyticsAgent.addError(msg + ": " + e);
	}

	public static void logError(String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(TAG, msg);
		}
		// The error is kept for the report even in a release build, where it is not logged.
		AnalyticsAgent.addError(msg);
	}

	public static void logErrorO(String msg) {
		Log.e(TAG, msg);
		AnalyticsAgent.addError(msg);
	}

	/** Writes this process's log to a file in the app's files. */
	public static void outputLogcatInfo(Context context) {
		File file = new File(context.getFilesDir(),
				"emm_log_" + SystemTime.getSpecialFormatTime("yyyyMMddHHmmss") + ".txt");
		try {
			// "-d" dumps and exits, so waitFor returns; "--pid" limits the output to this process.
			Process process = new ProcessBuilder("logcat", "-d",
					"--pid=" + android.os.Process.myPid()).redirectOutput(file).start();
			process.waitFor();
			Log.i(TAG, "log file: " + file.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "log file not written: " + e);
		}
	}
}

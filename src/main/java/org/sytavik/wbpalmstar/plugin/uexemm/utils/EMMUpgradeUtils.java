package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import java.io.File;

public class EMMUpgradeUtils {

	public static class UpdateInfo {
		public boolean isContinue;
		public int downloaded;
		public int totalSize;
	}

	/**
	 * Fills info from the download that WidgetPatchDownloadTask saved, when it was of this url and
	 * its file is there, so that the download resumes.
	 */
	public static void isContinue(Context context, String url, UpdateInfo info) {
		String filePath = SharedPrefUtils.getString(context, "updateInfo", "filePath");
		// The url must match exactly; otherwise info is left as the caller passed it.
		info.isContinue = url.equals(SharedPrefUtils.getString(context, "updateInfo", "url"))
				&& new File(filePath).exists();
		if (info.isContinue) {
			// A count that was never saved reads as 0.
			info.downloaded = SharedPrefUtils.getInt(context, "updateInfo", "downloaded");
			info.totalSize = SharedPrefUtils.getInt(context, "updateInfo", "totalSize");
		}
	}
}

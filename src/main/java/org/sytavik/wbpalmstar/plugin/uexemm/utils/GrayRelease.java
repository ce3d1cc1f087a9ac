/*
 * Keeps one gray-release record per app id in "grayRelease" preferences, as JSON of strategyId and
 * version. Both report paths go through report, which removes the record before posting, so each
 * record is sent at most once.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/** A version that the server offers to some devices first, kept per app until it is answered. */
public class GrayRelease {
	private static final String SP_NAME = "grayRelease";

	public static void saveGrayReleaseStrategyId(Context context, EMMStartReportResVO emmStatus, String appId) {
		// An answer without a strategy stores nothing, leaving any earlier record in place.
		if (!TextUtils.isEmpty(emmStatus.strategyId)) {
			String grayRelease = StringUtils.putString(null, "strategyId", emmStatus.strategyId);
			SharedPrefUtils.putString(context, SP_NAME, appId,
					StringUtils.putString(grayRelease, "version", emmStatus.version));
		}
	}

	/** Tells the server that this device gives the offered version back. */
	public static void freeGrayReleaseVersion(Context context, EMMWWidgetData wData, EMMStartReportResVO emmStatus) {
		report(context, wData, EMMHttpURLConnection.getUrlFreeGrayRelease());
	}

	/** Tells the server once that the offered version is now installed. */
	public static void checkGrayReleaseNewVersion(Context context, EMMWWidgetData wData) {
		String grayRelease = SharedPrefUtils.getString(context, SP_NAME, wData.m_appId);
		// Reports only when the running version equals the stored one: stored 1.2 with m_ver 1.2
		// sends, with m_ver 1.1 sends nothing.
		if (!TextUtils.isEmpty(grayRelease)
				&& TextUtils.equals(wData.m_ver, StringUtils.getString(grayRelease, "version"))) {
			report(context, wData, EMMHttpURLConnection.getUrlGrayReleaseInstalled());
		}
	}

	private static void report(final Context context, final EMMWWidgetData wData, final String url) {
		final String grayRelease = SharedPrefUtils.getString(context, SP_NAME, wData.m_appId);
		if (TextUtils.isEmpty(grayRelease)) {
			return;
		}
		// Cleared before the post and whatever its outcome, so a failed post is not retried.
		SharedPrefUtils.putString(context, SP_NAME, wData.m_appId, null);
		new Thread() {
			@Override
			public void run() {
				// Posts the record's keys as form pairs to the URL with the soft token appended,
				// off the calling thread.
				EMMHttpURLConnection.sendPostDataByNameValuePair(context, wData,
						url + EMMTokenUtils.getSoftToken(context, wData),
						EMMDataParser.parseJson2NameValuePairs(grayRelease), false);
			}
		}.start();
	}
}

/*
 * Small EMM helpers: per-app report results and widget status go into shared preferences keyed by
 * app id, plus lookups of tenant account, CA certificate path, download folder and app label, and
 * a probe for the app-store plugin class. Status is stored as JSON text built with StringUtils, so
 * readers parse it back the same way.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMUtils {
	/**
	 * Looked up only by name through Class.forName, so the plugin need not be present for this
	 * code to load.
	 */
	private static final String APP_STORE_PLUGIN = "org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr";

	public static class AppInfo {
		public String appName;
	}

	public static void saveMainAppId(Context context, String appId) {
		SharedPrefUtils.putString(context, "app", "mainAppId", appId);
	}

	public static void saveWidgetReportResult(Context context, EMMWWidgetData wData, String result) {
		SharedPrefUtils.putString(context, "widgetReportResult", wData.m_appId, result);
	}

	public static String getWidgetReportResult(Context context, EMMWWidgetData wData) {
		return SharedPrefUtils.getString(context, "widgetReportResult", wData.m_appId);
	}

	/** Keeps the widget's status with the start message and the URL that got it. */
	public static void saveWidgetStatus(Context context, EMMStartReportResVO emmStatus,
			String baseMsg, String url, EMMWWidgetData wData) {
		// Starting from null makes StringUtils begin with an empty object; the three calls yield
		// e.g. {"widgetStatus":"000","baseMsg":…,"url":…}.
		String status = StringUtils.putString(null, "widgetStatus", emmStatus.widgetStatus);
		status = StringUtils.putString(status, "baseMsg", baseMsg);
		status = StringUtils.putString(status, "url", url);
		SharedPrefUtils.putString(context, "widgetStatus", wData.m_appId, status);
	}

	public static boolean isAppStorePluginExist() {
		try {
			Class.forName(APP_STORE_PLUGIN);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static String getTenantAccount(Context context) {
		// Read by resource name from the engine's string resources.
		return EUExUtil.getString("plugin_uexemm_tenant_account");
	}

	/** @return the CA certificate that was downloaded for the user, while its file is there, else "" */
	public static String getCertPathByLoginName(Context context, String loginName) {
		// The key is the MD5 of the login name, so the plain name is never a key.
		String path = SharedPrefUtils.getString(context, "cert_infor", MD5Encryption.getMD5Code(loginName));
		// A saved path whose file has been deleted gives "", the same as no entry.
		return !TextUtils.isEmpty(path) && new File(path).exists() ? path : "";
	}

	/** @return the downloads folder, ending with a separator */
	public static String getUpgradeTempFilePath(Context context) {
		// Ends with a separator so callers can append a file name directly.
		return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator;
	}

	public static AppInfo getAppInfo(Context context) {
		AppInfo info = new AppInfo();
		info.appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		return info;
	}

	/** Line breaks to &lt;br&gt;, for Html.fromHtml. */
	public static String replaceReturn(String text) {
		// \r\n is replaced first; otherwise its \n would become <br> and leave a stray \r before
		// it.
		return text.replace("\r\n", "<br>").replace("\n", "<br>");
	}
}

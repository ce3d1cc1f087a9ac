/*
 * Derives the per-device soft token and keeps each app's access token in the "accessToken"
 * preferences file, keyed by app id, so save, read and remove all address the same entry.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMTokenUtils {
	private static final String SP_ACCESS_TOKEN = "accessToken";

	/** @return this app's token on this device, which ends the EMM URLs */
	public static String getSoftToken(Context context, EMMWWidgetData wData) {
		// MD5 of Android ID, app id and appkey joined in that order, so the same device and app
		// always yield the same token.
		return MD5Encryption.getMD5Code(DeviceInfo.getDeviceId(context) + wData.m_appId + wData.m_appkey);
	}

	public static void saveAccessToken(Context context, String appId, String accessToken) {
		SharedPrefUtils.putString(context, SP_ACCESS_TOKEN, appId, accessToken);
	}

	public static String getAccessTokenByAppId(Context context, String appId) {
		return SharedPrefUtils.getString(context, SP_ACCESS_TOKEN, appId);
	}

	public static void removeAccessTokenByAppId(Context context, String appId) {
		// A null value removes the key, so a later read returns "".
		SharedPrefUtils.putString(context, SP_ACCESS_TOKEN, appId, null);
	}
}

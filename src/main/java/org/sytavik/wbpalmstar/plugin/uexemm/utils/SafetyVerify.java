package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class SafetyVerify {
	private static final String CERTIFICATE = "widget/wgtRes/clientCertificate.p12";
	public static final String ASSET_PREFIX = "file:///android_asset/";

	/**
	 * @return the client certificate of the patched widget (files/widget) when patch updates are
	 *         on and it is there, else the copy that ships in the app's assets
	 */
	public static String getCertificatepath(Context context, boolean isPatchUpdate) {
		File patched = new File(context.getFilesDir(), CERTIFICATE);
		// The patched copy is used only when patch updates are on; otherwise the shipped one is
		// used even when a patched file exists.
		if (isPatchUpdate && patched.exists()) {
			return patched.getAbsolutePath();
		}
		// This is an asset URL, not a file path.
		return ASSET_PREFIX + CERTIFICATE;
	}

	/** @return true when the installed app is signed with the certificate the settings name */
	@SuppressWarnings("deprecation")
	public static boolean checkAppSign(Context context) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			// Only the first signer is compared, as the MD5 of its certificate in hex.
			byte[] md5 = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
			// Case is ignored, so the setting may hold upper or lower case hex.
			return HexConverter.binaryToHexString(md5).equalsIgnoreCase(
					EUExUtil.getString("plugin_uexemm_app_sign"));
		} catch (Exception e) {
			LogUtils.oe("checkAppSign", e);
			return false;
		}
	}

	/** @return the signed start message: the appkey is only in the signature */
	public static String getStartAuthorizeMsgEx(Context context, EMMWWidgetData wData) {
		// The same timestamp must go into both the message and the sign.
		String timestamp = String.valueOf(System.currentTimeMillis());
		JSONObject json = new JSONObject();
		try {
			// put with a null value leaves that key out of the message.
			json.put("appId", wData.m_appId);
			json.put("version", wData.m_ver);
			json.put("channelCode", wData.m_channelCode);
			json.put("deviceModel", Build.MODEL);
			json.put("osVersion", Build.VERSION.RELEASE);
			json.put("deviceId", DeviceInfo.getDeviceId(context));
			// "" when no location has been stored yet.
			json.put("location", SharedPrefUtils.getString(context, "location", wData.m_appId));
			json.put("timestamp", timestamp);
			// sign = MD5(appId + appkey + timestamp), joined with no separator.
			json.put("sign", MD5Encryption.getMD5Code(wData.m_appId + wData.m_appkey + timestamp));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}

/*
 * Turns plugin requests into background work and reports each result through an EMMHandler
 * callback tagged with an integer code. The requests cover login, registration, binding, logout,
 * startup reporting and file encryption. Most network calls parse a JSON string into name/value
 * pairs and start an EMMThread built with a numeric request type. The most recently started thread
 * is kept in a static field so clear() can stop it. The status object must be set with
 * setAppStatus before initApp, saveLoginProperty, the offline paths or certificate login read it,
 * since an unset static field is null. With no network, login and login properties fall back to
 * values saved in shared preferences. Certificate login may pause to download a user certificate
 * and resume in loginAfterLoadCert.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM.EMMHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.FileEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.PBKDF2Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMAppVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;

/**
 * One shared agent whose config, status, root widget and worker thread are static, so every caller
 * of getInstance sees the same state.
 */
public class EMMAgent implements EMMConsts {
	/**
	 * Created lazily by getInstance on first use and reused afterwards.
	 */
	private static EMMAgent sAgent = null;
	/**
	 * Assigned by initApp and passed to the gray-release check in widgetStartup.
	 */
	public static EMMWWidgetData s_rootWgt;
	private static EMMConfigVO mEmmConfig;
	private static AppStatusVO mAppStatus;
	private EUExEMM mEMM;
	/**
	 * When false, initApp skips the app signature check; disableCheckAppStatus clears it and
	 * nothing in this class sets it back to true.
	 */
	public static boolean checkAppStatus = true;
	/**
	 * Read only by widgetStartup; while false, each startup requests the IP location on the UI
	 * thread.
	 */
	private static boolean isGetIpLocation = false;
	/**
	 * True from the moment a certificate login starts downloading a certificate until
	 * loginAfterLoadCert runs.
	 */
	private boolean isLogining = false;
	/**
	 * Certificate info and login JSON held while the certificate is fetched, so loginAfterLoadCert
	 * can replay the same login.
	 */
	private AppCanCertVO mTempCertInfo = null;
	private String mTempLoginInfo = null;

	/**
	 * Each request overwrites this, so clear() can only stop the latest thread, not earlier ones
	 * still running.
	 */
	private static EMMThread sEmmThread = null;

	/**
	 * Only the first listener passed to initApp is kept; later ones are ignored.
	 */
	public static StartReportResultListener mStartResultListener;

	public static EMMAgent getInstance() {
		if (sAgent == null) {
			sAgent = new EMMAgent();
		}
		return sAgent;
	}

	public void setEMMconfig(EMMConfigVO emmConfig) {
		mEmmConfig = emmConfig;
	}

	public static EMMConfigVO getEMMConfig() {
		return mEmmConfig;
	}

	public void setAppStatus(AppStatusVO appStatusVO) {
		mAppStatus = appStatusVO;
	}

	public static AppStatusVO getAppStatus() {
		return mAppStatus;
	}

	/**
	 * Only the first instance is stored; later calls have no effect.
	 */
	public void setEUExEMMInstance(EUExEMM emm) {
		if (mEMM == null) {
			mEMM = emm;
		}
	}

	public EUExEMM getEUExEMMInstance() {
		return mEMM;
	}

	public void disableCheckAppStatus() {
		checkAppStatus = false;
	}

	/**
	 * In-memory login properties keyed by tenant account; lost with the process, and copied to
	 * shared preferences only when offline login is enabled.
	 */
	private static Map<String, String> loginPropertyMap = new HashMap<String, String>(
			1);

	/**
	 * With network and the offline-data flag set, the cached value for the tenant is returned,
	 * which is null if saveLoginProperty never ran for it. With network but without the flag, the
	 * properties are fetched online. Without network, the saved offline copy is used; every path
	 * replies with code 1.
	 */
	public void getLoginProperty(final Context context,
			final EMMWWidgetData wData, EMMHandler handler,
			LoginPropertyOptionVO loginPropertyInfo) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			if (loginPropertyInfo.isGetOfflineData()) {
				handler.send2Callback(
						loginPropertyMap.get(EMMUtils
								.getTenantAccount(context)), 1);
			} else {
				getLoginPropertyOnLine(context, wData, handler);
			}
		} else {
			getLoginPropertyOffLine(context, handler);
		}
	}

	public void getLoginProperty(final Context context,
			final EMMWWidgetData wData, EUExEMM.EMMHandler handler) {

		if (NetworkUtils.isNetworkAvailable(context)) {
			getLoginPropertyOnLine(context, wData, handler);
		} else {
			getLoginPropertyOffLine(context, handler);
		}
	}

	private void getLoginPropertyOffLine(Context context,
			EUExEMM.EMMHandler cbHandler) {
		// The stored result gets isOfflineLogin set to "true" so the caller can tell it came from
		// the local copy; with offline login disabled the reply is null.
		if (mAppStatus.isOfflineLogin) {
			cbHandler.send2Callback(
					StringUtils.putString(
							SharedPrefUtils.getString(context,
									"loginPropertyResult",
									EMMUtils.getTenantAccount(context)),
							"isOfflineLogin", "true"), 1);
		} else {
			cbHandler.send2Callback(null, 1);
		}
	}

	private void getLoginPropertyOnLine(final Context context,
			final EMMWWidgetData wData, EUExEMM.EMMHandler handler) {
		// Request type 1 is a GET whose reply the thread delivers to the handler.
		sEmmThread = EMMThread.getGetDataThread(context, handler, wData,
				1);
		sEmmThread.start();
	}

	/**
	 * Fills the cache read by the offline-data branch and, when offline login is enabled, the
	 * preference read by getLoginPropertyOffLine.
	 */
	public void saveLoginProperty(Context mContext, String loginProperty) {
		loginPropertyMap.put(EMMUtils.getTenantAccount(mContext), loginProperty);
		if (mAppStatus.isOfflineLogin) {
			SharedPrefUtils.putString(mContext,
					"loginPropertyResult",
					EMMUtils.getTenantAccount(mContext), loginProperty);
		}
	}

	/**
	 * Registration JSON becomes form pairs posted as request type 2.
	 */
	public void regist(final Context context, final EMMWWidgetData wData,
			final EMMHandler handler, String registInfo) {
		List<NameValuePair> nameValuePairs = EMMDataParser
				.parseJson2NameValuePairs(registInfo);
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler,
				wData, 2, nameValuePairs);
		sEmmThread.start();
	}

	/**
	 * Request type 12 fetches the user certificate described by mCertInfo; certificate login uses
	 * it when no local certificate exists.
	 */
	public void queryUserCertFile(Context context, EMMWWidgetData wData,
			EMMHandler handler, AppCanCertVO mCertInfo) {
		sEmmThread = EMMThread.getGetCertDataThread(context, handler, wData,
				12, mCertInfo);
		sEmmThread.start();
	}

	/**
	 * Requires setAppStatus and setEUExEMMInstance beforehand, since it reads mAppStatus and
	 * mEMM.cbHandler.
	 */
	public void initApp(final Context context, final EMMWWidgetData wData,
			StartReportResultListener resultListener) {
		if (mStartResultListener == null) {
			mStartResultListener = resultListener;
		}
		s_rootWgt = wData;
		s_rootWgt.m_appkey = wData.m_appkey;
		LogUtils.logDebugO(true, wData.m_appId + " " + wData.m_appkey);
		// The app id is saved under the "app" preference before any status check, so it is stored
		// even when reporting is off.
		SharedPrefUtils.putString(context, "app",
				"appid", s_rootWgt.m_appId);
		if (!mAppStatus.startReport) {
			LogUtils.i("EMM", "EMM off");
			return;
		} else {
			// Continues when signature checking is globally disabled, disabled by status, or the
			// signature passes; otherwise it returns with no callback at all.
			if (!checkAppStatus || !mAppStatus.isCheckAppSign
					|| SafetyVerify.checkAppSign(context)) {
				// With certificates on, the password comes from the app id and the path depends on
				// whether a patch update is active; otherwise certificate use is switched off with
				// null values.
				if (mAppStatus.isCertificate) {
					String certificatepath = SafetyVerify.getCertificatepath(
							context, mAppStatus.isPatchUpdate);
					EMMHttpURLConnection.setCertificate(
							mAppStatus.isCertificate, EUExUtil
									.getCertificatePsw(context, s_rootWgt.m_appId),
									certificatepath, context);
				} else {
					EMMHttpURLConnection.setCertificate(
							mAppStatus.isCertificate, null, null, null);
				}
			} else {
				return;
			}
		}
		EMMUtils.saveMainAppId(context, s_rootWgt.m_appId);

		if (!mAppStatus.startReport) {
			LogUtils.i("EMM", "EMM off");
			return;
		}
		// Startup reporting uses the plugin's own callback handler and auto-report mode.
		widgetStartup(context, wData, mEMM.cbHandler, true);
	}

	public void widgetStartup(final Context context,
			final EMMWWidgetData wData, final EMMHandler handler,
			boolean isAutoReport, EMMAppVO appInfo) {
		widgetStartup(context, wData, handler, isAutoReport);
	}

	public void widgetStartup(final Context context,
			final EMMWWidgetData wData, final EMMHandler handler,
			boolean isAutoReport) {
		// The context is cast to Activity to post work on the UI thread, so a non-Activity context
		// throws ClassCastException here.
		if (!isGetIpLocation) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IPLocation.getIPLocation(context, wData.m_appId);
				}
			});
		}
		// Request type 0 sends the startup report; the gray-release check below starts right away
		// without waiting for it.
		sEmmThread = EMMThread.widgetStartupThread(context, handler, wData,
				0, isAutoReport);
		sEmmThread.start();
		GrayRelease.checkGrayReleaseNewVersion(context, s_rootWgt);
	}

	/**
	 * Online login starts with a new certificate object in its default state; offline login checks
	 * the credentials against the stored hash.
	 */
	public void login(final Context context, final EMMWWidgetData wData,
			final EMMHandler handler, String loginInfo) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			AppCanCertVO certInfo = new AppCanCertVO();
			login(context, wData, handler, certInfo, loginInfo);
		} else {
			offLineLogin(context, handler, loginInfo);
		}
	}

	/**
	 * For CA authentication a loginName is required and selects the stored certificate path. With
	 * no path, the login is parked and the certificate is requested, and loginAfterLoadCert
	 * finishes it later. A missing name produces a "fail" JSON sent with code 3 instead of a
	 * request.
	 */
	public void login(final Context context, final EMMWWidgetData wData,
			final EMMHandler handler, String loginInfo,
			final AppCanCertVO certInfo) {
		// Sets isFirstLogin to false in the login JSON before any other step; both the parked
		// login and the direct one use this version.
		final String addIsFirstLogin = StringUtils.putString(loginInfo,
				"isFirstLogin", String.valueOf(false));
		JSONObject json = new JSONObject();
		boolean flg = true;
		String loginName = StringUtils.getString(addIsFirstLogin, "loginName");
		try {
			if (certInfo.getIsCaAuth()) {
				if (TextUtils.isEmpty(loginName)) {
					throw new Exception("Wrong Cert Params");
				}
				certInfo.setUserName(loginName);
				String path = EMMUtils.getCertPathByLoginName(context,
						loginName);
				// No certificate on the device for this user, so the state is saved and the
				// download started; the method returns without posting the login.
				if (TextUtils.isEmpty(path)) {
					isLogining = true;
					mTempCertInfo = certInfo;
					mTempLoginInfo = addIsFirstLogin;
					queryUserCertFile(context, wData, handler, certInfo);
					return;
				} else {
					certInfo.setCertPath(path);
					EMMHttpURLConnection.setAppCanCertificate(certInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("login", e);
			flg = false;
			try {
				json.put("status", "fail");
				json.put("info",
						EUExUtil.getString("plugin_uexemm_parm_error"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		LogUtils.logDebug(true, "Login " + loginName);
		// flg is false only when the certificate block threw, in which case the prepared error
		// JSON is returned instead of logging in.
		if(flg){
			login(context, wData, handler, certInfo, addIsFirstLogin);
		}else{
			handler.send2Callback(json.toString(), 3);
		}
	}

	/**
	 * Must follow a login that parked its state; if none did, mTempCertInfo is null and this
	 * throws.
	 */
	public void loginAfterLoadCert(final Context context,
			final EMMWWidgetData wData, final EMMHandler handler,
			String certPath) {
		isLogining = false;
		mTempCertInfo.setCertPath(certPath);
		EMMHttpURLConnection.setAppCanCertificate(mTempCertInfo);
		login(context, wData, handler, mTempCertInfo, mTempLoginInfo);
	}

	public boolean isLogining() {
		return isLogining;
	}

	/**
	 * Credentials are matched against the PBKDF2 value saved under the domain name. On a match the
	 * saved result is decrypted and returned with isOfflineLogin set to "true". Otherwise a "fail"
	 * JSON is returned; the reply code is 3 in every case.
	 */
	private void offLineLogin(Context context, EMMHandler cbHandler,
			String loginInfo) {
		LogUtils.logDebug(true, "into offLineLogin");
		if (mAppStatus.isOfflineLogin) {
			// isFirstLogin is removed so the string checked against the stored hash excludes it.
			String loginInfoStr = StringUtils.remove(loginInfo,
					"isFirstLogin");
			String domainName = StringUtils.getString(loginInfoStr,
					"domainName");
			String offLineLoginInfo = SharedPrefUtils.getString(context,
					"loginInfo", domainName);
			String loginResult;
			if (PBKDF2Encryption.matches(loginInfoStr,
					offLineLoginInfo)) {
				String loginResultRC4 = SharedPrefUtils.getString(context,
						"loginResult", domainName);
				// The saved result is hex text, converted to bytes, then RC4-decrypted over its
				// full length.
				byte[] loginResultBytes = HexConverter
						.hexStringToBinary(loginResultRC4);
				loginResult = StringUtils.putString(new String(
						RC4Encryption.os_decrypt(loginResultBytes,
								loginResultBytes.length,
								"RC4_KEY_PLACEHOLDER")),
						"isOfflineLogin", "true");
			} else {
				JSONObject json = new JSONObject();
				try {
					json.put("status", "fail");
					json.put("info", EUExUtil
							.getString("plugin_uexemm_offline_login_error"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loginResult = json.toString();
			}
			cbHandler.send2Callback(loginResult, 3);
		} else {
			// Offline login disabled: a null reply tells the caller no local login is possible.
			cbHandler.send2Callback(null, 3);
		}
	}

	/**
	 * Request type 3 posts the login pairs together with the certificate info the thread needs for
	 * the request.
	 */
	private void login(final Context context, final EMMWWidgetData wData,
			final EMMHandler handler, AppCanCertVO mCertInfo, String loginInfo) {
		List<NameValuePair> nameValuePairs = EMMDataParser
				.parseJson2NameValuePairs(loginInfo);
		sEmmThread = EMMThread.getPostNameValuePairsWithCertThread(context,
				handler, wData, 3, nameValuePairs, mCertInfo);
		sEmmThread.start();
	}

	/**
	 * Password change posts caller-built pairs as request type 11.
	 */
	public void changePassword(Context context, EMMWWidgetData wData,
			EMMHandler handler, List<NameValuePair> nameValuePairs) {
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler,
				wData, 11, nameValuePairs);
		sEmmThread.start();
	}

	/**
	 * SSO login is request type 4.
	 */
	public void ssoLogin(final Context context, final EMMWWidgetData wData,
			final EMMHandler handler, List<NameValuePair> nameValuePairs) {
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler,
				wData, 4, nameValuePairs);
		sEmmThread.start();
	}

	/**
	 * Binding a user is request type 5 and releasing it, below, is type 13.
	 */
	public void bindUserRelation(final Context context,
			final EMMWWidgetData wData, final EMMHandler handler,
			List<NameValuePair> nameValuePairs) {
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler,
				wData, 5, nameValuePairs);
		sEmmThread.start();
	}

	public void releaseUserRelation(final Context context,
			final EMMWWidgetData wData, final EMMHandler handler,
			List<NameValuePair> nameValuePairs) {
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler,
				wData, 13, nameValuePairs);
		sEmmThread.start();
	}

	/**
	 * Code validation is request type 6; bind-code validation below is type 8 and extra bind info
	 * is type 7.
	 */
	public void validateCode(final Context context,
			final EMMWWidgetData wData, final EMMHandler handler,
			String validateInfo) {
		List<NameValuePair> nameValuePairs = EMMDataParser
				.parseJson2NameValuePairs(validateInfo);
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler,
				wData, 6, nameValuePairs);
		sEmmThread.start();
	}

	public void validateBindCode(final Context context,
			final EMMWWidgetData wData, final EMMHandler handler,
			String bindValidateInfo) {
		List<NameValuePair> nameValuePairs = EMMDataParser
				.parseJson2NameValuePairs(bindValidateInfo);
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler,
				wData, 8, nameValuePairs);
		sEmmThread.start();
	}

	public void boundOtherInfo(final Context context,
			final EMMWWidgetData wData, final EMMHandler handler,
			String otherInfo) {
		List<NameValuePair> nameValuePairs = EMMDataParser
				.parseJson2NameValuePairs(otherInfo);
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler,
				wData, 7, nameValuePairs);
		sEmmThread.start();
	}

	/**
	 * Logout is request type 9; when the caller passes no pairs, the stored access token for the
	 * widget's app id is sent.
	 */
	public void logout(final Context context, final EMMWWidgetData wData,
			EMMHandler handler, List<NameValuePair> nameValuePairs) {
		if (nameValuePairs == null) {
			nameValuePairs = new ArrayList<NameValuePair>();
			EMMDataParser.addToNameValuePair(nameValuePairs, "accessToken",
					EMMTokenUtils.getAccessTokenByAppId(context,
							wData.m_appId));
		}
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler,
				wData, 9, nameValuePairs);
		sEmmThread.start();
	}

	public void getVerificationImage(final Context context,
			final EMMWWidgetData wData, final EMMHandler handler) {
		// The verification image request carries no parameters and uses type 10.
		List<NameValuePair> nameValuePairs = null;
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler,
				wData, 10, nameValuePairs);
		sEmmThread.start();
	}

	/**
	 * The three event methods pass their arguments straight to AnalyticsAgent.
	 */
	public void setEvent(String appId, String inEventID, String inAttri) {
		AnalyticsAgent.setEvent(appId, inEventID, inAttri);
	}

	public void beginEvent(String appId, String inEventID, String inKey,
			String inAttri) {
		AnalyticsAgent.beginEvent(appId, inEventID, inKey, inAttri);
	}

	public void endEvent(String appId, String inEventID, String inKey) {
		AnalyticsAgent.endEvent(appId, inEventID, inKey);
	}

	/** get online paramerers */
	public String getOnlineParams(Context context, String mSPName) {
		// Reads "appParam" from the preference file named mSPName, returning "" when it is absent.
		return SharedPrefUtils.getString(context, mSPName,
				"appParam", "");
	}

	/** get accessToken */
	public String getAccessToken(Context context, String appId) {
		return EMMTokenUtils.getAccessTokenByAppId(context, appId);
	}

	public void removeAccessToken(Context context, String appId) {
		EMMTokenUtils.removeAccessTokenByAppId(context, appId);
	}

	/** get disablePlugins */
	public void getDisablePlugins(Context context, EUExEMM.EMMHandler handler,
			String mSPName) {
		// Plugin and window lists are read from the same preference file and returned with codes
		// 12 and 13; both default to "".
		handler.send2Callback(SharedPrefUtils.getString(context, mSPName,
				"disablePlugins", ""), 12);
	}

	/** get disableWindows */
	public void getDisableWindows(Context context, EUExEMM.EMMHandler handler,
			String mSPName) {
		handler.send2Callback(SharedPrefUtils.getString(context, mSPName,
				"disableWindows", ""), 13);
	}

	/**
	 * Builds a JSON object with appId, channelCode, version and appKey; if building fails, "" is
	 * returned.
	 */
	public String getWidgetInfo(Context context, EMMWWidgetData mCurWData) {
		String widgetInfo = "";
		try {
			widgetInfo = new JSONStringer().object().key("appId")
					.value(mCurWData.m_appId).key("channelCode")
					.value(mCurWData.m_channelCode).key("version")
					.value(mCurWData.m_ver).key("appKey")
					.value(mCurWData.m_appkey)
					.endObject().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return widgetInfo;
	}
	
	public String getWidgetReportResult(Context context,
			EMMWWidgetData mCurWData) {
		return EMMUtils.getWidgetReportResult(context, mCurWData);
	}

	public String getSoftToken(Context context, EMMWWidgetData mCurWData) {
		return EMMTokenUtils.getSoftToken(context, mCurWData);
	}

	/**
	 * Runs on a background thread and replies with code 15. An unresolvable path gives "", a
	 * failed encryption gives "", and success gives the absolute path of the file.
	 */
	public void fileEncrypt(final Context context,
			final EMMWWidgetData mCurWData, final EMMHandler handler,
			final String path) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... parm) {
				String newPath = EMMDataParser.parsePath(context, mCurWData,
						path);
				if (TextUtils.isEmpty(newPath)) {
					LogUtils.logDebugO(true, "fileEncrypt: path--> " + newPath
							+ " <--format error");
					handler.send2Callback("", 15);
				} else {
					File file = new File(newPath);
					boolean isSuccess = FileEncryption.encryptFile(file);
					handler.send2Callback(isSuccess ? file.getAbsolutePath()
							: "", 15);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				/** do nothing */
			};
		}.execute();
	}

	/**
	 * Replies with code 16. Equal resolved paths decrypt the file in place; different ones write
	 * the result to the destination file. Success returns the destination's absolute path, and any
	 * empty or unresolvable path, or a failure, returns "".
	 */
	public void fileDecrypt(final Context context,
			final EMMWWidgetData mCurWData, final EMMHandler handler,
			final String srcPath, final String dstPath) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... parm) {
				if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
					LogUtils.logDebugO(true, "fileDecrypt: srcPath--> "
							+ srcPath + " <--  dstPath--> " + dstPath
							+ " <--path params error");
					handler.send2Callback("", 16);
				} else {
					String srcPathParse = EMMDataParser.parsePath(context,
							mCurWData, srcPath);
					String dstPathParse = EMMDataParser.parsePath(context,
							mCurWData, dstPath);
					if (TextUtils.isEmpty(srcPathParse)
							|| TextUtils.isEmpty(dstPathParse)) {
						LogUtils.logDebugO(true, "fileDecrypt: srcPath--> "
								+ srcPathParse + " <--  dstPath--> "
								+ dstPathParse + " <--format error");
						handler.send2Callback("", 16);
					} else {
						File srcFile = new File(srcPathParse);
						File dstFile = new File(dstPathParse);
						boolean isSuccess;
						if (srcPathParse.equals(dstPathParse)) {
							isSuccess = FileEncryption.decryptFile(srcFile);
						} else {
							isSuccess = FileEncryption.decryptFileInCoverly(
									srcFile, dstFile);
						}
						handler.send2Callback(
								isSuccess ? dstFile.getAbsolutePath() : "",
								16);
					}
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				/** do nothing */
			};
		}.execute();
	}

	public String getTenantAccount(Context mContext) {
		return EMMUtils.getTenantAccount(mContext);
	}

	public void outputLogFile(Context context) {
		LogUtils.outputLogcatInfo(context);
	}

	/**
	 * The thread is finished before it is interrupted, and the field is nulled so a second call
	 * does nothing; errors are only printed.
	 */
	public void clear() {
		if (sEmmThread != null) {
			try {
				sEmmThread.finish();
				sEmmThread.interrupt();
				sEmmThread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Requires setEUExEMMInstance first; the false flag goes to the plugin unchanged.
	 */
	public void finishWidget(String inResultInfo, String appId){
		mEMM.finishWidget(inResultInfo, appId, false);
	}

}

/*
 * Adapts the page's JavaScript calls to the EMMAgent singleton: each public method taking String[]
 * reads its arguments by position through getParam and forwards them, most with the context, the
 * widget data and cbHandler. The first instance made while the agent holds none loads the boolean
 * settings into the agent, registers itself, and starts the app with a listener that stores
 * disabled plug-ins and windows in shared preferences. Answers come back as messages to cbHandler
 * on the main looper. Most become a call of the page function at index what in CALLBACKS; a few
 * ids continue a certificate login, save offline-login data, finish the widget or end the process.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.StartReportResultListener;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.PBKDF2Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;

/**
 * The plug-in that the engine makes for each page. EMM starts with the first one made, the root
 * widget's page; each public method taking String[] is a JS method of the page.
 */
public class EUExEMM extends EUExBase {
	/** The page's callback functions, by callback id. */
	private static final String[] CALLBACKS = { null, "cbGetLoginProperty", "cbRegist", "cbLogin",
			"cbSsoLogin", "cbBindUserRelation", "cbValidateCode", "cbBoundOtherInfo",
			"cbValidateBindCode", "cbLogout", null, null, "cbGetDisablePlugins", "cbGetDisableWindows",
			"cbGetVerificationImage", "cbFileEncrypt", "cbFileDecrypt", null, null, "cbChangePassword",
			"cbWidgetPatchUpdate", "cbQueryUserCert", "onAutoStartReport", "cbWidgetStartReport", null,
			"cbReleaseUserRelation" };

	public EMMHandler cbHandler = new EMMHandler();
	private EMMWWidgetData mWData;
	/**
	 * Shared-preferences name for the disabled lists and online params: "saveData" for the root
	 * widget (type 0), and "saveData" plus the app id for any other type. For example, app
	 * 11296876 as a sub widget uses "saveData11296876", keeping its lists apart from the root's.
	 */
	private String mSPName;
	/**
	 * The JSON argument of this page's last login call, kept until its answer arrives so case 3 of
	 * the handler can store it for offline login; null until login is called.
	 */
	private String mLoginInfo;

	public EUExEMM(Context context, EMMWWidgetData wData) {
		super(context);
		mWData = wData;
		mSPName = wData.m_wgtType == 0 ? "saveData" : "saveData" + wData.m_appId;
		EMMAgent agent = EMMAgent.getInstance();
		// Only the first page made while the agent holds no instance sets it up; later pages skip
		// this block and share that setup. The settings are stored and the page registered before
		// initApp starts the app.
		if (agent.getEUExEMMInstance() == null) {
			agent.setAppStatus(readConfig(new AppStatusVO()));
			agent.setEMMconfig(readConfig(new EMMConfigVO()));
			agent.setEUExEMMInstance(this);
			agent.initApp(context, wData, new StartReportResultListener() {
				@Override
				public void disablePlugins(Context context, int wgtType, String plugins, String spName) {
					SharedPrefUtils.putString(context, spName, "disablePlugins", plugins);
				}

				@Override
				public void disableWindows(Context context, int wgtType, String windows, String spName) {
					SharedPrefUtils.putString(context, spName, "disableWindows", windows);
				}
			});
		}
	}

	/** Sets each boolean field of vo from the settings' bool of the same name. */
	private <T> T readConfig(T vo) {
		// getFields returns the public fields, inherited ones included, and each is looked up as a
		// bool resource of the same name, so each public field of vo must be a boolean with a
		// matching bool. getIdentifier gives 0 for a missing name, and getBoolean(0) then throws
		// Resources.NotFoundException out of the constructor.
		for (Field field : vo.getClass().getFields()) {
			int id = mContext.getResources().getIdentifier(field.getName(), "bool",
					mContext.getPackageName());
			try {
				field.setBoolean(vo, mContext.getResources().getBoolean(id));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return vo;
	}

	private static String getParam(String[] params, int index) {
		// A null array or an index past its end gives null, so a missing argument takes the same
		// branch as a null one: getLoginProperty(new String[0]) reaches the overload without
		// options.
		return params != null && params.length > index ? params[index] : null;
	}

	public void widgetStartReport(String[] params) {
		EMMAgent.getInstance().widgetStartup(mContext, mWData, cbHandler, false);
	}

	public void getLoginProperty(String[] params) {
		String option = getParam(params, 0);
		// With an option JSON, Boolean.parseBoolean turns its isGetOfflineData into the flag, so
		// anything but "true" in any letter case, or no value at all, means false.
		if (option == null) {
			EMMAgent.getInstance().getLoginProperty(mContext, mWData, cbHandler);
		} else {
			LoginPropertyOptionVO optionVO = new LoginPropertyOptionVO();
			optionVO.setGetOfflineData(Boolean.parseBoolean(StringUtils.getString(option, "isGetOfflineData")));
			EMMAgent.getInstance().getLoginProperty(mContext, mWData, cbHandler, optionVO);
		}
	}

	public void regist(String[] params) {
		EMMAgent.getInstance().regist(mContext, mWData, cbHandler, getParam(params, 0));
	}

	public void login(String[] params) {
		// The login JSON is kept before the request so that the handler's case 3 finds it; a
		// second argument switches to a login that presents a CA certificate built from that
		// argument.
		mLoginInfo = getParam(params, 0);
		String certInfo = getParam(params, 1);
		if (certInfo == null) {
			EMMAgent.getInstance().login(mContext, mWData, cbHandler, mLoginInfo);
		} else {
			EMMAgent.getInstance().login(mContext, mWData, cbHandler, mLoginInfo, new AppCanCertVO(certInfo));
		}
	}

	public void changePassword(String[] params) {
		EMMAgent.getInstance().changePassword(mContext, mWData, cbHandler,
				EMMDataParser.parseJson2NameValuePairs(getParam(params, 0)));
	}

	public void ssoLogin(String[] params) {
		EMMAgent.getInstance().ssoLogin(mContext, mWData, cbHandler,
				EMMDataParser.parseJson2NameValuePairs(getParam(params, 0)));
	}

	public void bindUserRelation(String[] params) {
		EMMAgent.getInstance().bindUserRelation(mContext, mWData, cbHandler,
				EMMDataParser.parseJson2NameValuePairs(getParam(params, 0)));
	}

	public void releaseUserRelation(String[] params) {
		EMMAgent.getInstance().releaseUserRelation(mContext, mWData, cbHandler,
				EMMDataParser.parseJson2NameValuePairs(getParam(params, 0)));
	}

	public void logout(String[] params) {
		String logoutInfo = getParam(params, 0);
		EMMAgent.getInstance().logout(mContext, mWData, cbHandler,
				logoutInfo == null ? null : EMMDataParser.parseJson2NameValuePairs(logoutInfo));
	}

	public void validateCode(String[] params) {
		EMMAgent.getInstance().validateCode(mContext, mWData, cbHandler, getParam(params, 0));
	}

	public void validateBindCode(String[] params) {
		EMMAgent.getInstance().validateBindCode(mContext, mWData, cbHandler, getParam(params, 0));
	}

	public void boundOtherInfo(String[] params) {
		EMMAgent.getInstance().boundOtherInfo(mContext, mWData, cbHandler, getParam(params, 0));
	}

	public void getVerificationImage(String[] params) {
		EMMAgent.getInstance().getVerificationImage(mContext, mWData, cbHandler);
	}

	/** params: eventId, attri */
	public void setEvent(String[] params) {
		// AnalyticsAgent keeps events per app id until an analytics thread posts them; endEvent
		// completes the beginEvent with the same eventId and key for this app.
		EMMAgent.getInstance().setEvent(mWData.m_appId, getParam(params, 0), getParam(params, 1));
	}

	/** params: eventId, key, attri */
	public void beginEvent(String[] params) {
		EMMAgent.getInstance().beginEvent(mWData.m_appId, getParam(params, 0), getParam(params, 1),
				getParam(params, 2));
	}

	/** params: eventId, key */
	public void endEvent(String[] params) {
		EMMAgent.getInstance().endEvent(mWData.m_appId, getParam(params, 0), getParam(params, 1));
	}

	public String getOnlineParams(String[] params) {
		return EMMAgent.getInstance().getOnlineParams(mContext, mSPName);
	}

	public String getAccessToken(String[] params) {
		return EMMAgent.getInstance().getAccessToken(mContext, mWData.m_appId);
	}

	public void removeAccessToken(String[] params) {
		EMMAgent.getInstance().removeAccessToken(mContext, mWData.m_appId);
	}

	public void getDisablePlugins(String[] params) {
		EMMAgent.getInstance().getDisablePlugins(mContext, cbHandler, mSPName);
	}

	public void getDisableWindows(String[] params) {
		EMMAgent.getInstance().getDisableWindows(mContext, cbHandler, mSPName);
	}

	public String getWidgetInfo(String[] params) {
		return EMMAgent.getInstance().getWidgetInfo(mContext, mWData);
	}

	public String getWidgetReportResult(String[] params) {
		return EMMAgent.getInstance().getWidgetReportResult(mContext, mWData);
	}

	public String getSoftToken(String[] params) {
		return EMMAgent.getInstance().getSoftToken(mContext, mWData);
	}

	public void fileEncrypt(String[] params) {
		EMMAgent.getInstance().fileEncrypt(mContext, mWData, cbHandler, getParam(params, 0));
	}

	/** params: srcPath, dstPath */
	public void fileDecrypt(String[] params) {
		EMMAgent.getInstance().fileDecrypt(mContext, mWData, cbHandler, getParam(params, 0),
				getParam(params, 1));
	}

	public String getTenantAccount(String[] params) {
		return EMMAgent.getInstance().getTenantAccount(mContext);
	}

	public void outputLogFile(String[] params) {
		EMMAgent.getInstance().outputLogFile(mContext);
	}

	public void disableCheckAppStatus(String[] params) {
		EMMAgent.getInstance().disableCheckAppStatus();
	}

	/** Calls the page's function for the callback id, with json as a JS string. */
	public void onJsCallback(int what, String json) {
		// what must be an index of CALLBACKS, from 0 to 25; for example, 3 names uexEMM.cbLogin
		// and 21 names uexEMM.cbQueryUserCert.
		String function = "uexEMM." + CALLBACKS[what];
		// The if makes the script do nothing when the page has not defined the function.
		// JSONObject.quote writes json as a quoted, escaped JS string, so quotes or line breaks in
		// the result stay inside the argument.
		onCallback("javascript:if(" + function + "){" + function + "(" + JSONObject.quote(json) + ");}");
	}

	@Override
	public void clean() {
		EMMAgent.getInstance().clear();
	}

	/** Hands the results of the EMM jobs to the page on the main looper. */
	public class EMMHandler extends Handler {

		public EMMHandler() {
			super(Looper.getMainLooper());
		}

		public void send2Callback(String result, int what) {
			sendMessage(obtainMessage(what, result));
		}

		public void sendMessageDelayed(String appId, int what, long delayMillis) {
			// This message carries the app id in obj, which handleMessage reads as its result;
			// sent with id 29, that app id is what finishWidget receives.
			sendMessageDelayed(obtainMessage(what, appId), delayMillis);
		}

		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			switch (msg.what) {
			// Id 3 is the login answer. It is saved for offline use only when four things hold:
			// the app status allows offline login, this page made a login, the status is "ok", and
			// isOfflineLogin is not "true". As a result, an answer from an offline login does not
			// overwrite the stored data, and the page is called back in either case.
			case 3:
				if (EMMAgent.getAppStatus().isOfflineLogin && mLoginInfo != null
						&& "ok".equals(StringUtils.getString(result, "status"))
						&& !"true".equals(StringUtils.getString(result, "isOfflineLogin"))) {
					saveOfflineLogin(result);
				}
				onJsCallback(msg.what, result);
				break;
			// Id 21 is the certificate query. While a login is in progress, a successful query
			// continues that login with the certPath from the answer, and the page gets no
			// cbQueryUserCert; otherwise the answer goes to the page.
			case 21:
				if (EMMAgent.getInstance().isLogining() && "ok".equals(StringUtils.getString(result, "status"))) {
					String certPath = EMMDataParser.parseValueFromV3Result(result, "certPath");
					EMMAgent.getInstance().loginAfterLoadCert(mContext, mWData, this, certPath);
				} else {
					onJsCallback(msg.what, result);
				}
				break;
			case 28:
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			case 29:
				finishWidget("", result, false);
				break;
			default:
				onJsCallback(msg.what, result);
				break;
			}
		}

		/** What EMMAgent's offline login reads. */
		private void saveOfflineLogin(String result) {
			// Both values go under the login's domainName, for example "example" for the login in
			// the example, in the "loginInfo" and "loginResult" preference files. The login JSON,
			// without isFirstLogin, is kept only as a salted PBKDF2 hash. The answer's bytes in
			// the platform charset go through RC4, which is its own inverse, and are stored as
			// hex.
			String loginInfo = StringUtils.remove(mLoginInfo, "isFirstLogin");
			String domainName = StringUtils.getString(loginInfo, "domainName");
			byte[] resultBytes = result.getBytes();
			SharedPrefUtils.putString(mContext, "loginInfo", domainName, PBKDF2Encryption.getSaltedHash(loginInfo));
			SharedPrefUtils.putString(mContext, "loginResult", domainName, HexConverter.binaryToHexString(
					RC4Encryption.os_decrypt(resultBytes, resultBytes.length, "RC4_KEY_PLACEHOLDER")));
		}
	}
}

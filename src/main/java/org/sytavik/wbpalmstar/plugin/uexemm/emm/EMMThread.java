/*
 * Runs one request to the EMM server on a background thread, picked by a thread-type code, and
 * passes the server's reply back through the plugin's EMMHandler. The private constructor is
 * reached only through the static factories, which differ in the form pairs or certificate info
 * they attach. run() gets the soft token once and then switches on the type. Type 0 is the start
 * report: it posts with retries, parses the reply, may erase data, set up push and analytics, and
 * block on this object's monitor while an update is handled. The context and the broadcast
 * receiver are static, so every instance shares them.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.QueryUserCertDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.widgetpatchupgrade.WidgetPatchUpdate;

public class EMMThread extends Thread implements EMMConsts{
	/**
	 * Static and overwritten by each constructor, so instance methods and stopSelf all use the
	 * context of the most recently built thread.
	 */
	private static Context mContext;
	/**
	 * Holds the receiver registered by widgetStartupThread. It is set to null once unregistered,
	 * so a later unregister attempt is skipped.
	 */
	private static BroadcastReceiver mReceiver;
	/**
	 * Selects the auto or manual upgrade-display flag in mainWidgetCheckUpdate, and callback code
	 * 22 or 23 in mainWidgetStartReportComplete.
	 */
	private boolean isAutoReport;
	/**
	 * Read under this object's monitor just before the update wait. If it is false at that point,
	 * the wait is skipped.
	 */
	private boolean isWaitingForUpdate = false;
	/**
	 * Selects the branch in run(): 0 is the start report and 1 to 13 are the other requests. Any
	 * other value only logs.
	 */
	private int mThreadType;
	private EUExEMM.EMMHandler mHandler;
	private String mAppId;
	private EMMWWidgetData mCurWData;
	/**
	 * Form fields for POST requests. They stay null unless a post factory set them.
	 */
	private List<NameValuePair> mNameValuePairs;
	/**
	 * Null unless a certificate factory set it. Cases 3 and 12 check for null before they read it.
	 */
	private AppCanCertVO mCertInfo;
	/**
	 * Static, so only the first construction in the process calls initUrl. Later constructions
	 * reuse the prefixes.
	 */
	private static boolean urlHasInit = false;

    /**
     * wData must not be null, because its app id is read right away.
     */
    private EMMThread(Context inActivity, EUExEMM.EMMHandler handler, EMMWWidgetData wData, int threadType){
		if(!urlHasInit){
			EMMHttpURLConnection.initUrl();//初始化接口url前缀
			urlHasInit = true;
		}
		mThreadType = threadType;
		mContext = inActivity;
        mHandler = handler;
        mAppId = wData.m_appId;
        mCurWData = wData;
	}
	
	/**
	 * Attaches neither form pairs nor certificate info, so both stay null.
	 */
	public static EMMThread getGetDataThread(Context inActivity, EUExEMM.EMMHandler handler,
			EMMWWidgetData wData, int threadType){
		LogUtils.logDebug(true, "getGetDataThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
		return thread;
	}
	
	/**
	 * Attaches form pairs for the branches of run() that post them. Certificate info stays null.
	 */
	public static EMMThread getPostNameValuePairsThread(Context inActivity, EUExEMM.EMMHandler handler,
			EMMWWidgetData wData, int threadType, List<NameValuePair> nameValuePairs){
		LogUtils.logDebug(true, "getPostNameValuePairsThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
		thread.mNameValuePairs = nameValuePairs;
		return thread;
	}
	
	/**
	 * Attaches both form pairs and certificate info. Case 3 reads the certificate info to choose
	 * CA login.
	 */
	public static EMMThread getPostNameValuePairsWithCertThread(Context inActivity, EUExEMM.EMMHandler handler,
			EMMWWidgetData wData, int threadType, List<NameValuePair> nameValuePairs, AppCanCertVO mCertInfo){
		LogUtils.logDebug(true, "getPostNameValuePairsWithCertThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
		thread.mNameValuePairs = nameValuePairs;
		thread.mCertInfo = mCertInfo;
		return thread;
	}
	
	/**
	 * Attaches only certificate info, which case 12 needs before it shows the certificate query
	 * dialog.
	 */
	public static EMMThread getGetCertDataThread(Context inActivity, EUExEMM.EMMHandler handler,
			EMMWWidgetData wData, int threadType, AppCanCertVO mCertInfo){
		LogUtils.logDebug(true, "getGetCertDataThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
		thread.mCertInfo = mCertInfo;
		return thread;
	}
	
	/**
	 * For a sub widget (m_wgtType not 0), also registers a receiver for the update-ack broadcast
	 * that the app-store side sends back. For the main widget it registers nothing.
	 */
	public static EMMThread widgetStartupThread(final Context inActivity, EUExEMM.EMMHandler handler,
			final EMMWWidgetData wData, int threadType, boolean isAutoReport){
		LogUtils.logDebug(true, "widgetStartupThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
		thread.isAutoReport = isAutoReport;
		thread.mCurWData = wData;
		if(wData.m_wgtType != 0){
			mReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only intents aimed at this app's own package are handled. Others leave the
					// receiver registered.
					if(intent != null && context.getPackageName().equals(intent.getPackage())){
						try {
							String appId = intent.getStringExtra("appId");
							String type = intent.getStringExtra("type");
							LogUtils.logDebug(true, "SubWidgetAnalyticsThread OnReceive: " + appId + " type" + type);
							// An intent whose appId does not match still falls through to the
							// unregister below.
							if(intent != null && wData.m_appId.equals(appId)){
								// Cancelling takes no action of its own. The receiver is still
								// removed below.
								if("updateCancelled".equals(type)){

								}else if("doUpdateWithConfirm".equals(type)){
									// stopSelf unregisters through the static context and sets
									// mReceiver to null, so the block below then does nothing.
									stopSelf();
								}
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
						// Runs for every intent addressed to this package, whatever its appId or
						// type. The receiver therefore handles at most one such intent.
						if(null != mReceiver){
							inActivity.unregisterReceiver(mReceiver);
							mReceiver = null;
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
			inActivity.registerReceiver(mReceiver, filter);
		}
		return thread;
	}

	/**
	 * Does nothing when no receiver is registered. It unregisters with the static context, which
	 * belongs to the last thread constructed.
	 */
	public static void stopSelf() {
			if (null != mReceiver) {
				mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * Lets outside code clear the flag. Cleared before the check under synchronized(this), it
	 * makes the update wait be skipped.
	 */
	public void setIsWaitingForUpdate(boolean value) {
		isWaitingForUpdate = value;
	}
	
	/**
	 * Outcomes: a failed report always returns false and shows the exit dialog only when
	 * force-connect is on. A successful report with force-connect on and status "error" shows the
	 * exit dialog and returns false. Any other successful report returns true.
	 */
	private boolean checkEmmStatus(EMMStartReportResVO emmStatus, boolean isReportSuccess){
		boolean isPassed = false;
		if(!isReportSuccess){
			String errorMsg = "请检查您的网络状态";
            if (EMMAgent.getAppStatus().isForceConnected) {
            	EmmDialog.showExitAppDialog(mContext, mCurWData, errorMsg);
			}else {
				LogUtils.logDebugO(true, "Verify Cancelled ===Error Network DataFormat");
			}
		}else{//启动参数返回正确后
            if(EMMAgent.getAppStatus().isForceConnected){
                if("error".equals(emmStatus.status)){
					// The server's info text is shown unless it is empty or the literal "error",
					// in which case the resource message is used.
					if(!TextUtils.isEmpty(emmStatus.info) &&
							!emmStatus.info.equalsIgnoreCase("error")){
						EmmDialog.showExitAppDialog(mContext, mCurWData, emmStatus.info);
					} else {
						EmmDialog.showExitAppDialog(mContext, mCurWData,
								EUExUtil.getString("exit_message_appid"));
					}
				}else{
					isPassed = true;
				}
			}else{
				Log.w("EMM MainWidgetReport", "Verify Cancelled ===Error Network");
                isPassed = true;
            }
		}
		return isPassed;
	}
	
	/**
	 * The parameter mContext shadows the static field of the same name. The update starts only if
	 * newAppUrl is non-empty, forceUpdate and needConfirm are not both "false", and the config
	 * flag allows it. Example: forceUpdate "false" with needConfirm "true" proceeds, while both
	 * "false" skips.
	 */
	private void mainWidgetCheckUpdate(Context mContext, EMMStartReportResVO emmStatus){
		boolean isShowUpgrade;
		if(isAutoReport){
			isShowUpgrade = EMMAgent.getEMMConfig().isShowUpgradeAuto;
		}else{
			isShowUpgrade = EMMAgent.getEMMConfig().isShowUpgradeManual;
		}

		if(!TextUtils.isEmpty(emmStatus.newAppUrl) && (!"false".equals(emmStatus.forceUpdate)
				|| !"false".equals(emmStatus.needConfirm)) && isShowUpgrade){
			// Set before the update is handed off, so a setIsWaitingForUpdate(false) that comes
			// before the wait below is not overwritten.
			isWaitingForUpdate = true;
			GrayRelease.saveGrayReleaseStrategyId(mContext, emmStatus, mCurWData.m_appId);
			if("patch".equals(emmStatus.pkgType)){
				if(EMMAgent.getAppStatus().isPatchUpdate){
					// The patch updater and the new-app dialog both receive this thread object
					// along with the server status.
					WidgetPatchUpdate.updateWidget(mContext, emmStatus, this, mHandler, mCurWData);
				}else{
					LogUtils.logDebugO(true, "emm patch updata, but isPatchUpdate is false!");
					// No update was started, so the flag is cleared to skip the wait below.
					isWaitingForUpdate = false;
				}
			}else{
				EmmDialog.showNewAppDialog(mContext, emmStatus, this, mCurWData);
			}
			// Blocks the report thread on its own monitor, and with it the rest of
			// parseStartReportResult, until this object is notified or interrupted. finish()
			// interrupts it, and the exception is caught, so execution then continues.
			synchronized (this) {
				if(isWaitingForUpdate){
					LogUtils.logDebugO(true, "waitingForWidgetUpdateFiles");
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * With the app-store plugin present, the raw report JSON goes out as a broadcast limited to
	 * this package. Without it, the widget status is checked locally, and only when that check is
	 * enabled.
	 */
	private void subWidgetCheckUpdate(String reportResult, EMMStartReportResVO emmStatus){
		if(EMMUtils.isAppStorePluginExist()){
			// This action differs from the ".ack" action that the receiver in widgetStartupThread
			// listens for.
			Intent intent = new Intent("org.sytavik.emm.widgetupdate.event.action");
			intent.putExtra("updateInfo", reportResult);
			intent.putExtra("updateAppId", mCurWData.m_appId);
			intent.putExtra("isCheckAppStatus",EMMAgent.getAppStatus().widgetStatus);
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
			LogUtils.logDebug(true, "emm startUp result:" + reportResult);
		} else if (EMMAgent.getAppStatus().widgetStatus) {
			checkWidgetStatus(emmStatus);
		}
	}

	/**
	 * Only status "000" acts, by showing the exit dialog. Any other value does nothing.
	 */
	private void checkWidgetStatus(EMMStartReportResVO emmStatus) {
		if ("000".equals(emmStatus.widgetStatus)) {
			if (!TextUtils.isEmpty(emmStatus.closeHints) && !emmStatus.closeHints.equalsIgnoreCase("error")) {
				EmmDialog.showExitAppDialog(mContext, mCurWData, emmStatus.closeHints);
			} else {
				EmmDialog.showExitAppDialog(mContext, mCurWData
						, EUExUtil.getString("exit_message_server"));
			}
		}
	}

	/**
	 * Return codes: 0 means the result was empty on an attempt before the third, so the caller
	 * retries. 1 means finished or failure already handled. 2 means the data was erased, so the
	 * caller sends no completion callback. Example: an empty result on attempt 1 returns 0, and on
	 * attempt 3 it shows the failure message and returns 1.
	 */
	private int parseStartReportResult(Context context, WidgetStartUpVO widgetStartUpInfo, String baseMsg, String url, int retryTime){
		int ret = 1;
		String result = widgetStartUpInfo.getResult();
		int errorCode = widgetStartUpInfo.getErrorCode();
		if(!TextUtils.isEmpty(result)){
			EMMStartReportResVO emmStatus = null;
			try{
				// Only errorCode 0 is parsed. Otherwise emmStatus stays null, the report counts as
				// failed and the else branch below runs.
				if(errorCode == 0){
					//parse start result
					emmStatus = EMMDataParser.parseStartReportJsonResult(result);
				}
				boolean isReportSuccess = null != emmStatus;
				// The raw result is stored whatever the errorCode, before the success check.
				EMMUtils.saveWidgetReportResult(context, mCurWData, result);
				if(isReportSuccess){
					if("true".equals(emmStatus.eraseData)){
						EmmDialog.showEraseDataDialog(context, EUExUtil.getString("plugin_uexemm_erase_data_msg"));
						int what;
						// The main widget's copyAssetsFinish flag is read before the erase and
						// written back after it, so the value survives the erase.
						if(mCurWData.m_wgtType == 0){
							boolean isCopyAssetsFinish = SharedPrefUtils.getBoolean(mContext,
									"widgetOneConfig", "copyAssetsFinish", false);
							FileUtils.eraseMainAppData(context, mCurWData.m_widgetPath);
							SharedPrefUtils.putBoolean(mContext, "widgetOneConfig", "copyAssetsFinish", isCopyAssetsFinish);
							what = 28;
						}else{
							FileUtils.eraseSubAppData(context, mCurWData.m_appId);
							what = 29;
						}
                        SharedPrefUtils.putString(mContext,"app","erased_data_flg","true");
						// Sends message 28 (main) or 29 (sub) after 3000 ms. Returning 2 also ends
						// the retry loop, since only 0 repeats.
						mHandler.sendMessageDelayed(mCurWData.m_appId, what, 3000);
						return 2;
					}else{
                        SharedPrefUtils.putString(mContext,"app","erased_data_flg","false");
                    }
					// Stored before checkEmmStatus, so it is kept even when the status check
					// fails.
					SharedPrefUtils.putBoolean(mContext,"app","enableScreenshot",emmStatus.enableScreenShot);
					EMMUtils.saveWidgetStatus(context,emmStatus, baseMsg, url, mCurWData);					
					if(checkEmmStatus(emmStatus, isReportSuccess)){
						String spName = "saveData";
						// Preferences file name: "saveData" for the main widget, or "saveData"
						// plus the app id for a sub widget, e.g. "saveData" + "abc" gives
						// "saveDataabc".
						if(mCurWData.m_wgtType != 0){
							spName += mCurWData.m_appId;
						}
						//////////////////////////////////////////////
						//////////////Emm Push Service////////////////
						//////////////////////////////////////////////
						if(mCurWData.m_wgtType == 0){
							// With widget push off, the server flag is forced to "0". pushType is
							// 1 only when the server and local flags are both "1". The local value
							// defaults to the server's, so server "1" with no local entry gives 1,
							// and local "0" gives 0.
							if (!EMMAgent.getAppStatus().widgetPush) {
								emmStatus.pushMes = "0";
							}
							SharedPrefUtils.putString(mContext, spName, "pushMes", emmStatus.pushMes);
							String localPushMes = SharedPrefUtils.getString(mContext, spName, "localPushMes", emmStatus.pushMes);
							int pushType = ("1".equals(emmStatus.pushMes) && "1".equals(localPushMes)) ? 1 : 0;
							Intent myIntent = new Intent();
							// Starts the push service by explicit component name, passing the
							// computed type.
							ComponentName cnName = new ComponentName("org.sytavik.wbpalmstar.platform.push","org.sytavik.wbpalmstar.platform.push.PushService");
							myIntent.setComponent(cnName);
							myIntent.putExtra("type",pushType);
							context.startService(myIntent);
						}
						//////////////////////////////////////////////
						//////////////Check Version Update////////////
						//////////////////////////////////////////////
						if(mCurWData.m_wgtType == 0){
							// The update check may block on the wait, so the status check and
							// everything after it wait until update handling ends.
							if (EMMAgent.getAppStatus().appUpdate) {
								mainWidgetCheckUpdate(context, emmStatus);
							}
							if(EMMAgent.checkAppStatus &&
									EMMAgent.getAppStatus().widgetStatus){
								checkWidgetStatus(emmStatus);
							}
						}else{
							subWidgetCheckUpdate(result, emmStatus);
						}
						LogUtils.logDebug(true, "widgetstartreport finish");
						
						// With widget params off, an empty string is stored in place of the
						// server's appParam.
						if(!EMMAgent.getAppStatus().widgetParam){
							emmStatus.appParam = "";
						}
						SharedPrefUtils.putString(mContext, spName, "appParam", emmStatus.appParam);
						// The listener is optional. When it is null, no plugins or windows are
						// disabled.
						if(EMMAgent.mStartResultListener != null){
							EMMAgent.mStartResultListener.disablePlugins(mContext,
									mCurWData.m_wgtType, emmStatus.widgetPlugins, spName);
							EMMAgent.mStartResultListener.disableWindows(mContext,
									mCurWData.m_wgtType, emmStatus.widgetWnds, spName);
						}
						//EMM 远程数据采集
						if (EMMAgent.getAppStatus().widgetAnalytics
								&& !TextUtils.isEmpty(emmStatus.reportMethod)) {
							if (mCurWData.m_wgtType == 0) {
								if (AnalyticsAgent.analyticsThread == null) {
									AnalyticsAgent.analyticsThread = new AnalyticsThread(mContext,
											mCurWData, Integer.valueOf(emmStatus.reportMethod));
									AnalyticsAgent.analyticsThread.start();
								}
							} else {
								if (AnalyticsAgent.subWidgetReportThread != null) {
									AnalyticsAgent.subWidgetReportThread.stopSelf();
									AnalyticsAgent.subWidgetReportThread = null;
								}
								AnalyticsAgent.subWidgetReportThread = new SubWidgetAnalyticsThread(mCurWData, mContext, Integer.valueOf(emmStatus.reportMethod));
								AnalyticsAgent.subWidgetReportThread.start();
							}
						}
					}else{
						// checkEmmStatus has already shown any dialog, so this only ends
						// processing with code 1.
						return ret;
					}
				}else{
					// errorCode -2 skips the failure handling here. The completion callback later
					// carries that result as its info.
					if(-2 != errorCode){
						checkIsForceConnected(context, result);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				LogUtils.oe("Emm Verify Cancelled : Error Network", e);
				checkIsForceConnected(context, EUExUtil.getString("plugin_uexemm_mamfail_msg"));
			}
		}else{
			// An empty result counts toward the retry limit of three.
			if(retryTime >= 3){
				checkIsForceConnected(context, EUExUtil.getString("plugin_uexemm_mamfail_msg"));
			}else{
				ret = 0;
			}
		}
		return ret;
	}

    /**
     * Runs the report only when force-connect is off or the network is available. Otherwise it
     * shows the failure dialog straight away.
     */
    private void widgetStartup(String softToken){
		LogUtils.logDebug(true, "widgetStartup widget type = "+mCurWData.m_wgtType);
		if(!EMMAgent.getAppStatus().isForceConnected
				|| NetworkUtils.isNetworkAvailable(mContext)){
			WidgetStartUpVO widgetStartUpInfo = new WidgetStartUpVO();
			int retryTimes= 0;
			EMMWWidgetData data = mCurWData;
			if(mCurWData.m_wgtType == 0){
				// For the main widget, the authorization message is built from the root widget,
				// while the request itself still uses mCurWData.
				data = EMMAgent.s_rootWgt;
			}
			int reportRet;
			// At most three attempts, repeated only while parsing returns 0. Example: empty
			// replies on attempts 1 and 2 and a reply on attempt 3 means the third is parsed. The
			// URL and message are rebuilt on each attempt.
			do {
				String url = EMMHttpURLConnection.getUrlStartReport();
				retryTimes++;
				url += softToken;
				String baseMsg = SafetyVerify.getStartAuthorizeMsgEx(mContext, data);
				WidgetStartUpVO startUpInfo = EMMHttpURLConnection.sendPostData(mContext, mCurWData,
						url, baseMsg);
				String result = startUpInfo.getResult();
				widgetStartUpInfo.setResult(result);
				// Each attempt records its own errorCode, so a failed request is not parsed as a
				// report and the completion callback says "fail".
				widgetStartUpInfo.setErrorCode(startUpInfo.getErrorCode());
				if(mCurWData.m_wgtType == 0){
					// Runs on every main-widget attempt before parsing, and may end the process.
					checkRoot();
				}
				reportRet = parseStartReportResult(mContext, widgetStartUpInfo,
						baseMsg, url, retryTimes);
			} while (reportRet == 0 && retryTimes < 3);
			// Any stored error report is posted after the start report, with a freshly fetched
			// soft token.
			String stringError = AnalyticsAgent.getError(mContext);
			if(!TextUtils.isEmpty(stringError)){
			   String res = EMMHttpURLConnection.sendPostData(mContext,mCurWData,
					   EMMHttpURLConnection.getUrlErrorReport()+EMMTokenUtils.getSoftToken(mContext, mCurWData),stringError).getResult();
			   LogUtils.i("EMM", "error res == " + res);
			}
			// The completion callback fires only for the main widget, and not after an erase. It
			// reflects the last attempt's result and errorCode.
			if(2 != reportRet){
				if(mCurWData.m_wgtType == 0){
					mainWidgetStartReportComplete(isAutoReport, widgetStartUpInfo);
				}
			}
		} else {
			EmmDialog.showMAMFail(mContext, mCurWData);
		}
	}
    
	/**
	 * With force-connect on, shows the failure dialog with the handler. Otherwise it only logs and
	 * entry continues.
	 */
	private void checkIsForceConnected(Context mContext, String errMsg){
		if (EMMAgent.getAppStatus().isForceConnected) {
    			EmmDialog.showMAMFail(mContext, errMsg, mHandler, mCurWData, isAutoReport);
    	} else {
			LogUtils.logError("Emm Verify fail, but ForceConnected: false.So you can enter the app.");
			LogUtils.logDebugO(true, "Emm Verify fail, but ForceConnected: false.So you can enter the app.");
    	}
	}

	/**
	 * The status is "ok" only for errorCode 0. The raw result is added as info only for -2.
	 */
	private void mainWidgetStartReportComplete(boolean isAutoReport, WidgetStartUpVO widgetStartUpInfo) {
		JSONObject json = new JSONObject();
		int what;
		if(isAutoReport){
			what = 22;
		}else{
			what = 23;
		}
		try {
			int errorCode = widgetStartUpInfo.getErrorCode();
			if(0 == errorCode){
				json.put("status", "ok");
			}else{
				json.put("status", "fail");
				if(-2 == errorCode){
					json.put("info", widgetStartUpInfo.getResult());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtils.logDebug(true, "mainWidgetStartReportComplete");
		EMMAgent.getInstance().getEUExEMMInstance().onJsCallback(what, json.toString());
	}
	
	/**
	 * When root checking is on and the device is rooted, shows the exit dialog and sleeps 5
	 * seconds before it kills the process.
	 */
	private void checkRoot(){
		if(EMMAgent.getAppStatus().checkRoot){
			if(DeviceInfo.deviceBeRoot()){
				EmmDialog.showExitAppDialog(mContext, mCurWData,
						EUExUtil.getString("plugin_uexemm_not_root_prompt"));
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	@Override
	public	 void run() {
        LogUtils.logDebug(true, "Thread " + mThreadType);
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		String softToken = EMMTokenUtils.getSoftToken(mContext, mCurWData);
		String result, accessToken;
		switch (mThreadType) {
		case 0: // start report
        	widgetStartup(softToken);
			break;
		case 1: // login property
			String url = EMMHttpURLConnection.getUrlGetLoginProperty();
			// Fills the "{appId}" placeholder in the URL template.
			url = url.replace("{appId}", mAppId);
			result = EMMHttpURLConnection.getGetData(mContext, mCurWData, url).getResult();
			EMMAgent.getInstance().saveLoginProperty(mContext, result);
			mHandler.send2Callback(result, 1);
			break;
		case 2: // regist
			result = EMMHttpURLConnection.sendPostDataByNameValuePair(mContext, mCurWData,
					EMMHttpURLConnection.getUrlRegist(), mNameValuePairs, false).getResult();
			mHandler.send2Callback(result, 2);
			break;
		case 3: // login
			// With CA auth, the URL is the certificate's CA URL plus the login interface path, and
			// the flag goes on to the request. Null certificate info means normal login.
			boolean isCaAuth = false;
			if (null != mCertInfo) {
				isCaAuth = mCertInfo.getIsCaAuth();
			}
			String urlLogin;
			if(isCaAuth){
				urlLogin = mCertInfo.getCaUrl() + EMMHttpURLConnection.getUrlLoginInterface();
			}else{
				urlLogin = EMMHttpURLConnection.getUrlLogin();
			}
			urlLogin += softToken;
			result = EMMHttpURLConnection.sendPostDataByNameValuePair(mContext, mCurWData,
					urlLogin, mNameValuePairs, isCaAuth).getResult();
			// Login reads the token from the V3-format result, while single sign-on and binding
			// use parseAccessToken.
			accessToken = EMMDataParser.parseValueFromV3Result(result, "accessToken");
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result, 3);
			break;
		case 4: // single sign-on login
			String urlSSLogin = EMMHttpURLConnection.getUrlSSLogin();
			urlSSLogin += softToken;
			result = EMMHttpURLConnection.sendPostDataByNameValuePair(mContext, mCurWData,
					urlSSLogin, mNameValuePairs, false).getResult();
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result, 4);
			break;
		case 5: // bind user relation
			String urlUserRelation = EMMHttpURLConnection.getUrlBindUserRelation();
			urlUserRelation += softToken;
			result = EMMHttpURLConnection.sendPostDataByNameValuePair(mContext, mCurWData,
					urlUserRelation, mNameValuePairs, false).getResult();
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result, 5);
			break;
		case 6: // send validation code
			String urlValCode = EMMHttpURLConnection.getUrlValidateCode() + softToken;
			result = EMMHttpURLConnection.sendPostDataByNameValuePair(mContext, mCurWData,
					urlValCode, mNameValuePairs, false).getResult();
			mHandler.send2Callback(result, 6);
			break;
		case 7: // bind other info
			String urlBindOther = EMMHttpURLConnection.getUrlBoundOtherInfo() + softToken;
			result = EMMHttpURLConnection.sendPostDataByNameValuePair(mContext, mCurWData,
					urlBindOther, mNameValuePairs, false).getResult();
			mHandler.send2Callback(result, 7);
			break;
		case 8: // validate bind code
			String urlBindCode = EMMHttpURLConnection.getUrlValidateBindCode() + softToken;
			result = EMMHttpURLConnection.sendPostDataByNameValuePair(mContext, mCurWData,
					urlBindCode, mNameValuePairs, false).getResult();
			mHandler.send2Callback(result, 8);
			break;
		case 9: // logout
			String urlLogout = EMMHttpURLConnection.getUrlLogout();
			urlLogout += softToken;
			result = EMMHttpURLConnection.sendPostDataByNameValuePair(mContext, mCurWData,
					urlLogout, mNameValuePairs, false).getResult();
			mHandler.send2Callback(result, 9);
			break;
		case 10: // verification image
			String urlVerifImage = EMMHttpURLConnection.getUrlGetVerificationImage() + softToken;
			File path = mContext.getExternalCacheDir();
			LogUtils.logDebugO(true, EMMHttpURLConnection.getUrlGetVerificationImage());
			// The millisecond timestamp in the name gives each download its own file in the
			// external cache directory.
			String fileName = "verify" + System.currentTimeMillis() + ".jpg";
			File imageFile = new File(path, fileName);
			boolean isSuccess =
					EMMHttpURLConnection.getGetFileData(mContext, mCurWData,
					urlVerifImage, mNameValuePairs, "application/x-www-form-urlencoded", imageFile);
			JSONObject json = new JSONObject();
			try {
				json.put("status", isSuccess ? "ok" : "fail");
				JSONObject imageInfo = new JSONObject();
				imageInfo.put("imagePath", imageFile.getAbsolutePath());
				// info is an empty string on failure, or an object holding imagePath on success.
				json.put("info", !isSuccess ? "" : imageInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = json.toString();
			System.out.println(result);
			// org.json escapes "/" as "\/" when it builds the string. Removing every backslash
			// restores the plain path.
			result = result.replaceAll("\\\\", "");
			System.out.println(result);
			mHandler.send2Callback(result, 14);
			break;
		case 11: // change password
			String urlChangePwd = EMMHttpURLConnection.getUrlChangePassword();
			urlChangePwd += softToken;
			result = EMMHttpURLConnection.sendPostDataByNameValuePair(mContext, mCurWData,
					urlChangePwd, mNameValuePairs, false).getResult();
			mHandler.send2Callback(result, 19);
			break;
		case 12: // query user cert
			if(null != mCertInfo){
				// Only shows the dialog. The callback is sent later by queryUserCert.
				showQueryUserCertDialog(mContext);
			}
			break;
		case 13: // release user relation
			String urlRelease = EMMHttpURLConnection.getUrlReleaseUserRelation();
			urlRelease += softToken;
			result = EMMHttpURLConnection.sendPostDataByNameValuePair(mContext, mCurWData,
					urlRelease, mNameValuePairs, false).getResult();
			if(!TextUtils.isEmpty(result)){
				result = EMMDataParser.changeToV3Result(result);
			}
            // Converted to V3 form only when the result is non-empty.
            mHandler.send2Callback(result, 25);
			break;
		default:
			LogUtils.logDebug(true, "unknown threadType");
			break;
		}
	}
	
	private void showQueryUserCertDialog(final Context context){
		// Posted to the main looper because run() is on this background thread and the dialog
		// needs the UI thread. The click handler, and so queryUserCert, also runs on the main
		// thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				final QueryUserCertDialog dialog = new QueryUserCertDialog(context, EUExUtil.getResStyleID
						("plugin_emm_query_user_cert_style"));
				// The MATCH_PARENT values set here are overwritten with pixel sizes by setParams.
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				setParams(context, lp);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnDialogButtonClickListener(new QueryUserCertDialog.OnDialogButtonClickListener() {
					@Override
					public void onDialogButtonClick(View v, String chechCode) {
						// Only the query button starts the certificate download. Other views in
						// the dialog do nothing here.
						if(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn") == v.getId()){
							queryUserCert(chechCode);
							dialog.dismiss();
						}
					}
				});
				dialog.show();
			}
		});
	}
	
	/**
	 * context must be an Activity or the casts throw. Height is the screen height minus the top of
	 * the window's visible frame, the status bar, e.g. 1920 - 75 = 1845.
	 */
	private static void setParams(Context context, ViewGroup.LayoutParams layoutParams) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Rect rect = new Rect();
		View view = ((Activity) context).getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		layoutParams.height = metrics.heightPixels - rect.top;
		layoutParams.width = metrics.widthPixels;
	}
	
	/**
	 * The certificate file lives in the app files directory, named by the MD5 of the user name
	 * plus a "yyyyMMddhhmmss" time. On success, the path is saved and callback 21 carries
	 * certPath. Otherwise callback 21 carries a failure message.
	 */
	private void queryUserCert(String checkCode) {
		String url = EMMHttpURLConnection.getUrlQuertyCert() + checkCode;
		JSONObject jsonRes = new JSONObject();
		try {
			boolean isDownloaded = true;
			String certPath = mContext.getFilesDir() + "/" 
					+ MD5Encryption.getMD5Code(mCertInfo.getUserName() + SystemTime.getSpecialFormatTime("yyyyMMddhhmmss"));
			File file = new File(certPath);
			// Deletes any existing file at the same name before the download writes to it.
			if(file.exists()){file.delete();}
			if(EMMHttpURLConnection.getGetFileData(mContext, mCurWData, url, file)){
				saveCaCert(mCertInfo.getUserName(), certPath);
			}else{
				isDownloaded = false;
			}
			if(isDownloaded){
				JSONObject json = new JSONObject();
				json.put("certPath", certPath);
				jsonRes.put("status","ok");
				jsonRes.put("info", json);
			} else {
				jsonRes.put("status","fail");
				jsonRes.put("info", "CA证书下载失败");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mHandler.send2Callback(jsonRes.toString(), 21);
	}

	/**
	 * Interrupting ends the update wait or checkRoot's sleep. The static close then acts on the
	 * shared connection.
	 */
	public void finish(){
		interrupt();
		EMMHttpURLConnection.close();
	}

	/**
	 * Ends the whole app process, not just this thread.
	 */
	public void killMyPid(){
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * An empty path is only logged. The key is the MD5 of the login name, so a later save for the
	 * same user overwrites the stored path.
	 */
	private void saveCaCert(String loginName, String certPath){
		if(TextUtils.isEmpty(certPath)){
			LogUtils.logDebug(true, "CA证书路径为空");
		}else{
			SharedPrefUtils.
					putString(mContext, "cert_infor", MD5Encryption.getMD5Code(loginName), certPath);
		}
	}

}

/*
 * Decides how a widget patch update proceeds, based on the server's start report. updateWidget
 * reads the forceUpdate and needConfirm strings and does one of three things: it starts a silent
 * download on the main thread, shows a confirmation dialog on the UI thread, or lets the waiting
 * EMMThread continue without updating. checkWidgetUpdateFiles only feeds a log message and never
 * blocks the update.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.widgetpatchupgrade;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class WidgetPatchUpdate implements EMMConsts {
	
	/**
	 * Returns true when the app's files/widget directory directly contains config.xml; a missing
	 * directory gives a null listing and so false.
	 */
	public static boolean checkWidgetUpdateFiles(Context context){
		String widgetDirPath = context.getFilesDir().getAbsolutePath() + File.separator + "widget";
		File widgetDir = new File(widgetDirPath);
		File[] files = widgetDir.listFiles();
		if(files == null){
			return false;
		}
		
		try{
			for(int i=0; i<files.length; i++){
				if("config.xml".equals(files[i].getName())){
					return true;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}

	public static void updateWidget(final Context context, final EMMStartReportResVO emmStatus,
			final EMMThread emmThread, EUExEMM.EMMHandler mHandler, final EMMWWidgetData mCurWData) {
		try{
			// A false result is only logged, and the update decision below runs either way.
			if(!checkWidgetUpdateFiles(context)){
				LogUtils.logDebugO(true, "checkWidgetUpdateFiles: Maybe this engineVersion doesn't support patchUpdate.");
			}
		} catch(Exception e){
			LogUtils.logDebugO(true, "checkWidgetUpdateFiles Exception: "+e.getMessage());
			e.printStackTrace();
		}
		// With no new package URL nothing is done here, and the EMMThread is not released by this
		// method.
		if (!TextUtils.isEmpty(emmStatus.newAppUrl)) {

			boolean forceUpdate = "true".equalsIgnoreCase(emmStatus.forceUpdate);
			boolean needConfirm = "true".equalsIgnoreCase(emmStatus.needConfirm);
			EMMUpgradeUtils.UpdateInfo info = new EMMUpgradeUtils.UpdateInfo();
			EMMUpgradeUtils.isContinue(context, emmStatus.newAppUrl, info);
			
			if (forceUpdate && !needConfirm) { // 强更，直接下载补丁包
				// Even a forced update is skipped when the app status flag is set and the report's
				// widgetStatus equals "000", which lets the waiting thread proceed.
				if (EMMAgent.getAppStatus().widgetStatus && "000".equals(emmStatus.widgetStatus)) { // 当前是最新版
					emmThread.setIsWaitingForUpdate(false);
				} else { // 当前不是最新版，下载补丁包
					// Posting to the main looper starts the dialog and download on the UI thread,
					// whatever thread updateWidget was called on.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							new AppUpgradeDialog(context).downloadPatchPkg(context,
									emmStatus, mCurWData, emmThread, null);
						}
					});
				}
			} else if (needConfirm){ // 可选更新，由用户确认是否更新
				// The dialog appears only for an Activity context; for any other context nothing
				// is shown and the thread is not released here.
				if (context instanceof Activity) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							EmmDialog.showNewAppDialog(context, emmStatus, emmThread,
									mCurWData);
						}
					});
				}
			} else { // 既不强更也不需确认：不更新，启动继续
				emmThread.setIsWaitingForUpdate(false);
			}
		}
	}
	
}

/*
 * Builds the plug-in's alert dialogs and the upgrade dialog; each public method only queues a
 * Runnable and returns before anything is shown. The alert dialogs are not cancelable, so back
 * presses and outside touches leave them up. Exit ends the process for a root widget and asks the
 * agent to finish a sub widget, while retry starts the widget report again. The upgrade dialog's
 * two buttons are NewAppButtonClick listeners told apart by 0 and 1.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/** The EMM dialogs: each may be asked for from any thread and is shown on the main looper. */
public class EmmDialog {

	private static void runOnMainLooper(Runnable runnable) {
		// A new Handler per call; post queues the work on the UI thread and returns at once.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/** Exit ends the app for the root widget, and finishes a sub widget. */
	private static DialogInterface.OnClickListener exitListener(final EMMWWidgetData wData) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (wData.m_wgtType == 0) {
					// killProcess ends the whole app at once, without finishing its activities.
					android.os.Process.killProcess(android.os.Process.myPid());
				} else {
					EMMAgent.getInstance().finishWidget("", wData.m_appId);
				}
			}
		};
	}

	/** The message, which only its exit button closes. */
	public static void showExitAppDialog(final Context context, final EMMWWidgetData wData, final String msg) {
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setMessage(msg).setCancelable(false)
						.setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"), exitListener(wData))
						.show();
			}
		});
	}

	public static void showEraseDataDialog(final Context context, final String msg) {
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				// Without buttons and not cancelable, this dialog is closed by nothing in this
				// class.
				new AlertDialog.Builder(context).setMessage(msg).setCancelable(false).show();
			}
		});
	}

	/** No network under forced connection. */
	public static void showMAMFail(Context context, EMMWWidgetData wData) {
		showExitAppDialog(context, wData, EUExUtil.getString("plugin_uexemm_mamfail_msg"));
	}

	/** The failure, with a retry that reports again for that widget, and exit. */
	public static void showMAMFail(final Context context, final String errMsg,
			final EUExEMM.EMMHandler handler, final EMMWWidgetData wData, final boolean isAutoReport) {
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setMessage(errMsg).setCancelable(false)
						.setPositiveButton(EUExUtil.getString("plugin_uexemm_retry"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Retry reports again with the same handler and
										// isAutoReport flag. The AlertDialog closes itself on the
										// button click, so a further failure shows a new dialog.
										EMMAgent.getInstance().widgetStartup(context, wData, handler,
												isAutoReport);
									}
								})
						.setNegativeButton(EUExUtil.getString("plugin_uexemm_exit_app"), exitListener(wData))
						.show();
			}
		});
	}

	public static void showNewAppDialog(final Context context, final EMMStartReportResVO emmStatus,
			final EMMThread emmThread, final EMMWWidgetData wData) {
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				AppUpgradeDialog dialog = new AppUpgradeDialog(context);
				dialog.setTitle(EMMUtils.getAppInfo(context).appName);
				dialog.setMsg(String.format(EUExUtil.getString("plugin_uexemm_new_version_msg"),
						emmStatus.version));
				dialog.setRightButtonText(EUExUtil.getString("plugin_uexemm_upgrade"));
				// 0 marks the upgrade button and 1 the left one; both listeners get the dialog and
				// the thread.
				dialog.setRightButtonOnClickListener(new NewAppButtonClick(0, context, wData, emmStatus,
						emmThread, dialog));
				// Only a forceUpdate of exactly "true" labels the left button as exit; any other
				// value, null included, offers upgrading later.
				dialog.setLeftButtonText(EUExUtil.getString("true".equals(emmStatus.forceUpdate)
						? "plugin_uexemm_exit_app" : "plugin_uexemm_upgrade_later"));
				dialog.setLeftButtonOnClickListener(new NewAppButtonClick(1, context, wData, emmStatus,
						emmThread, dialog));
				dialog.show();
			}
		});
	}
}

/*
 * Handles clicks on the update dialog's buttons, with the action chosen by the id given at
 * construction. Id 0 starts a download: a full package when pkgType is "upgrade" in any case, and
 * a patch otherwise. Id 1 closes the dialog and wakes the EMMThread. For a forced update it then
 * ends the process; otherwise it frees the gray release version. Other ids do nothing.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class NewAppButtonClick implements View.OnClickListener, EMMConsts {

	private int btnId;
	private Context mContext;
	private EMMWWidgetData mCurWData;
	private EMMStartReportResVO emmStatus;
	private EMMThread mEMMThread;
	private AppUpgradeDialog alertDialog;

	public NewAppButtonClick(int mBtnId, Context context, EMMWWidgetData curWData,
			EMMStartReportResVO mEMMStartReportResVO, EMMThread mThread, AppUpgradeDialog mAlertDialog) {
		btnId = mBtnId;
		mContext = context;
		mCurWData = curWData;
		emmStatus = mEMMStartReportResVO;
		mEMMThread = mThread;
		alertDialog = mAlertDialog;
	}

	@Override
	public void onClick(View v) {
		if (0 == btnId) {
			if ("upgrade".equalsIgnoreCase(emmStatus.pkgType)) {
				alertDialog.initDownloadUpgradePkg(mContext, emmStatus, mCurWData, mEMMThread);
			} else {
				alertDialog.downloadPatchPkg(mContext, emmStatus, mCurWData, mEMMThread, alertDialog);
			}
			return;
		}
		if (1 == btnId) {
			alertDialog.dismiss();
			synchronized(mEMMThread) {
				mEMMThread.notify();
			}
			// Matches "true" exactly, so other spellings count as not forced.
			if ("true".equals(emmStatus.forceUpdate)) {
				mEMMThread.killMyPid();
			} else {
				GrayRelease.freeGrayReleaseVersion(mContext, mCurWData, emmStatus); // 取消灰度发布
			}
			return;
		}
	}

}

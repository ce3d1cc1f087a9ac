/*
 * Downloads a widget patch package in the background with HTTP range resumption, then installs it
 * and reports the outcome. The caller passes execute the URL, and optionally a saved offset and
 * total. doInBackground streams bytes into a temp file from that offset and publishes percent
 * progress. updateInfo stores the URL, path, total and offset in shared preferences so a later run
 * can resume. On the main thread onPostExecute wakes the waiting EMMThread, installs the patch
 * through the engine by reflection or a fallback manager, and sends a JSON callback; on failure it
 * shows a retry dialog and frees the gray-release version.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.widgetpatchupgrade;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * The result is an Integer code from doInBackground, and progress values are whole percentages
 * from 0 to 100.
 */
public class WidgetPatchDownloadTask extends AsyncTask<Object, Integer, Object> implements EMMConsts {
	
	/**
	 * Result codes for doInBackground; UNKNOWN_ERROR remains when an exception or OutOfMemoryError
	 * aborts the transfer.
	 */
	private final static int SUCCESS = 0;
	private final static int NETWORK_ERROR = 1;
	private final static int UNKNOWN_ERROR = -1;

	private Context mContext;
	private AppUpgradeDialog mAppUpgradeDialog;
	private EMMThread mEMMThread;
	/**
	 * Total patch size and bytes already written; both may be seeded from the execute params, and
	 * updateInfo saves them for resumption.
	 */
	private int mTotalSize = 0;
	private int mDownloaded = 0;
	private String url = null;
	private boolean forceUpdate = true;
	private boolean needConfirm = true;
	private EMMStartReportResVO emmStatus;
	
	public WidgetPatchDownloadTask(Context mContext, EMMStartReportResVO startReportResVO, EMMThread emmThread,
			AppUpgradeDialog mAppUpgradeDialog, EMMWWidgetData mWidgetData) {
		this.mContext = mContext;
		this.mEMMThread = emmThread;
		// Boolean.valueOf yields true only for the string "true" in any case, so null or any other
		// text turns the flag off.
		this.forceUpdate = Boolean.valueOf(startReportResVO.forceUpdate);
		this.needConfirm = Boolean.valueOf(startReportResVO.needConfirm);
		this.mAppUpgradeDialog = mAppUpgradeDialog;
		this.emmStatus = startReportResVO;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		int resCode = UNKNOWN_ERROR;
		HttpURLConnection mHttpConnection = null;
		RandomAccessFile outFile = null;
		InputStream is = null;
		url = (String) params[0];
		// With three params, the second and third are the offset and total size saved by an
		// earlier interrupted run.
		if(params.length==3){
			mDownloaded = (Integer) params[1];
			mTotalSize = (Integer) params[2];
		}
		// A saved offset equal to a nonzero total means the file is already complete, so no
		// request is made; with 0 and 0 the download starts fresh.
		if ((mDownloaded == mTotalSize) && (mDownloaded != 0)) {
			resCode =  SUCCESS;
		} else {

			try {
				LogUtils.logDebugO(true, "updatePatch url: " + url + " mDownloaded: " + mDownloaded + " mTotalSize:" + mTotalSize);
				mHttpConnection= EMMHttpURLConnection.getHttpURLConnection(mContext, url, 40000, false);
				mHttpConnection.setRequestMethod("GET");
				// Requests only the bytes from the saved offset onward, e.g. bytes=1000- after
				// 1000 bytes were kept.
				mHttpConnection.addRequestProperty("RANGE", "bytes=" + mDownloaded + "-");
				mHttpConnection.connect();

				int responseCode = mHttpConnection.getResponseCode();

				LogUtils.logDebugO(true, "updatePatch responseCode: " + responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
					String value = mHttpConnection.getHeaderField("Content-Range");
					if (value != null) {
						LogUtils.logDebugO(true, "Content-Range = " + value);
					} else {
						// Without Content-Range the body is the whole file, so writing restarts at
						// offset zero and overwrites the earlier bytes.
						mDownloaded = 0;
						LogUtils.logDebugO(true, "Server doesn't support Resuming Broken Transfer!");
					}

					String filePath = getPatchFilePath(mContext, url);
					outFile = new RandomAccessFile(filePath, "rw");
					long contentLength = mHttpConnection.getContentLength();
					boolean contentLengthAvaliable = contentLength > 0;
					// Content length counts only this response's bytes, so the offset is added
					// back: resuming at 1000 with 3000 bytes left gives a total of 4000.
					mTotalSize = (int) contentLength + mDownloaded;
					LogUtils.logDebugO(true, "updatePatch mTotalSize: " + mTotalSize);
					long downloadedBeforeRequest = mDownloaded;
					is = mHttpConnection.getInputStream();

					byte[] buffer = new byte[4096];
					// The rw mode does not truncate, so the bytes before the offset are kept and
					// new data lands right after them.
					outFile.seek(downloadedBeforeRequest);
					int len;
					long currentRequestDownloaded = downloadedBeforeRequest;

					while (true) {
						// Cancellation is checked both before and after each blocking read, so no
						// chunk is written once the task is cancelled.
						if(isCancelled()){
							break;
						}
						if ((len = is.read(buffer)) == -1) {
							break;
						}
						if (isCancelled()) {
							break;
						}

						outFile.write(buffer, 0, len);

						// Progress is tracked only when the server gave a length; with 2000 of
						// 4000 bytes written the published value is 50.
						if (contentLengthAvaliable) {
							currentRequestDownloaded += len;
							mDownloaded = (int) currentRequestDownloaded;
							publishProgress((int) (((float) mDownloaded / (float) mTotalSize) * 100));
						}


					}
					LogUtils.logDebugO(true, "updatePatch downloaded: " + currentRequestDownloaded);
					// Reaching end of stream counts as success. On cancellation the reached offset
					// is saved, so a later run can send it back as the range start.
					if (!isCancelled()) {
						resCode = SUCCESS;
					} else {
						updateInfo(mContext, url, mTotalSize, mDownloaded);
					}
				} else {
					// Any status other than 200 or 206 counts as a network error.
					resCode = NETWORK_ERROR;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.oe("updatePatchPkg", e);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally{
				if(is!=null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (outFile != null) {
					try {
						outFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (mHttpConnection != null) {
					mHttpConnection.disconnect();
				}
			}
		}
		return resCode;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// The dialog is touched only when needConfirm is set; otherwise the progress values are
		// dropped.
		if (needConfirm) {
			mAppUpgradeDialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		// Runs in place of onPostExecute after a cancel and only logs; saving the offset is left
		// to doInBackground.
		if (result != null) {
			if (isCancelled()) {
				LogUtils.logDebugO(true, "on user cancelled download patch");
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result != null) {

			// Saves the final size and offset for every result, failures included, so the next run
			// can resume or skip a complete file.
			updateInfo(mContext, url, mTotalSize, mDownloaded);

			if (isCancelled()) {
				LogUtils.logDebugO(true, "user cancelled download patch");
			} else {

				try {
					int resCode = (Integer) result;
					if (resCode == SUCCESS) { //下载成功

						// Wakes a thread waiting on the EMMThread's own monitor; notify must be
						// called while that lock is held.
						if(null != mEMMThread){
							synchronized (mEMMThread) {
								mEMMThread.notify();
							}
						}
						LogUtils.logDebugO(true, "download patch completed");
						
						
						boolean isInstalled = true;
						// Without real-time patch updates, the engine installs with type 2 and a
						// null result marks failure. Otherwise type 3 installs everything, a
						// returned version replaces the root widget's version, and the status is
						// reported as ok.
						if( !EMMAgent.getEMMConfig().isRealTimePatchUpdate){
							LogUtils.logDebugO(true, "start installWidgetPatch plugin");
							isInstalled = null != installWidgetPatch(mContext, EMMAgent.s_rootWgt.m_appId, 2);
						} else {
							LogUtils.logDebugO(true, "start installWidgetPatch all");
							String version = installWidgetPatch(mContext, EMMAgent.s_rootWgt.m_appId, 3);
							if(!TextUtils.isEmpty(version)){
								EMMAgent.s_rootWgt.m_ver = version;
							}
							LogUtils.logDebugO(true, "installWidgetPatch all completed");
						}

						LogUtils.logDebugO(true, "WidgetPatchUpdate completed");
						// 发送回调
						String updateResultString = new JSONStringer().object().key("status").value(isInstalled ? "ok" : "fail")
								.key("msg").value("").key("forceUpdate").value(forceUpdate).key("needConfirm")
								.value(needConfirm).endObject().toString();
						// The JSON looks like
						// {"status":"ok","msg":"","forceUpdate":true,"needConfirm":false}.
						EMMAgent.getInstance().getEUExEMMInstance().cbHandler.send2Callback(updateResultString, 20);

						if (needConfirm) {
							mAppUpgradeDialog.dismiss();
						}
					} else { // 下载失败，需确认时提示用户重新更新，并释放灰度版本

						if (needConfirm) {
							AppUpgradeDialog.UpdateDialogUIConfig config = new AppUpgradeDialog.UpdateDialogUIConfig();
							config.forceUpdate = forceUpdate;
							config.msg = EUExUtil.getString("plugin_uexemm_problems_msg");
							config.pkgType = "patch";
							mAppUpgradeDialog.updateDialogUI(mContext, 2, config);
						}
						// Runs on every failed download, whether or not a dialog was shown.
						GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt, emmStatus);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.oe("UpdateWidgetAsyncTask", e);
				}
			}
		}
	}
	
	/**
	 * Writes both arrays under the same preference name, updateInfo. The file path is rebuilt from
	 * the URL, so it matches the file doInBackground wrote.
	 */
	private void updateInfo(Context context, String url, int totalSize, int downloaded) {
		LogUtils.logDebugO(true, "saveUpdateInfo: " + url + " totalSize: " + totalSize + " downloaded: " + downloaded);
		String[] stringKeyArray = { "url", "filePath" };
		String[] stringValueArray = { url, getPatchFilePath(context, url) };
		String[] intKeyArray = { "totalSize", "downloaded" };
		int[] intValueArray = { totalSize, downloaded };

		SharedPrefUtils.putStringArray(mContext, "updateInfo", stringKeyArray, stringValueArray);
		SharedPrefUtils.putIntArray(mContext, "updateInfo", intKeyArray, intValueArray);
	}
	
	/**
	 * Creates the temp directory on demand and names the file after the last URL segment, so a URL
	 * ending in /p/patch.zip maps to the temp path plus patch.zip; a URL with no slash keeps its
	 * whole text.
	 */
	private String getPatchFilePath(Context context, String url) {
		String dataBundleDir = EMMUtils.getUpgradeTempFilePath(context);
		File emmUpdateDir = new File(dataBundleDir);
		if (!emmUpdateDir.exists()) {
			emmUpdateDir.mkdirs();
		}

		return dataBundleDir + url.substring(url.lastIndexOf("/") + 1);
	}
	
	/**
	 * Looks up the engine's installWidgetPatch by reflection and returns its version string;
	 * isSaveError becomes true only when the call returns normally.
	 */
	private String installWidgetPatch(Context context, String appId, int type){
		String version = "";
		boolean isSaveError = false;
		
		try{
			Class<?> BUtility = Class.forName("org.sytavik.wbpalmstar.base.BUtility");
			Method m = BUtility.getMethod("installWidgetPatch", new Class[] { Context.class, String.class, int.class });

			try {
				version = (String) m.invoke(this, new Object[] { context, appId, type });
				isSaveError = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally{
			// For type 3, when the engine method is missing or throws, WidgetPatchUpgradeMgr
			// installs the patch instead; type 2 has no such fallback.
			if((3 == type) && !isSaveError){
				LogUtils.logErrorO("App can not support dynamic loading plugins！");	
				WidgetPatchUpgradeMgr wPatchUpgradeMgr = new WidgetPatchUpgradeMgr(context);
				wPatchUpgradeMgr.installWidgetPatch(context);
			}
		}
		
		// null when the engine could not install the patch and nothing installed it in its place
		return isSaveError || 3 == type ? version : null;
	}
}

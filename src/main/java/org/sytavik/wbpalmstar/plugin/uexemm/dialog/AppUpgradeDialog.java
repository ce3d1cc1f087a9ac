/*
 * Shows a custom update dialog and drives downloading of either a full app package or a widget
 * patch. For a full package, a worker thread streams the HTTP response into a temp file. It
 * reports through mProgressHandler with integer codes: 0 to 100 is a percentage, and negative
 * values signal later steps or errors. The handler runs on the thread that built the dialog. It
 * switches the layout between the downloading, finished and failed states via updateDialogUI, and
 * opens the finished file with an ACTION_VIEW intent. Patch downloads go to a
 * WidgetPatchDownloadTask instead. Buttons that close the dialog notify the EMMThread's monitor
 * and may end the process when the update is forced.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.widgetpatchupgrade.WidgetPatchDownloadTask;

@SuppressWarnings("deprecation")
public class AppUpgradeDialog extends AlertDialog implements EMMConsts {

	private View dialogView;
	private ImageView ivIcon;
	private TextView tvTitle;
	private TextView tvMsg;
	private Button rightBtn;
	private Button leftBtn;
	private Button centerBtn;
	private PercentageProgressBar mPercentageProgressBar;

	/**
	 * The dialog that is actually displayed; this instance holds the views and logic, and show and
	 * dismiss are forwarded to it.
	 */
	private AlertDialog alertDialog;

	/**
	 * Expected byte count, taken from Content-Length only while it is still zero or negative, so
	 * it keeps its value across retries on the same dialog.
	 */
	private long contentLength;
	private HttpURLConnection mHttpConnection;
	private InputStream mInStream;
	private File mTmpFile;
	/**
	 * Bytes written so far; set to 0 before each download and again after saveToFile finishes.
	 */
	private int downLoaderSize = 0;
	/**
	 * Built once when the class loads, from the device's Android release and model, and sent as
	 * the User-Agent of the package request.
	 */
	private static final String FROYO_USERAGENT = "Mozilla/5.0 (Linux; U; Android "
			+ Build.VERSION.RELEASE
			+ "; en-us; "
			+ Build.MODEL
			+ " Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	
	private Context mContext;
	private EMMWWidgetData mWidgetData;
	private EMMStartReportResVO emmStatus;
	private EMMThread mEMMThread;
	/**
	 * Static, so it is shared by all instances: a new patch download cancels the task left by any
	 * earlier one.
	 */
	private static WidgetPatchDownloadTask netAsyncTask = null;
	/**
	 * Dialog handed to the patch task; set by the public downloadPatchPkg.
	 */
	private static AppUpgradeDialog mAppUpgradeDialog = null;

	public AppUpgradeDialog(Context context) {
		super(context);
		AlertDialog.Builder builder = new Builder(context);
		builder.setCancelable(false);
		// Not cancelable, so the back key does not close it; this builder-made dialog is what
		// show() displays.
		alertDialog = builder.create();
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent; it becomes the window content only in show().
		dialogView = inflater.inflate(EUExUtil.getResLayoutID("plugin_emm_new_app_dialog_layout"), null);
		ivIcon = (ImageView) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_tile_icon"));
		tvTitle = (TextView) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_tile_tv"));
		tvMsg = (TextView) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dialog_msg"));
		rightBtn = (Button) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_right_btn"));
		leftBtn = (Button) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_left_btn"));
		mPercentageProgressBar = (PercentageProgressBar) dialogView.findViewById(EUExUtil
				.getResIdID("plugin_update_alert_progressbar"));
		centerBtn = (Button) dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_center_btn"));
	}

	@SuppressLint("NewApi")
	@Override
	public void setIcon(Drawable icon) {
		// The drawable is set as the view's background, not its image.
		ivIcon.setBackground(icon);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setMsg(String msg) {
		msg = EMMUtils.replaceReturn(msg);
		// Html.fromHtml renders markup in the text, so tags appear as formatting rather than
		// literally.
		tvMsg.setText(Html.fromHtml(msg));
	}
	
	public void setRightButtonText(String text) {
		// Each text setter also makes its button visible; buttons hidden by updateDialogUI come
		// back only this way or through another state.
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(text);
	}
	
	public void setRightButtonOnClickListener(View.OnClickListener mOnClickListener) {
		rightBtn.setOnClickListener(mOnClickListener);
	}
	
	public void setLeftButtonText(String text) {
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setText(text);
	}
	
	public void setLeftButtonOnClickListener(View.OnClickListener mOnClickListener) {
		leftBtn.setOnClickListener(mOnClickListener);
	}
	
	public void setCenterButtonText(String text) {
		centerBtn.setVisibility(View.VISIBLE);
		centerBtn.setText(text);
	}
	
	public void setCenterButtonOnClickListener(View.OnClickListener mOnClickListener) {
		centerBtn.setOnClickListener(mOnClickListener);
	}
	
	public void setProgress(int progress) {
		mPercentageProgressBar.setProgress(progress);
	}

	public void show() {
		alertDialog.show();
		Window window = alertDialog.getWindow();
		// Set after show(), because the AlertDialog installs its default layout when first shown
		// and would replace content set earlier.
		window.setContentView(dialogView);
	}

	public void dismiss() {
		alertDialog.dismiss();
	}

	private String makeFileSuffix(String url) {
		int index = url.lastIndexOf(".");
		if (index < 0) {
			return null;
		}
		return url.substring(index + 1);
	}

	private String getMimeType(String url) {
		String type = makeFileSuffix(url);
		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		// Gives null when the suffix is null or unknown to MimeTypeMap.
		return mtm.getMimeTypeFromExtension(type);
	}
	
	/**
	 * Stores the inputs that the handler and buttons read later, then starts a full-package
	 * download; it updates views at once, so call it on the UI thread.
	 */
	public void initDownloadUpgradePkg(Context context, EMMStartReportResVO mEMMStartReportResVO, EMMWWidgetData mWData, EMMThread mThread) {
		mContext = context;
		emmStatus = mEMMStartReportResVO;
		mWidgetData = mWData;
		mEMMThread = mThread;
		downloadUpgradePkg(context);
	}
	
	private void downloadUpgradePkg(final Context context) {		
		// Puts the UI in the downloading state before the worker starts, so a retry from the
		// failed state shows progress again.
		updateDialogUI(context, 0, null);
		final String url = emmStatus.newAppUrl;
		final String mimetype = getMimeType(url);
		downLoaderSize = 0;
		new Thread() {
			public void run() {
				try {
					// Without mounted external storage it posts -2, which dismisses the dialog and
					// shows a toast.
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						mProgressHandler.sendMessage(mProgressHandler
								.obtainMessage(
										-2,
										EUExUtil.getString("plugin_uexemm_no_sd_card")));
						return;
					}
					// The context, URL, 40000 and false are passed as they are to
					// EMMHttpURLConnection.
					mHttpConnection = EMMHttpURLConnection.getHttpURLConnection(
							context, url, 40000, false);
					mHttpConnection.setRequestMethod("GET");
					mHttpConnection.addRequestProperty("Connection",
							"Keep-Alive");
					mHttpConnection.addRequestProperty("Charset", "UTF-8");
					mHttpConnection.addRequestProperty("User-Agent",
							FROYO_USERAGENT);

					// Attaches any cookies the WebView CookieManager holds for this URL.
					String cookie = getCookie(url);
					if (null != cookie) {
						mHttpConnection.setRequestProperty("Cookie", cookie);
					}
					LogUtils.logDebug(true, "requestUrl: " + url);
					mHttpConnection.connect();

					int responseCode = mHttpConnection.getResponseCode();
					LogUtils.logDebug(true, "responseCode: " + responseCode);
					// Only 200 is accepted; any other code posts -4 with a connection error.
					if (HttpURLConnection.HTTP_OK == responseCode) {
						saveToFile(context, mHttpConnection, mimetype);
						// Releases the connection and stream once the file is written.
						stopDownload();
					} else {
						mProgressHandler.sendMessage(mProgressHandler
								.obtainMessage(
										-4,
										EUExUtil.getString("plugin_uexemm_connect_error")));
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					mProgressHandler.sendMessage(mProgressHandler
							.obtainMessage(
									-4,
									EUExUtil.getString("plugin_uexemm_download_error")));
				}
			}
		}.start();
	}

	private final String getCookie(String inUrl) {
		CookieManager cookieManager = CookieManager.getInstance();
		return cookieManager.getCookie(inUrl);
	}

	private void saveToFile(Context context, HttpURLConnection connection,
			String mimetype) throws Exception {
		LogUtils.logDebug(true, "saveToFile");
		mInStream = connection.getInputStream();
		if (mInStream != null) {
			// Content-Length is -1 when the server omits it; contentLength then stays
			// non-positive, and completion is reported after the loop instead.
			if (contentLength <= 0) {
				contentLength = connection.getContentLength();
			}
			MimeTypeMap mtm = MimeTypeMap.getSingleton();
			String extension = mtm.getExtensionFromMimeType(mimetype);
			String upgradeTempFilePath = EMMUtils
					.getUpgradeTempFilePath(context);
			File temp = new File(upgradeTempFilePath);
			// The temp path is created as a directory, and the file goes into that directory's
			// parent, named with the directory's name as prefix and the MIME type's extension as
			// suffix.
			if (!temp.exists()) {
				temp.mkdirs();
			}
			File dir = temp.getParentFile();
			String prefix = temp.getName();
			mTmpFile = File.createTempFile(File.separator + prefix
					+ File.separator, "." + extension, dir);
			OutputStream outStream = null;
			try {
				outStream = new FileOutputStream(mTmpFile);
				final int BUFFER_SIZE = 1024 * 3;
				byte[] buf = new byte[BUFFER_SIZE];
				int numread = 0;
				while (true) {
					numread = mInStream.read(buf);
					if (numread == -1) {
						break;
					}
					outStream.write(buf, 0, numread);
					downLoaderSize += numread;
					// Example: 1,500,000 of 3,000,000 bytes gives 50; the int cast truncates, so
					// 100 is reached only once every expected byte has arrived.
					int progress = (int) ((((float) downLoaderSize) / contentLength) * 100);
					// Code 100 carries the MIME type so the handler can open the file; other
					// values only move the bar.
					if (progress != 100) {
						mProgressHandler.sendEmptyMessage(progress);
					} else {
						sendFullProgross(mimetype);
					}
				}
				// A stream that ends before the expected length posts -4, and in that case no 100
				// was sent.
				if (downLoaderSize < contentLength) {
					LogUtils.logError("downLoader apk error, numread == -1!");
					mProgressHandler.sendMessage(mProgressHandler
							.obtainMessage(
									-4,
									EUExUtil.getString("plugin_uexemm_download_error")));
				}
			} catch (Exception e) {
				// Rethrown so the worker's catch posts -4; the finally block still closes the
				// file.
				throw e;
			} finally {
				if (outStream != null) {
					outStream.close();
				}
			}
		} else {
			return;
		}
		// When the length is unknown, completion is reported only here, after the stream ends.
		if (contentLength <= 0) {
			LogUtils.logDebug(true, "download finish --- downLoaderSise: "
					+ downLoaderSize);
			sendFullProgross(mimetype);
		}
		downLoaderSize = 0;
	}

	/**
	 * Created with the no-argument constructor, so it uses the Looper of the thread that builds
	 * the dialog, and worker messages update the UI there. Every message first sets the bar to
	 * msg.what, negative codes included.
	 */
	private Handler mProgressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			setProgress(msg.what);
			switch (msg.what) {
			case 100:
				// download complete: start the install step after a short delay
				sendMessageDelayed(mProgressHandler.obtainMessage(
						-1, msg.obj), 1000);
				break;
			case -1:
				// msg.obj is the MIME type passed on from code 100.
				downloadDone(mContext, (String) msg.obj);
				break;
			case -2:
				// no external storage available
				dismiss();
				Toast.makeText(getContext(), (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case -4:
				// download failed: show the failure UI, then stop the download
				UpdateDialogUIConfig config = new UpdateDialogUIConfig();
				config.msg = (String) msg.obj;
				// Boolean.valueOf gives true only for the text "true" in any case; null gives
				// false.
				config.forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
				// Marks the failure as a full-package one, so the retry button calls
				// downloadUpgradePkg.
				config.pkgType = "upgrade";
				updateDialogUI(mContext, 2, config);
				GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt, emmStatus);
				stopDownload();
				break;
			case -3:
				// Closes the connection without changing the UI.
				stopDownload();
				break;

			}
		}

	};

	private void sendFullProgross(String mimetype) {
		mProgressHandler.sendMessage(mProgressHandler.obtainMessage(
				100, mimetype));
	}

	/**
	 * Acts only when pkgType is "upgrade" in any case. It switches to the finished state, whose
	 * install button calls back here, then opens mTmpFile with the given MIME type.
	 */
	private void downloadDone(Context context, String mimetype) {
		LogUtils.logDebug(true, "downloadDone");
		UpdateDialogUIConfig config = new UpdateDialogUIConfig();
		config.forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
		if ("upgrade".equalsIgnoreCase(emmStatus.pkgType)) {
			config.mimetype = mimetype;
			updateDialogUI(context, 1, config);

			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			String filename = mTmpFile.getAbsolutePath();
			Uri path = Uri.parse(filename);
			if (path.getScheme() == null) {
				path = Uri.fromFile(new File(filename));
			}
			installIntent.setDataAndType(path, mimetype);
			// NEW_TASK lets the activity start from a context that is not an Activity.
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(installIntent);
			} catch (Exception e) {
				e.printStackTrace();
				mProgressHandler
						.sendMessage(mProgressHandler.obtainMessage(
								-4,
								EUExUtil.getString("plugin_uexemm_not_found_app")));
			}
		}

	}

	/**
	 * Each resource is set to null after closing, so a second call does nothing. A second call
	 * happens when the worker and the -4 handler both run this after a short stream.
	 */
	private void stopDownload() {
		LogUtils.logDebug(true, "stopDownload");

		try {
			if (mHttpConnection != null) {
				mHttpConnection.disconnect();
				mHttpConnection = null;
			}
			if (mInStream != null) {
				mInStream.close();
				mInStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// updateType: 0 = downloading, 1 = download finished, 2 = download failed
	public void updateDialogUI(final Context context, int updateType, final UpdateDialogUIConfig config) {
		// State 1 reads config.forceUpdate with no null check, so callers of that state must pass
		// a config; states 0 and 2 accept null.
		switch (updateType) {
		case 0:
			ivIcon.setVisibility(View.GONE);
			leftBtn.setVisibility(View.GONE);
			rightBtn.setVisibility(View.GONE);
			tvTitle.setText(EUExUtil.getString("plugin_uexemm_downloading_app"));
			tvMsg.setText(EUExUtil.getString("plugin_uexemm_downloading_app_msg"));
			mPercentageProgressBar.setVisibility(View.VISIBLE);
			setProgress(0);
			break;
		case 1:
			ivIcon.setVisibility(View.VISIBLE);
			tvTitle.setText(EMMUtils.getAppInfo(mContext).appName);
			tvMsg.setText(EUExUtil.getString("plugin_uexemm_download_completed"));
			mPercentageProgressBar.setVisibility(View.GONE);
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setText(EUExUtil.getString("plugin_uexemm_install_upgrade"));
			// The install button reruns downloadDone, which opens the file again.
			rightBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (config != null) {
						downloadDone(context, config.mimetype);
					}
				}
			});
			leftBtn.setVisibility(View.VISIBLE);
			String rightBtnText = null;
			// A forced update offers exiting the app instead of upgrading later.
			if (config.forceUpdate) {
				rightBtnText = EUExUtil.getString("plugin_uexemm_exit_app");
			} else {
				rightBtnText = EUExUtil.getString("plugin_uexemm_upgrade_later");
			}
			leftBtn.setText(rightBtnText);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (config != null) {
						dismiss();
						// notify requires holding the monitor, hence the synchronized block; it
						// wakes one thread waiting on mEMMThread.
						synchronized(mEMMThread) {
							mEMMThread.notify();
						}
						if (config.forceUpdate) {
							// Forced updates end the process after the thread is woken.
							mEMMThread.killMyPid();
						}
					}
				}
			});
			break;
		case 2:
			ivIcon.setVisibility(View.VISIBLE);
			tvTitle.setText(EMMUtils.getAppInfo(mContext).appName);
			String msg = null;
			if (config != null) {
				msg = config.msg;
			} else {
				msg = EUExUtil.getString("plugin_uexemm_download_fail");
			}
			tvMsg.setText(msg);
			mPercentageProgressBar.setVisibility(View.GONE);
			
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setText(EUExUtil.getString("plugin_uexemm_download_again"));
			rightBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (config != null) {
						// Retry follows pkgType: "upgrade" restarts the worker thread, "patch"
						// starts a new download task, and other values do nothing.
						if ("upgrade".equals(config.pkgType)) {
							downloadUpgradePkg(context);
						} else if ("patch".equals(config.pkgType)) {
							downloadPatchPkg();
						}
					}
				}
			});
			leftBtn.setVisibility(View.VISIBLE);
			String btnText = null;
			// With no config, the button falls back to the upgrade-later label.
			if (config != null && config.forceUpdate) {
				btnText = EUExUtil.getString("plugin_uexemm_exit_app");
			} else {
				btnText = EUExUtil.getString("plugin_uexemm_upgrade_later");
			}
			leftBtn.setText(btnText);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (config != null) {
						dismiss();
						synchronized(mEMMThread) {
							mEMMThread.notify();
						}
						if (config.forceUpdate) {
							mEMMThread.killMyPid();
						}
					}
				}
			});
			break;
		default:
			break;
		}
	}
	
	/**
	 * Options for updateDialogUI: msg for the failed state, pkgType to pick the retry path,
	 * mimetype for reopening the file, and forceUpdate for the left button's label and exit.
	 */
	public static class UpdateDialogUIConfig {
		public String msg;
		public String pkgType;
		public String mimetype;
		public boolean forceUpdate;
	}
	
	/**
	 * Entry point for patches: stores the inputs in fields, including the dialog the task reports
	 * to, then starts the download.
	 */
	public void downloadPatchPkg(Context mContext, EMMStartReportResVO mEMMStartReportResVO, EMMWWidgetData mWData, EMMThread mThread, AppUpgradeDialog mUpgradeDialog) {
		this.mContext = mContext;
		emmStatus = mEMMStartReportResVO;
		mWidgetData = mWData;
		mEMMThread = mThread;
		mAppUpgradeDialog = mUpgradeDialog;
		downloadPatchPkg();
	}
	
	private void downloadPatchPkg() {
    	
    	// Cancels any earlier patch task before a new one starts.
    	if (netAsyncTask != null) {
    		netAsyncTask.cancel(true);
    		netAsyncTask = null;
    	}
    	
    	EMMUpgradeUtils.UpdateInfo updateInfo = new EMMUpgradeUtils.UpdateInfo();
    	// Fills updateInfo; when isContinue is set, the task gets the downloaded amount and the
    	// total size as extra execute arguments.
    	EMMUpgradeUtils.isContinue(mContext, emmStatus.newAppUrl, updateInfo);
    	
		// Shows the downloading state before the task runs.
		updateDialogUI(mContext, 0, null);
    	netAsyncTask = new WidgetPatchDownloadTask(mContext, emmStatus, mEMMThread, mAppUpgradeDialog, mWidgetData);
    	if (!updateInfo.isContinue) {
    		netAsyncTask.execute(emmStatus.newAppUrl);
    	} else {
    		netAsyncTask.execute(emmStatus.newAppUrl, updateInfo.downloaded, updateInfo.totalSize);
    	}
    }
	
}

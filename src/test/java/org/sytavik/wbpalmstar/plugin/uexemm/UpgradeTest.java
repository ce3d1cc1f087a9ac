/*
 * Tests upgrades and patches offered in a start-report answer. Full app upgrades use a download
 * dialog, a retry and an install intent. Widget patches may be forced, confirmed or neither, and
 * one resumes a partly downloaded patch from stored progress. offer writes the answer the next
 * report receives, with the file served from the server's files folder. A patch counts as
 * installed when its single 20000-byte config.xml is extracted under the app's files folder.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.widgetone.uex11296876.R;

public class UpgradeTest extends EMMTestBase {
	/**
	 * Base URL under which the server serves what is in serverFiles.
	 */
	private static final String FILES = "http://127.0.0.1:18090/emm/files/";

	@Before
	public void mountStorage() {
		// Marks external storage as mounted for every test here; JUnit runs it after the base
		// class's setup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Values are joined into the JSON without escaping, so they must not contain quotes. The
	 * version and strategy id are the same in every offer.
	 */
	private void offer(String pkgType, String forceUpdate, String needConfirm, String file) throws Exception {
		answerStartReport("{\"status\":\"ok\",\"pkgType\":\"" + pkgType + "\",\"forceUpdate\":\"" + forceUpdate
				+ "\",\"needConfirm\":\"" + needConfirm + "\",\"newAppUrl\":\"" + FILES + file
				+ "\",\"version\":\"2.0.0\",\"strategyId\":\"s1\"}");
	}

	/**
	 * The repeated byte compresses well, so the zip is far smaller than 20000 bytes while the
	 * extracted size stays exact for assertPatchInstalled.
	 */
	private static byte[] patchZip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("config.xml"));
		byte[] config = new byte[20000];
		Arrays.fill(config, (byte) 'x');
		zip.write(config);
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * The patch callback comes before the report's onAutoStartReport, so the waits are in that
	 * order.
	 */
	private void assertPatchInstalled() throws Exception {
		JSONObject answer = new JSONObject(awaitCallback("cbWidgetPatchUpdate"));
		assertEquals("ok", answer.getString("status"));
		assertEquals(20000, new File(activity.getFilesDir(), "widget/config.xml").length());
		assertEquals("ok", new JSONObject(awaitCallback("onAutoStartReport")).getString("status"));
	}

	private void click(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
	}

	@Test
	public void upgradeRetriesAFailedDownloadThenStartsTheInstallAndLaterLetsTheReportGoOn() throws Exception {
		offer("upgrade", "false", "true", "app.apk");
		page(widget("root", 0));
		Dialog dialog = awaitDialog(null);
		// The first download fails because the apk is not on the server yet. That turns the right
		// button into download again, and a POST under grayRelease/free/ is recorded.
		click(dialog, R.id.plugin_uexemm_new_app_dailog_right_btn);
		Button again = (Button) dialog.findViewById(R.id.plugin_uexemm_new_app_dailog_right_btn);
		await(() -> again.getText().toString().equals(activity.getString(R.string.plugin_uexemm_download_again)));
		idleFor(500);
		assertTrue(server.requests.toString().contains("POST grayRelease/free/"));

		byte[] apk = new byte[300000];
		Arrays.fill(apk, (byte) 3);
		Files.write(new File(serverFiles, "app.apk").toPath(), apk);
		again.performClick();
		Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent it returns, so the lambda keeps it in the
		// one-element array.
		await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		Intent install = started[0];
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file, whose bytes match what the server
		// held.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// The left button then lets the start report go on and answer ok.
		click(dialog, R.id.plugin_uexemm_new_app_dailog_left_btn);
		assertEquals("ok", new JSONObject(awaitCallback("onAutoStartReport")).getString("status"));
	}

	@Test
	public void forcedPatchResumesItsDownloadWithoutADialogAndInstallsIt() throws Exception {
		byte[] zip = patchZip();
		int half = zip.length / 2;
		// The partial file and the updateInfo entries describe a download stopped halfway: url,
		// file path, total size and bytes already written.
		File partial = new File(EMMUtils.getUpgradeTempFilePath(activity) + "patch.zip");
		partial.getParentFile().mkdirs();
		Files.write(partial.toPath(), Arrays.copyOf(zip, half));
		SharedPrefUtils.putStringArray(activity, "updateInfo", new String[] { "url", "filePath" },
				new String[] { FILES + "patch.zip", partial.getAbsolutePath() });
		SharedPrefUtils.putIntArray(activity, "updateInfo", new String[] { "totalSize", "downloaded" },
				new int[] { zip.length, half });
		// the server's first half differs: only the second half may be fetched
		byte[] served = zip.clone();
		// A full download would give a zip starting with zeros, so a working install shows only
		// bytes from half onward were fetched.
		Arrays.fill(served, 0, half, (byte) 0);
		Files.write(new File(serverFiles, "patch.zip").toPath(), served);

		offer("patch", "true", "false", "patch.zip");
		page(widget("root", 0));
		assertPatchInstalled();
		// A forced patch that needs no confirming installs with no dialog ever shown.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void patchThatTheEngineCannotInstallIsReportedAsFailed() throws Exception {
		Files.write(new File(serverFiles, "patch.zip").toPath(), patchZip());
		offer("patch", "true", "false", "patch.zip");
		page(widget("root", 0));
		// With isRealTimePatchUpdate off in the shared config, the patch is answered with status
		// fail.
		EMMAgent.getEMMConfig().isRealTimePatchUpdate = false;
		assertEquals("fail", new JSONObject(awaitCallback("cbWidgetPatchUpdate")).getString("status"));
	}

	@Test
	public void patchThatIsNeitherForcedNorConfirmedLetsTheStartGoOn() throws Exception {
		// FALSE counts as not confirmed here too, so the report goes straight on with ok.
		offer("patch", "false", "FALSE", "patch.zip");
		page(widget("root", 0));
		assertEquals("ok", new JSONObject(awaitCallback("onAutoStartReport")).getString("status"));
	}

	@Test
	public void patchThatNeedsConfirmingAsksFirst() throws Exception {
		Files.write(new File(serverFiles, "patch.zip").toPath(), patchZip());
		offer("patch", "false", "true", "patch.zip");
		EMMWWidgetData root = widget("root", 0);
		EUExEMM page = page(root);
		click(awaitDialog(null), R.id.plugin_uexemm_new_app_dailog_right_btn);
		assertPatchInstalled();
		// the offered version is now installed: the next start tells the server once
		answerStartReport("{\"status\":\"ok\"}");
		// With the widget at the offered version, the next reports tell the server it is
		// installed. Two reports and a short idle give a second notice the chance to appear, and
		// only one may.
		root.m_ver = "2.0.0";
		page.widgetStartReport(null);
		awaitCallback("cbWidgetStartReport");
		page.widgetStartReport(null);
		awaitCallback("cbWidgetStartReport");
		idleFor(300);
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("POST grayRelease/installed/")).count());
	}
}

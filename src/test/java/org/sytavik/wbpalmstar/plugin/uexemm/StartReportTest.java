/*
 * Tests the start report a page sends when created and on widgetStartReport, and what the plug-in
 * does with the answer written by answerStartReport. Covered: the signed request body with
 * location, and stored answer values kept per widget. Also covered: the exit dialog for a closed
 * widget or a failed forced connection, retry after failure, data erasure, a wrong app signature,
 * and analytics events sent after a report. Dialog messages are read through Robolectric's
 * AlertDialog shadow.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.sytavik.emm.standin.EMMServerStandIn;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.widgetone.uex11296876.R;

public class StartReportTest extends EMMTestBase {

	private static String status(String json) throws Exception {
		return new JSONObject(json).getString("status");
	}

	private static String message(Dialog dialog) {
		// The cast throws ClassCastException if the dialog shown is not an AlertDialog.
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void automaticReportSendsTheSignedMessageStoresTheAnswerAndAnswersThePage() throws Exception {
		// appParam is itself a JSON string, so getOnlineParams later returns the inner text with
		// its escapes undone.
		answerStartReport("{\"status\":\"ok\",\"widgetStatus\":\"001\",\"appParam\":\"{\\\"a\\\":1}\","
				+ "\"pushMes\":\"1\",\"widgetPlugins\":\"uexCamera\",\"widgetWnds\":\"settings\"}");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.5);
		location.setLongitude(9.25);
		// The simulated GPS fix is sent as the report's location field, written as
		// latitude,longitude, here 48.5,9.25.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		EMMWWidgetData root = widget("root", 0);
		EUExEMM page = page(root);
		assertEquals("ok", status(awaitCallback("onAutoStartReport")));
		// Splitting into at most three parts keeps any spaces inside the JSON body, which is the
		// third part after method and path.
		JSONObject sent = new JSONObject(server.requests.get(0).split(" ", 3)[2]);
		assertEquals("root", sent.getString("appId"));
		assertEquals("48.5,9.25", sent.getString("location"));
		// The sign is the MD5 of appId, app key and timestamp joined; for appId root, key key-root
		// and timestamp T that is the MD5 of rootkey-rootT. The next check shows the key itself is
		// never sent.
		assertEquals(MD5Encryption.getMD5Code("root" + root.m_appkey + sent.getString("timestamp")),
				sent.getString("sign"));
		assertFalse(server.requests.get(0).contains(root.m_appkey));
		assertTrue(page.getWidgetReportResult(null).contains("uexCamera"));
		assertEquals("{\"a\":1}", page.getOnlineParams(null));
		page.getDisablePlugins(null);
		assertEquals("uexCamera", awaitCallback("cbGetDisablePlugins"));
		page.getDisableWindows(null);
		assertEquals("settings", awaitCallback("cbGetDisableWindows"));
	}

	@Test
	public void manualReportAnswersItsCallbackAndASubWidgetKeepsItsOwnValues() throws Exception {
		// The root's automatic report stores root params; the second answer is meant for the sub
		// widget's manual report.
		answerStartReport("{\"status\":\"ok\",\"appParam\":\"root params\"}");
		EUExEMM root = page(widget("root", 0));
		awaitCallback("onAutoStartReport");
		answerStartReport("{\"status\":\"ok\",\"appParam\":\"sub params\"}");
		EUExEMM sub = page(widget("sub", 1));
		// The test waits for the sub widget's stored result rather than a callback, then idles 200
		// ms so any late write to the root's values would show before the checks.
		sub.widgetStartReport(null);
		await(() -> !sub.getWidgetReportResult(null).isEmpty());
		idleFor(200);
		assertEquals("sub params", sub.getOnlineParams(null));
		// Each widget keeps its own online params, so the sub's report leaves the root's
		// untouched.
		assertEquals("root params", root.getOnlineParams(null));
		// A manual report answers on cbWidgetStartReport. Since the server still answers with sub
		// params, the root's stored params now change to them.
		root.widgetStartReport(null);
		assertEquals("ok", status(awaitCallback("cbWidgetStartReport")));
		assertEquals("sub params", root.getOnlineParams(null));
	}

	@Test
	public void closedWidgetShowsTheExitDialogUntilStatusChecksAreDisabled() throws Exception {
		// widgetStatus 000 with closeHints shows the exit dialog carrying that text.
		answerStartReport("{\"status\":\"ok\",\"widgetStatus\":\"000\",\"closeHints\":\"Closed for maintenance\"}");
		EUExEMM page = page(widget("root", 0));
		Dialog exit = awaitDialog(null);
		assertEquals("Closed for maintenance", message(exit));
		exit.dismiss();
		// After disableCheckAppStatus the same closed answer brings up no new dialog, so the
		// latest dialog is still the dismissed one.
		page.disableCheckAppStatus(null);
		page.widgetStartReport(null);
		awaitCallback("cbWidgetStartReport");
		idleFor(300);
		assertFalse(exit.isShowing());
		assertSame(exit, org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}

	@Test
	public void forcedConnectionExitsOnAnErrorStatusAndRetriesWhenTheServerIsBack() throws Exception {
		EUExEMM page = page(widget("root", 0));
		awaitCallback("onAutoStartReport");
		// With isForceConnected set on the shared app status, both an error status and a lost
		// network end in an exit dialog.
		EMMAgent.getAppStatus().isForceConnected = true;
		answerStartReport("{\"status\":\"error\",\"info\":\"Device not allowed\"}");
		page.widgetStartReport(null);
		Dialog exit = awaitDialog(null);
		assertEquals("Device not allowed", message(exit));
		awaitCallback("cbWidgetStartReport");
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		page.widgetStartReport(null);
		// Passing the exit dialog skips it, so this waits for the new dialog about the missing
		// network. The network is then restored as a connected Wi-Fi.
		Dialog noNetwork = awaitDialog(exit);
		assertEquals(activity.getString(R.string.plugin_uexemm_mamfail_msg), message(noNetwork));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		exit = noNetwork;

		// A stopped server makes the report answer fail and show a dialog. Its positive button
		// retries, and the new server on the same port answers ok, recording the retry as its
		// first request.
		server.stop();
		page.widgetStartReport(null);
		Dialog failure = awaitDialog(exit);
		assertEquals("fail", status(awaitCallback("cbWidgetStartReport")));
		answerStartReport("{\"status\":\"ok\"}");
		server = new EMMServerStandIn(18090, serverFiles, startReport);
		server.start();
		((AlertDialog) failure).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("ok", status(awaitCallback("cbWidgetStartReport")));
		assertTrue(server.requests.get(0).startsWith("POST startReport/"));
	}

	@Test
	public void eraseDataErasesTheAppAndShowsItsDialog() throws Exception {
		// A file in the app's files folder shows whether erasing reaches the app's own data.
		File kept = new File(activity.getFilesDir(), "kept.txt");
		assertTrue(kept.createNewFile());
		answerStartReport("{\"status\":\"ok\",\"eraseData\":\"true\"}");
		EUExEMM page = page(widget("root", 0));
		Dialog erase = awaitDialog(null);
		assertTrue(message(erase).contains("erased"));
		// The erase is checked by waiting for the file to disappear rather than at the moment the
		// dialog shows.
		await(() -> !kept.exists());
		assertFalse(kept.exists());
		// After erasing, the stored report result is empty, and a sub widget's report ends in
		// finishWidget for that widget.
		assertEquals("", page.getWidgetReportResult(null));
		EUExEMM sub = page(widget("sub", 1));
		sub.widgetStartReport(null);
		await(() -> callbacks.contains("finishWidget sub"));
		assertTrue(callbacks.contains("finishWidget sub"));
	}

	@Test
	public void anotherSignatureStopsEMM() throws Exception {
		// A signing certificate other than the one set up makes the plug-in send nothing. A second
		// of idling gives any report the time it would need to reach the server.
		signApp(new byte[] { 1, 2, 3 });
		page(widget("root", 0));
		idleFor(1000);
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void eventsSetFromThePageReachTheServerWithTheNextAnalyticsPost() throws Exception {
		EUExEMM page = page(widget("root", 0));
		awaitCallback("onAutoStartReport");
		// The begin and end calls share the key r1; the post checked below carries a duration for
		// that event as well as the data of the single event.
		page.setEvent(new String[] { "opened", "{\"from\":\"menu\"}" });
		page.beginEvent(new String[] { "reading", "r1", "{}" });
		page.endEvent(new String[] { "reading", "r1" });
		// Analytics are looked for only after a report answered with reportMethod 0, then the test
		// waits for the POST.
		answerStartReport("{\"status\":\"ok\",\"reportMethod\":\"0\"}");
		page.widgetStartReport(null);
		awaitCallback("cbWidgetStartReport");
		await(() -> server.requests.toString().contains("POST analytics/"));
		String post = server.requests.stream().filter(r -> r.startsWith("POST analytics/")).findFirst().get();
		assertTrue(post.contains("\"eventId\":\"opened\"") && post.contains("menu"));
		assertTrue(post.contains("\"eventId\":\"reading\"") && post.contains("duration"));
	}
}

/*
 * Sets up each test in four steps: reset the plug-in's static agents, create a Robolectric
 * activity, replace the app's signature with a certificate from the test resources, and start a
 * local EMM server on a fixed port. The server is backed by a temporary files folder and a
 * start-report answer file. Pages are anonymous EUExEMM subclasses whose JavaScript callbacks and
 * widget finishes go into the shared callbacks list. The await helpers advance the main looper in
 * 20 ms steps and sleep between them, and give up after 15 seconds.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.emm.standin.EMMServerStandIn;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/** Starts EMM as the engine does, against the EMM stand-in, with the app signed as the settings say. */
@RunWith(RobolectricTestRunner.class)
public abstract class EMMTestBase {
	/**
	 * Holds the server's files, the start-report answer and each widget's folder, and is deleted
	 * after every test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Activity activity;
	protected EMMServerStandIn server;
	protected File serverFiles;
	protected File startReport;
	/**
	 * Synchronized because callbacks may be added from other threads while awaitCallback iterates
	 * it inside a synchronized block.
	 */
	protected final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUpEMM() throws Exception {
		// The agent lives in a static field, so without clearing it by reflection a test would
		// reuse the previous test's agent. The two statics below are reset for the same reason.
		Field agent = EMMAgent.class.getDeclaredField("sAgent");
		agent.setAccessible(true);
		agent.set(null, null);
		EMMAgent.checkAppStatus = true;
		AnalyticsAgent.analyticsThread = null;
		activity = Robolectric.setupActivity(Activity.class);
		// Runs after the activity exists because signApp reads the package info through the
		// activity's package manager.
		signApp(getClass().getClassLoader().getResourceAsStream("app-signing-cert.der").readAllBytes());
		serverFiles = tmp.newFolder("server");
		startReport = new File(tmp.getRoot(), "startReport.json");
		// The server serves files from serverFiles and answers start reports with the contents of
		// startReport, which answerStartReport can rewrite at any point in a test.
		server = new EMMServerStandIn(18090, serverFiles, startReport);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Reinstalling the changed package info makes later signature lookups for this package return
	 * only the given certificate.
	 */
	protected void signApp(byte[] cert) throws Exception {
		PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		info.signatures = new Signature[] { new Signature(cert) };
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	protected void answerStartReport(String json) throws Exception {
		Files.write(startReport.toPath(), json.getBytes("UTF-8"));
	}

	/**
	 * Each widget gets a new folder named after its appId, with a trailing separator. Calling this
	 * twice with the same appId in one test fails, since newFolder refuses an existing folder.
	 */
	protected EMMWWidgetData widget(String appId, int type) throws Exception {
		EMMWWidgetData wData = new EMMWWidgetData();
		wData.m_appId = appId;
		wData.m_appkey = "key-" + appId;
		wData.m_channelCode = "0";
		wData.m_ver = "1.0.0";
		wData.m_wgtType = type;
		wData.m_widgetPath = tmp.newFolder("widget-" + appId).getAbsolutePath() + "/";
		return wData;
	}

	/** The plug-in of a page, whose callbacks the test receives. */
	protected EUExEMM page(EMMWWidgetData wData) {
		// Records what the page would hand to its web view or the engine. A finish is recorded as
		// "finishWidget " followed by the appId, the form tests wait for.
		return new EUExEMM(activity, wData) {
			@Override
			public void onCallback(String js) {
				callbacks.add(js);
			}

			@Override
			public void finishWidget(String resultInfo, String appId, boolean animate) {
				callbacks.add("finishWidget " + appId);
			}
		};
	}

	/** Runs the main looper until the page's function gets its JSON argument. */
	protected String awaitCallback(String function) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			synchronized (callbacks) {
				for (Iterator<String> it = callbacks.iterator(); it.hasNext();) {
					String js = it.next();
					if (js.contains("uexEMM." + function + "(")) {
						// Removing the matched entry means a later wait for the same function sees
						// only a newer callback.
						it.remove();
						// Takes the text between "function(" and the last ");}", wraps it in
						// brackets and parses it as a JSON array, so quoting and escapes are
						// undone. For example, uexEMM.cbFileEncrypt("/tmp/x");} gives the argument
						// "/tmp/x" in quotes, the array ["/tmp/x"], and the result /tmp/x.
						String arg = js.substring(js.indexOf(function + "(") + function.length() + 1, js.lastIndexOf(");}"));
						return new JSONArray("[" + arg + "]").getString(0);
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no callback " + function);
	}

	/** Runs the main looper until a dialog other than previous shows. */
	protected Dialog awaitDialog(Dialog previous) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only the latest dialog is looked at. Passing the previous dialog skips it while it
			// is still the latest, so the wait is for a newer one.
			if (dialog != null && dialog != previous && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog");
	}

	/** Runs the main looper until the condition holds. */
	protected void await(BooleanSupplier condition) throws Exception {
		// The condition is checked before any idling, so one that already holds returns at once.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition never held");
			}
			idleFor(20);
		}
	}

	/**
	 * Sleeping between looper steps gives background threads real time to run, since idleFor only
	 * advances the main looper's clock.
	 */
	protected void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}

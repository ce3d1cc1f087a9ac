package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.emm.standin.EMMServerStandIn;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * The engine's part, as a page would use the plug-in: the root widget's page starts EMM against
 * the EMM stand-in, logs in, asks for the login property and closes. Each JavaScript callback is
 * printed by the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EMMExample {

	@Test
	public void run() throws Exception {
		EMMServerStandIn server = new EMMServerStandIn(18090, new File("."), null);
		server.start();
		Activity activity = Robolectric.setupActivity(Activity.class);
		// the app as it is installed: signed with its certificate
		PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		// The installed package info gets the certificate from the test resources as its only
		// signature; installing it again makes the package manager report that signature.
		info.signatures = new Signature[] { new Signature(
				getClass().getClassLoader().getResourceAsStream("app-signing-cert.der").readAllBytes()) };
		shadowOf(activity.getPackageManager()).installPackage(info);

		EMMWWidgetData root = new EMMWWidgetData();
		root.m_appId = "11296876";
		root.m_appkey = "example-app-key";
		root.m_ver = "1.0.0";
		root.m_channelCode = "0";
		root.m_wgtType = 0;
		root.m_widgetPath = activity.getFilesDir() + "/widget/";
		// This is the first page made, so it reads the settings and starts EMM; m_wgtType 0 makes
		// it the root widget's page.
		EUExEMM page = new EUExEMM(activity, root);
		// EMM posts its results to the main looper, and under Robolectric that looper only runs
		// when idled, so each step is given time here.
		runMainLooper(3000);
		page.login(new String[] { "{\"loginName\":\"alice\",\"password\":\"secret\",\"domainName\":\"example\"}" });
		runMainLooper(2000);
		page.getLoginProperty(new String[0]);
		runMainLooper(2000);
		page.clean();
		server.stop();
	}

	private static void runMainLooper(long millis) throws InterruptedException {
		// Idles the main looper about every 50 ms until millis have passed; 3000 gives at most
		// about 60 rounds.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}

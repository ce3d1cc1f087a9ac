/*
 * Tests the account functions of the page plug-in against a local EMM server. Each test starts a
 * root page and waits for its automatic start report. It then calls a page function and reads the
 * JSON that the matching callback receives. Login is checked three ways: online, offline from what
 * the online login stored, and with a CA certificate fetched after a code dialog. The other
 * account calls are checked to answer with what the server echoes back. Turning the network off
 * stays in effect for the rest of the test, so later calls take their offline paths.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.widgetone.uex11296876.R;

public class AccountTest extends EMMTestBase {
	private static final String LOGIN = "{\"loginName\":\"alice\",\"password\":\"secret\",\"domainName\":\"corp\"}";
	private static final String CA_CERT = "{\"isCaAuth\":true,\"caUrl\":\"http://127.0.0.1:18090/emm/\"}";

	/**
	 * Waiting for onAutoStartReport first keeps the automatic report's callback and requests out
	 * of the way before a test calls into the page.
	 */
	private EUExEMM startedPage() throws Exception {
		EUExEMM page = page(widget("root", 0));
		awaitCallback("onAutoStartReport");
		return page;
	}

	/**
	 * Parses the single argument of the named callback as a JSON object. If the callback never
	 * comes, awaitCallback fails with an AssertionError after its wait.
	 */
	private JSONObject answer(String function) throws Exception {
		return new JSONObject(awaitCallback(function));
	}

	/**
	 * Setting the active network info to null makes the plug-in see no connection, which sends
	 * login and getLoginProperty down their offline paths in these tests.
	 */
	private void networkOff() {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	@Test
	public void onlineLoginKeepsTheTokenAndTheOfflineLoginAnswersFromTheStore() throws Exception {
		EUExEMM page = startedPage();
		page.login(new String[] { LOGIN });
		JSONObject online = answer("cbLogin");
		String token = online.getJSONObject("info").getString("accessToken");
		assertEquals("ok", online.getString("status"));
		assertEquals(token, page.getAccessToken(null));
		// kept salted: the same login is kept under another hash each time
		String kept = SharedPrefUtils.getString(activity, "loginInfo", "corp");
		page.login(new String[] { LOGIN });
		answer("cbLogin");
		assertNotEquals(kept, SharedPrefUtils.getString(activity, "loginInfo", "corp"));

		// Offline, the same credentials are answered from the stored login, with the first online
		// token and isOfflineLogin as the string "true". A wrong password gets the offline-login
		// error text instead.
		networkOff();
		page.login(new String[] { LOGIN });
		JSONObject offline = answer("cbLogin");
		assertEquals("true", offline.getString("isOfflineLogin"));
		assertEquals(token, offline.getJSONObject("info").getString("accessToken"));
		page.login(new String[] { LOGIN.replace("secret", "wrong") });
		assertEquals(activity.getString(R.string.plugin_uexemm_offline_login_error), answer("cbLogin").getString("info"));
	}

	@Test
	public void caLoginNeedsANameThenDownloadsTheCertificateAndLogsIn() throws Exception {
		EUExEMM page = startedPage();
		// A CA login without a loginName is rejected with the parameter error before any
		// certificate step.
		page.login(new String[] { "{\"password\":\"secret\"}", CA_CERT });
		assertEquals(activity.getString(R.string.plugin_uexemm_parm_error), answer("cbLogin").getString("info"));

		// The server fetches the certificate under the code typed into the dialog, so the file is
		// written under that same code; the three bytes are arbitrary.
		Files.write(new File(serverFiles, "2468.p12").toPath(), new byte[] { 7, 7, 7 });
		page.login(new String[] { LOGIN, CA_CERT });
		// Passing null takes the first dialog that shows, here the one asking for the user's
		// certificate code.
		Dialog dialog = awaitDialog(null);
		((EditText) dialog.findViewById(R.id.plugin_uexemm_query_user_cert_code)).setText("2468");
		dialog.findViewById(R.id.plugin_uexemm_query_ueser_cert_btn).performClick();
		assertEquals("ok", answer("cbLogin").getString("status"));
		// Requests are recorded as method, path, a space and the body, so this entry is a GET with
		// nothing after the path.
		assertTrue(server.requests.contains("GET queryCert/2468 "));
	}

	@Test
	public void loginPropertyOnlineOfflineAndCached() throws Exception {
		EUExEMM page = startedPage();
		// An empty argument array fetches the property online; appId comes from the widget the
		// page was built with.
		page.getLoginProperty(new String[0]);
		JSONObject online = answer("cbGetLoginProperty");
		assertEquals("root", online.getJSONObject("info").getString("appId"));
		// Asking for offline data gives exactly the online answer, which shows that answer was
		// kept.
		page.getLoginProperty(new String[] { "{\"isGetOfflineData\":true}" });
		assertEquals(online.toString(), answer("cbGetLoginProperty").toString());
		networkOff();
		page.getLoginProperty(new String[0]);
		JSONObject offline = answer("cbGetLoginProperty");
		// JSONObject.remove returns the removed value. That both checks the offline flag and drops
		// it before comparing the rest with the online answer.
		assertEquals("true", offline.remove("isOfflineLogin"));
		assertEquals(online.toString(), offline.toString());
	}

	@Test
	public void accountCallsAnswerWithTheServersReplyToWhatWasSent() throws Exception {
		EUExEMM page = startedPage();
		// The server echoes the fields it was sent, so each check reads a sent value back from
		// info. The second regist, missing a password, gets the server's error text instead.
		page.regist(new String[] { "{\"loginName\":\"bob\",\"password\":\"p\"}" });
		assertEquals("bob", answer("cbRegist").getJSONObject("info").getString("loginName"));
		page.regist(new String[] { "{\"loginName\":\"bob\"}" });
		assertEquals("password is required", answer("cbRegist").getString("info"));
		page.ssoLogin(new String[] { "{\"loginName\":\"bob\"}" });
		// For SSO and binding the token sits at the top level of the answer, not under info, and
		// the page keeps it as its access token.
		assertEquals(answer("cbSsoLogin").getString("accessToken"), page.getAccessToken(null));
		page.bindUserRelation(new String[] { "{\"loginName\":\"bob\"}" });
		assertEquals(answer("cbBindUserRelation").getString("accessToken"), page.getAccessToken(null));
		page.releaseUserRelation(new String[] { "{\"loginName\":\"bob\"}" });
		assertEquals("bob", answer("cbReleaseUserRelation").getJSONObject("info").getString("loginName"));
		page.changePassword(new String[] { "{\"oldPassword\":\"p\",\"newPassword\":\"q\"}" });
		assertEquals("q", answer("cbChangePassword").getJSONObject("info").getString("newPassword"));
		page.validateCode(new String[] { "{\"mobile\":\"555\"}" });
		assertEquals("555", answer("cbValidateCode").getJSONObject("info").getString("mobile"));
		page.validateBindCode(new String[] { "{\"mobile\":\"555\",\"code\":\"9\"}" });
		assertEquals("9", answer("cbValidateBindCode").getJSONObject("info").getString("code"));
		page.boundOtherInfo(new String[] { "{\"email\":\"b@example.org\"}" });
		assertEquals("b@example.org", answer("cbBoundOtherInfo").getJSONObject("info").getString("email"));
		// The logout answer carries the same token the page still reports after the call.
		page.logout(null);
		assertEquals(page.getAccessToken(null), answer("cbLogout").getJSONObject("info").getString("accessToken"));

		// The verification image is fetched from the server's files folder to a local path named
		// in the callback; comparing bytes shows it was stored unchanged.
		byte[] image = { 9, 8, 7 };
		Files.write(new File(serverFiles, "verificationImage.jpg").toPath(), image);
		page.getVerificationImage(null);
		String imagePath = answer("cbGetVerificationImage").getJSONObject("info").getString("imagePath");
		assertArrayEquals(image, Files.readAllBytes(new File(imagePath).toPath()));
	}
}

package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.widgetone.uex11296876.R;

public class FileJobsTest extends EMMTestBase {

	@Test
	public void fileEncryptAndDecryptInPlaceAndToACopy() throws Exception {
		EMMWWidgetData root = widget("root", 0);
		EUExEMM page = page(root);
		byte[] plain = "a page's private data".getBytes("UTF-8");
		File file = new File(root.m_widgetPath, "data.txt");
		Files.write(file.toPath(), plain);

		// With one path, encryption works in place: the callback names the same file and its bytes
		// change.
		page.fileEncrypt(new String[] { "wgt://data.txt" });
		assertEquals(file.getAbsolutePath(), awaitCallback("cbFileEncrypt"));
		byte[] encrypted = Files.readAllBytes(file.toPath());
		assertFalse(Arrays.equals(plain, encrypted));

		File copy = new File(root.m_widgetPath, "copy.txt");
		// With a second path, the plain text goes to that copy and the encrypted source is left as
		// it was.
		page.fileDecrypt(new String[] { "wgt://data.txt", "file://" + copy.getAbsolutePath() });
		assertEquals(copy.getAbsolutePath(), awaitCallback("cbFileDecrypt"));
		assertArrayEquals(plain, Files.readAllBytes(copy.toPath()));
		assertArrayEquals(encrypted, Files.readAllBytes(file.toPath()));

		// A bare absolute path is accepted as the destination too, and naming the source itself
		// decrypts in place.
		page.fileDecrypt(new String[] { "wgt://data.txt", file.getAbsolutePath() });
		assertEquals(file.getAbsolutePath(), awaitCallback("cbFileDecrypt"));
		assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void pathsThatAreEmptyOfAnotherFormOrMissingAnswerEmpty() throws Exception {
		EUExEMM page = page(widget("root", 0));
		// An empty first path answers empty; the next two calls answer empty for an unknown scheme
		// and for a missing file.
		page.fileDecrypt(new String[] { "", "wgt://x" });
		assertEquals("", awaitCallback("cbFileDecrypt"));
		page.fileEncrypt(new String[] { "abc://x" });
		assertEquals("", awaitCallback("cbFileEncrypt"));
		page.fileEncrypt(new String[] { "wgt://missing.txt" });
		assertEquals("", awaitCallback("cbFileEncrypt"));
	}

	@Test
	public void storedValues() throws Exception {
		EUExEMM page = page(widget("root", 0));
		awaitCallback("onAutoStartReport");
		// The first recorded request is the automatic start report, posted under the page's soft
		// token.
		assertTrue(server.requests.get(0).startsWith("POST startReport/" + page.getSoftToken(null) + " "));
		JSONObject info = new JSONObject(page.getWidgetInfo(null));
		assertEquals("root", info.getString("appId"));
		assertEquals("key-root", info.getString("appKey"));
		assertEquals(activity.getString(R.string.plugin_uexemm_tenant_account), page.getTenantAccount(null));
		page.login(new String[] { "{\"loginName\":\"alice\",\"password\":\"secret\"}" });
		awaitCallback("cbLogin");
		assertFalse(page.getAccessToken(null).isEmpty());
		// After removeAccessToken the token reads back as an empty string, not null.
		page.removeAccessToken(null);
		assertEquals("", page.getAccessToken(null));
	}
}

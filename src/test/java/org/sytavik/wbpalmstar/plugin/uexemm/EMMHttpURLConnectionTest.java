/*
 * Exercises the static HTTP helper directly, without a page: a form POST, file downloads, a call
 * to a stopped server, and HTTPS with a client certificate. Every test calls init first because
 * the helper's URL getters are read only after it. The HTTPS test runs its own TLS server on a
 * free port that demands a client certificate. It records the subject of the certificate
 * presented, once for a configured certificate and once for a CA user's certificate.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.WidgetStartUpVO;

public class EMMHttpURLConnectionTest extends EMMTestBase {

	/**
	 * Both calls run before any URL getter is read, and EUExUtil.getString below also relies on
	 * the init with the activity.
	 */
	private void init() {
		EUExUtil.init(activity);
		EMMHttpURLConnection.initUrl();
	}

	@Test
	public void formPostAndFileDownloadReachTheServer() throws Exception {
		init();
		// The pairs are form-encoded: the space becomes + and & becomes %26, so the value cannot
		// split into a second field. The server echoes the fields, so parsing loginName from the
		// result gives back the raw value.
		WidgetStartUpVO answer = EMMHttpURLConnection.sendPostDataByNameValuePair(activity, null,
				EMMHttpURLConnection.getUrlLogin() + "token",
				EMMDataParser.parseJson2NameValuePairs("{\"loginName\":\"a b&c\",\"password\":\"p\"}"), false);
		assertEquals("POST login/token loginName=a+b%26c&password=p", server.requests.get(0));
		assertEquals(0, answer.getErrorCode());
		assertEquals("a b&c", EMMDataParser.parseValueFromV3Result(answer.getResult(), "loginName"));

		byte[] served = { 1, 2, 3, 4, 5 };
		Files.write(new File(serverFiles, "a.bin").toPath(), served);
		File saved = tmp.newFile();
		String files = EUExUtil.getString("plugin_uexemm_emm_server_url") + "files/";
		// Returns true and writes the body into the target file when the server has the file, and
		// false for one it does not serve; both calls use the same target.
		assertTrue(EMMHttpURLConnection.getGetFileData(activity, null, files + "a.bin", saved));
		assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
		assertFalse(EMMHttpURLConnection.getGetFileData(activity, null, files + "missing.bin", saved));
	}

	@Test
	public void stoppedServerGivesAnEmptyResultAndANegativeCode() throws Exception {
		init();
		// With nothing listening, getGetData returns an empty result and a negative error code
		// rather than throwing.
		server.stop();
		WidgetStartUpVO answer = EMMHttpURLConnection.getGetData(activity, null,
				EMMHttpURLConnection.getUrlStartReport() + "token");
		assertEquals("", answer.getResult());
		assertTrue(answer.getErrorCode() < 0);
	}

	@Test
	public void httpsPresentsTheClientCertificate() throws Exception {
		init();
		File clientCert = tmp.newFile("client.p12");
		Files.write(clientCert.toPath(), resource("client.p12"));
		File trustStore = tmp.newFile("truststore.p12");
		Files.write(trustStore.toPath(), resource("truststore.p12"));
		// The JVM-wide trust store lets the client trust the test server's certificate. These
		// system properties stay set for any later test in the same JVM.
		System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		EMMHttpURLConnection.setCertificate(true, "secret", clientCert.getAbsolutePath(), activity);

		KeyStore serverKey = KeyStore.getInstance("PKCS12");
		serverKey.load(getClass().getClassLoader().getResourceAsStream("server.p12"), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKey, "secret".toCharArray());
		final AtomicReference<String> presented = new AtomicReference<String>();
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// This trust manager accepts any client chain and only records the subject of its first
		// certificate, so the test checks which certificate was sent, not whether it is valid.
		sslContext.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				presented.set(chain[0].getSubjectX500Principal().getName());
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		final SSLServerSocket serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(0);
		// With client auth required, the handshake fails unless the client sends a certificate, so
		// presented is set only when one was offered.
		serverSocket.setNeedClientAuth(true);
		new Thread() {
			public void run() {
				// Accepts exactly two connections, one per request below, and answers each with an
				// empty HTTP 200. Errors are printed and the loop goes on.
				for (int i = 0; i < 2; i++) {
					try (SSLSocket socket = (SSLSocket) serverSocket.accept()) {
						socket.startHandshake();
						socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		String url = "https://127.0.0.1:" + serverSocket.getLocalPort() + "/";
		assertEquals(200, EMMHttpURLConnection.getHttpURLConnection(activity, url, 10000, false).getResponseCode());
		assertEquals("CN=uexEMM test client", presented.getAndSet(null));

		// a CA login presents the user's certificate instead
		EMMHttpURLConnection.setCertificate(false, null, null, null);
		AppCanCertVO userCert = new AppCanCertVO("{\"isCaAuth\":true,\"certPassword\":\"secret\"}");
		userCert.setCertPath(clientCert.getAbsolutePath());
		EMMHttpURLConnection.setAppCanCertificate(userCert);
		assertEquals(200, EMMHttpURLConnection.getHttpURLConnection(activity, url, 10000, true).getResponseCode());
		assertEquals("CN=uexEMM test client", presented.get());
		serverSocket.close();
	}

	/**
	 * Reads a test resource from the classpath. getResourceAsStream returns null for a missing
	 * name, which would surface here as a NullPointerException.
	 */
	private byte[] resource(String name) throws Exception {
		return getClass().getClassLoader().getResourceAsStream(name).readAllBytes();
	}
}

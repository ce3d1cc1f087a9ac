/*
 * initUrl must run before the URL getters, or their URLs begin with "null". Both request helpers
 * open connections through connect: a content type means a POST of a UTF-8 body, and null means a
 * GET. request returns the body in a WidgetStartUpVO, or error code -1, while requestFile streams
 * a 200 answer into a file. Over https the connection presents the PKCS12 client certificate from
 * setCertificate, or for CA requests the certificate from setAppCanCertificate. The last
 * connection opened is kept so that close can disconnect it.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.NameValuePair;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.WidgetStartUpVO;

/**
 * The requests to the EMM server. Every URL is the server's base URL from the settings file plus
 * a path; the callers append the soft token to most of them.
 */
public class EMMHttpURLConnection {
	/**
	 * Connect and read timeout in milliseconds, 30 seconds, for the requests made here.
	 */
	private static final int TIMEOUT = 30000;
	private static final String FORM = "application/x-www-form-urlencoded";

	private static String sBaseUrl;
	/**
	 * Client-certificate factory for https; null when none is set or loading it failed, and the
	 * platform default is used then.
	 */
	private static SSLSocketFactory sCertSocketFactory;
	private static AppCanCertVO sAppCanCert;
	/**
	 * The last connection opened from any thread; it is not cleared after its request ends.
	 */
	private static HttpURLConnection sConnection;

	public static void initUrl() {
		sBaseUrl = EUExUtil.getString("plugin_uexemm_emm_server_url");
	}

	public static String getUrlStartReport() {
		return sBaseUrl + "startReport/";
	}

	public static String getUrlErrorReport() {
		return sBaseUrl + "errorReport/";
	}

	public static String getUrlGetLoginProperty() {
		return sBaseUrl + "loginProperty/{appId}";
	}

	public static String getUrlRegist() {
		return sBaseUrl + "regist";
	}

	public static String getUrlLoginInterface() {
		// Only the path, without the base; getUrlLogin adds the base.
		return "login/";
	}

	public static String getUrlLogin() {
		return sBaseUrl + getUrlLoginInterface();
	}

	public static String getUrlSSLogin() {
		return sBaseUrl + "ssoLogin/";
	}

	public static String getUrlBindUserRelation() {
		return sBaseUrl + "bindUserRelation/";
	}

	public static String getUrlValidateCode() {
		return sBaseUrl + "validateCode/";
	}

	public static String getUrlBoundOtherInfo() {
		return sBaseUrl + "boundOtherInfo/";
	}

	public static String getUrlValidateBindCode() {
		return sBaseUrl + "validateBindCode/";
	}

	public static String getUrlLogout() {
		return sBaseUrl + "logout/";
	}

	public static String getUrlGetVerificationImage() {
		return sBaseUrl + "verificationImage/";
	}

	public static String getUrlChangePassword() {
		return sBaseUrl + "changePassword/";
	}

	public static String getUrlReleaseUserRelation() {
		return sBaseUrl + "releaseUserRelation/";
	}

	public static String getUrlQuertyCert() {
		return sBaseUrl + "queryCert/";
	}

	public static String getUrlAnalytics() {
		return sBaseUrl + "analytics/";
	}

	public static String getUrlFreeGrayRelease() {
		return sBaseUrl + "grayRelease/free/";
	}

	public static String getUrlGrayReleaseInstalled() {
		return sBaseUrl + "grayRelease/installed/";
	}

	/** With isCertificate, the PKCS12 file at path is the client certificate for https. */
	public static void setCertificate(boolean isCertificate, String password, String path, Context context) {
		// Cleared first, so isCertificate false or a failed load leaves no earlier certificate in
		// use. A failure is only logged, and https then goes without a client certificate.
		sCertSocketFactory = null;
		if (isCertificate) {
			try {
				sCertSocketFactory = getSocketFactory(context, path, password);
			} catch (Exception e) {
				LogUtils.oe("setCertificate", e);
			}
		}
	}

	/** The certificate that CA logins present. */
	public static void setAppCanCertificate(AppCanCertVO certInfo) {
		sAppCanCert = certInfo;
	}

	private static SSLSocketFactory getSocketFactory(Context context, String path, String password)
			throws Exception {
		// A path that starts with SafetyVerify.ASSET_PREFIX names an asset, opened after stripping
		// that prefix; any other path is read as a file.
		InputStream in = path.startsWith(SafetyVerify.ASSET_PREFIX)
				? context.getAssets().open(path.substring(SafetyVerify.ASSET_PREFIX.length()))
				: new FileInputStream(path);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try {
			// The stream is closed even when a wrong password makes load throw.
			keyStore.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// The same password opens the store and its key; null trust managers keep the platform's
		// default server check.
		sslContext.init(kmf.getKeyManagers(), null, null);
		return sslContext.getSocketFactory();
	}

	/**
	 * Opens the connection that every request uses: for https it presents the client certificate,
	 * or with isCaAuth the user's CA certificate.
	 */
	public static HttpURLConnection getHttpURLConnection(Context context, String url, int timeout,
			boolean isCaAuth) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if (connection instanceof HttpsURLConnection) {
			SSLSocketFactory factory = sCertSocketFactory;
			// A CA request reloads the PKCS12 from sAppCanCert on each call, in place of the
			// client certificate, so setAppCanCertificate must have run first; plain http gets no
			// certificate.
			if (isCaAuth) {
				factory = getSocketFactory(context, sAppCanCert.getCertPath(), sAppCanCert.getCertPassword());
			}
			if (factory != null) {
				((HttpsURLConnection) connection).setSSLSocketFactory(factory);
			}
		}
		sConnection = connection;
		return connection;
	}

	public static WidgetStartUpVO sendPostData(Context context, EMMWWidgetData wData, String url, String data) {
		return request(context, url, "application/json", data, false);
	}

	public static WidgetStartUpVO sendPostDataByNameValuePair(Context context, EMMWWidgetData wData,
			String url, List<NameValuePair> nameValuePairs, boolean isCaAuth) {
		return request(context, url, FORM, encode(nameValuePairs), isCaAuth);
	}

	public static WidgetStartUpVO getGetData(Context context, EMMWWidgetData wData, String url) {
		return request(context, url, null, null, false);
	}

	/** POSTs the pairs with that content type and saves the answer to file. */
	public static boolean getGetFileData(Context context, EMMWWidgetData wData, String url,
			List<NameValuePair> nameValuePairs, String contentType, File file) {
		return requestFile(context, url, contentType, encode(nameValuePairs), file);
	}

	/** GETs url and saves the answer to file. */
	public static boolean getGetFileData(Context context, EMMWWidgetData wData, String url, File file) {
		return requestFile(context, url, null, null, file);
	}

	/** Disconnects the request under way. */
	public static void close() {
		// Read into a local once, so another thread replacing the field between the check and the
		// call can't make disconnect run on null.
		HttpURLConnection connection = sConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	private static String encode(List<NameValuePair> nameValuePairs) {
		StringBuilder sb = new StringBuilder();
		if (nameValuePairs != null) {
			try {
				for (NameValuePair pair : nameValuePairs) {
					// Pairs are joined with '&' after both sides are URL-encoded, so (a, "x y")
					// and (b, 1) give "a=x+y&b=1". A null value becomes "null", and a null list
					// gives an empty body.
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e); // every Java platform has UTF-8
			}
		}
		return sb.toString();
	}

	/** A POST of body with contentType, or a GET where contentType is null. */
	private static HttpURLConnection connect(Context context, String url, String contentType,
			String body, boolean isCaAuth) throws Exception {
		HttpURLConnection connection = getHttpURLConnection(context, url, TIMEOUT, isCaAuth);
		// A null contentType leaves the default GET with no body. For a POST, doOutput is set
		// before getOutputStream, and the charset is appended, as in "application/json;
		// charset=UTF-8". The body is written before the answer is read.
		if (contentType != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		return connection;
	}

	private static WidgetStartUpVO request(Context context, String url, String contentType,
			String body, boolean isCaAuth) {
		// On success the body becomes the result. On any exception, the error code is -1 and no
		// result is set, so callers get a VO instead of an exception; this includes the
		// IOException that getInputStream throws for a 4xx or 5xx status.
		WidgetStartUpVO startUpInfo = new WidgetStartUpVO();
		HttpURLConnection connection = null;
		try {
			connection = connect(context, url, contentType, body, isCaAuth);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(connection.getInputStream(), out);
			startUpInfo.setResult(out.toString("UTF-8"));
		} catch (Exception e) {
			LogUtils.oe("request " + url, e);
			startUpInfo.setErrorCode(-1);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return startUpInfo;
	}

	private static boolean requestFile(Context context, String url, String contentType, String body,
			File file) {
		HttpURLConnection connection = null;
		try {
			connection = connect(context, url, contentType, body, false);
			// Any status but 200, 204 included, returns false before the file is opened, so an
			// existing file is left as it was.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// Opening the stream here truncates an existing file; copy closes both streams.
			copy(connection.getInputStream(), new FileOutputStream(file));
			return true;
		} catch (Exception e) {
			LogUtils.oe("requestFile " + url, e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Closes both streams in its finally, so callers hand over streams they no longer need; data
	 * moves in 4 KB chunks.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}

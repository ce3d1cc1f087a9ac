/*
 * Holds CA login data: the JSON constructor fills the flag, URL and password, while user name and
 * certificate path are set afterwards.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;

/** What a CA login carries: read from the login's certificate JSON. */
public class AppCanCertVO {
	private boolean isCaAuth;
	private String caUrl;
	private String certPassword;
	private String userName;
	private String certPath;

	public AppCanCertVO() {
	}

	public AppCanCertVO(String certInfo) {
		// Only the text "true", in any case, gives true; a missing key reads as "" and so gives
		// false.
		isCaAuth = Boolean.parseBoolean(StringUtils.getString(certInfo, "isCaAuth"));
		// Absent keys read as "", not null.
		caUrl = StringUtils.getString(certInfo, "caUrl");
		certPassword = StringUtils.getString(certInfo, "certPassword");
	}

	public boolean getIsCaAuth() {
		return isCaAuth;
	}

	public String getCaUrl() {
		return caUrl;
	}

	public String getCertPassword() {
		return certPassword;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCertPath() {
		return certPath;
	}

	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}
}

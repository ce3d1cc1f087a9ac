/*
 * Holds twelve public feature switches, each false until assigned.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class AppStatusVO {
	public boolean widgetStatus;
	public boolean isOfflineLogin;
	public boolean startReport;
	public boolean isCheckAppSign;
	public boolean isCertificate;
	public boolean isPatchUpdate;
	public boolean isForceConnected;
	public boolean widgetPush;
	public boolean appUpdate;
	public boolean widgetParam;
	public boolean widgetAnalytics;
	public boolean checkRoot;
}

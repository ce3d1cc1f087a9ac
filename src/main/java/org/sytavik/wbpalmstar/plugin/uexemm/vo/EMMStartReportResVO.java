package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/** The start report's answer: each field is read from the JSON key of the same name. */
public class EMMStartReportResVO {
	/**
	 * Fields must stay public and be String or boolean for parseStartReportJsonResult to fill
	 * them.
	 */
	public String status;
	public String info;
	/** "upgrade" or "patch" */
	public String pkgType;
	public String forceUpdate;
	public String needConfirm;
	public String newAppUrl;
	/** the offered version */
	public String version;
	/** the gray release that offers the version to this device */
	public String strategyId;
	/** "000": the widget is closed */
	public String widgetStatus;
	public String closeHints;
	public String eraseData;
	public String pushMes;
	public String appParam;
	public String widgetPlugins;
	public String widgetWnds;
	public String reportMethod;
	/**
	 * A missing key reads as false here, and as "" for each String field.
	 */
	public boolean enableScreenShot;
}

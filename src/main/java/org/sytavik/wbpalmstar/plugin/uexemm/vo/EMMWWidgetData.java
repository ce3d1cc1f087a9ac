/*
 * Carries a widget's identity, version and folder, read by the token, signing and path helpers.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class EMMWWidgetData {
	public String m_appId;
	public String m_appkey;
	public String m_channelCode;
	public String m_ver;
	/** 0 is the root widget */
	public int m_wgtType;
	public String m_widgetPath;
}

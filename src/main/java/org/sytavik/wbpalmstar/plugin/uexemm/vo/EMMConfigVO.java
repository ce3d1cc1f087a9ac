/*
 * Holds three public upgrade and patch flags, each false until assigned.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class EMMConfigVO {
	public boolean isShowUpgradeAuto;
	public boolean isShowUpgradeManual;
	public boolean isRealTimePatchUpdate;
}

/*
 * Holds one flag, isGetOfflineData, false until set.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class LoginPropertyOptionVO {
	private boolean isGetOfflineData;

	public boolean isGetOfflineData() {
		return isGetOfflineData;
	}

	public void setGetOfflineData(boolean isGetOfflineData) {
		this.isGetOfflineData = isGetOfflineData;
	}
}

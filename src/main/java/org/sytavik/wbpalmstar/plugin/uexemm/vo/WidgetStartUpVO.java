package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class WidgetStartUpVO {
	/** the answer's body; empty when the request failed */
	private String result = "";
	/** 0 for an answer, negative for a failure */
	private int errorCode;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}

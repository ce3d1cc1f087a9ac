package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;

/** Takes the plug-ins and windows that a start report disables. */
public interface StartReportResultListener {
	/**
	 * spName names the preferences file that the widget's data go to.
	 */
	void disablePlugins(Context context, int wgtType, String plugins, String spName);

	void disableWindows(Context context, int wgtType, String windows, String spName);
}

package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class StartReportTest extends EMMTestBase {

	@Test
	public void automaticReportStoresTheAnswerAndAnswersThePage() throws Exception {
		answerStartReport("{\"status\":\"ok\",\"widgetStatus\":\"001\",\"appParam\":\"{\\\"a\\\":1}\","
				+ "\"pushMes\":\"1\",\"widgetPlugins\":\"uexCamera\",\"widgetWnds\":\"settings\"}");
		EMMWWidgetData root = widget("root", 0);
		EUExEMM page = page(root);
		assertEquals("ok", new org.json.JSONObject(awaitCallback("onAutoStartReport")).getString("status"));
		assertTrue(page.getWidgetReportResult(null).contains("uexCamera"));
		assertEquals("{\"a\":1}", page.getOnlineParams(null));
		page.getDisablePlugins(null);
		assertEquals("uexCamera", awaitCallback("cbGetDisablePlugins"));
		page.getDisableWindows(null);
		assertEquals("settings", awaitCallback("cbGetDisableWindows"));
	}
}

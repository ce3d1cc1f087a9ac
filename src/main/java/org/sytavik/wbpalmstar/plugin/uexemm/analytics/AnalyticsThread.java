/*
 * Each round takes the widget's events out of AnalyticsAgent, which forgets them, so an event is
 * posted at most once and a round with none posts nothing. The events go as one JSON array to the
 * analytics URL plus the widget's soft token. An interrupt during the sleep, or one seen between
 * rounds, ends the thread; this is how SubWidgetAnalyticsThread.stopSelf stops it.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import org.json.JSONArray;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * Posts the widget's recorded events to the server: once when reportMethod is 0, else again
 * every reportMethod minutes until interrupted.
 */
public class AnalyticsThread extends Thread {
	private Context mContext;
	private EMMWWidgetData mWData;
	private int mReportMethod;

	public AnalyticsThread(Context context, EMMWWidgetData wData, int reportMethod) {
		mContext = context;
		mWData = wData;
		mReportMethod = reportMethod;
	}

	@Override
	public void run() {
		do {
			JSONArray events = AnalyticsAgent.takeEvents(mWData.m_appId);
			if (events != null) {
				String url = EMMHttpURLConnection.getUrlAnalytics()
						+ EMMTokenUtils.getSoftToken(mContext, mWData);
				EMMHttpURLConnection.sendPostData(mContext, mWData, url, events.toString());
			}
			if (mReportMethod == 0) {
				return;
			}
			try {
				// Minutes times 60000 as a long, so 5 gives 300000 ms.
				sleep(mReportMethod * 60000L);
			} catch (InterruptedException e) {
				return;
			}
		} while (!isInterrupted());
	}
}

package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Records each app's events until an analytics thread posts them, and the errors logged. */
public class AnalyticsAgent {
	public static AnalyticsThread analyticsThread;
	public static SubWidgetAnalyticsThread subWidgetReportThread;

	/**
	 * Every public method is synchronized on the class, and that lock guards these three fields.
	 */
	private static final Map<String, JSONArray> sEvents = new HashMap<String, JSONArray>();
	private static final Map<String, JSONObject> sBegunEvents = new HashMap<String, JSONObject>();
	private static final StringBuilder sErrors = new StringBuilder();

	public static synchronized void setEvent(String appId, String eventId, String attri) {
		addEvent(appId, newEvent(eventId, attri));
	}

	public static synchronized void beginEvent(String appId, String eventId, String key, String attri) {
		// The key is appId|eventId|key; beginning again with the same key replaces the earlier
		// start.
		sBegunEvents.put(appId + "|" + eventId + "|" + key, newEvent(eventId, attri));
	}

	/** Records the event begun under the same key, with its duration in milliseconds. */
	public static synchronized void endEvent(String appId, String eventId, String key) {
		// An end without a matching begin is ignored. The duration is measured from the begin
		// time: begun at 1000 and ended at 4500 gives 3500.
		JSONObject event = sBegunEvents.remove(appId + "|" + eventId + "|" + key);
		if (event != null) {
			try {
				event.put("duration", System.currentTimeMillis() - event.getLong("time"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			addEvent(appId, event);
		}
	}

	private static JSONObject newEvent(String eventId, String attri) {
		JSONObject event = new JSONObject();
		try {
			event.put("eventId", eventId);
			event.put("attri", attri);
			// For a begun event, this is the start that endEvent measures from.
			event.put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return event;
	}

	private static void addEvent(String appId, JSONObject event) {
		JSONArray events = sEvents.get(appId);
		if (events == null) {
			events = new JSONArray();
			sEvents.put(appId, events);
		}
		events.put(event);
	}

	/** @return the app's recorded events, now forgotten, or null when there are none */
	static synchronized JSONArray takeEvents(String appId) {
		// The caller gets the array itself; events recorded later start a new one.
		return sEvents.remove(appId);
	}

	public static synchronized void addError(String error) {
		sErrors.append(error).append('\n');
	}

	/** @return the errors logged since the last call */
	public static synchronized String getError(Context context) {
		// Reading and clearing under one lock means no error added in between is lost.
		String errors = sErrors.toString();
		sErrors.setLength(0);
		return errors;
	}
}

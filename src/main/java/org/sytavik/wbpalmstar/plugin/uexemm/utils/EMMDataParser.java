package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMDataParser {

	/** @return one pair for each key of the JSON object; none for text that isn't one */
	public static List<NameValuePair> parseJson2NameValuePairs(String json) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// A parse failure is logged and gives an empty list; a failure part way keeps the pairs
		// already added.
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString gives any value as text, so numbers, booleans and nested objects
				// arrive as their JSON text.
				addToNameValuePair(nameValuePairs, key, object.getString(key));
			}
		} catch (Exception e) {
			LogUtils.logDebugO(true, "parseJson2NameValuePairs: " + e);
		}
		return nameValuePairs;
	}

	public static void addToNameValuePair(List<NameValuePair> nameValuePairs, String key, String value) {
		nameValuePairs.add(new BasicNameValuePair(key, value));
	}

	/** @return the value under "info" of a {"status":…,"info":{…}} answer, else "" */
	public static String parseValueFromV3Result(String result, String key) {
		// A missing level, or one that is not an object, gives "".
		return StringUtils.getString(StringUtils.getString(result, "info"), key);
	}

	/** @return the accessToken of a flat {"status":…,"accessToken":…} answer, else "" */
	public static String parseAccessToken(String result) {
		return StringUtils.getString(result, "accessToken");
	}

	/** Turns a flat answer into {"status":…,"info":{the other keys}}. */
	public static String changeToV3Result(String result) {
		try {
			JSONObject info = new JSONObject(result);
			JSONObject v3 = new JSONObject();
			// remove gives null when there is no status, and put with null leaves status out of
			// the result.
			v3.put("status", info.remove("status"));
			v3.put("info", info);
			return v3.toString();
		} catch (JSONException e) {
			// Text that is not a JSON object comes back unchanged.
			return result;
		}
	}

	/** @return the answer's fields, or null where the text is not a JSON object */
	public static EMMStartReportResVO parseStartReportJsonResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			EMMStartReportResVO emmStatus = new EMMStartReportResVO();
			// Only public fields are read; a boolean field missing from the answer becomes false,
			// any other field "". Every non-boolean field must take a String.
			for (Field field : EMMStartReportResVO.class.getFields()) {
				if (field.getType() == boolean.class) {
					field.setBoolean(emmStatus, json.optBoolean(field.getName()));
				} else {
					field.set(emmStatus, json.optString(field.getName()));
				}
			}
			return emmStatus;
		} catch (JSONException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/** @return the file path of a page's wgt://, file:// or absolute path; "" for any other form */
	public static String parsePath(Context context, EMMWWidgetData wData, String path) {
		if (path == null) {
			return "";
		} else if (path.startsWith("wgt://")) {
			return wData.m_widgetPath + path.substring("wgt://".length());
		} else if (path.startsWith("file://")) {
			return path.substring("file://".length());
		} else if (path.startsWith("/")) {
			return path;
		}
		return "";
	}
}

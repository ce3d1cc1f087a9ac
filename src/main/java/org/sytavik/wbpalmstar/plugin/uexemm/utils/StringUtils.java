package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** Edits the text of a JSON object; text that is not one counts as an empty object. */
public class StringUtils {

	private static JSONObject toJson(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return new JSONObject();
		} catch (NullPointerException e) {
			return new JSONObject();
		}
	}

	public static String putString(String json, String key, String value) {
		JSONObject object = toJson(json);
		try {
			// A null value removes the key.
			object.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/** @return the value under key as text, or "" */
	public static String getString(String json, String key) {
		// A missing key gives ""; a number or boolean comes back as its text.
		return toJson(json).optString(key);
	}

	public static String remove(String json, String key) {
		JSONObject object = toJson(json);
		object.remove(key);
		return object.toString();
	}
}

/*
 * Turns the top level of a JSON object text into a HashMap. Nested objects and arrays stay as
 * JSONObject and JSONArray values, JSON null becomes JSONObject.NULL, and key order is not kept.
 */
package com.draroren.corelibrary.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	/**
	 * @return the top-level keys of a JSON object with their values.
	 * @throws JSONException if the text is not a JSON object.
	 */
	public static Map<String, Object> getMap(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, object.get(key));
		}
		return map;
	}
}

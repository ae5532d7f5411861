// Stand-in for the old Facebook SDK's Util (parseJson only).
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Parses a Graph answer; one that carries an "error" throws FacebookError with its message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Unlike the old SDK, bare true/false and error_code answers aren't handled.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}

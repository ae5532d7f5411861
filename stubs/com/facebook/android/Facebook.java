// Stand-in for the old Facebook SDK's Facebook object: Facebook can't be reached here, so login completes at once (unless a test sets sCancelLogin), posts are kept in sPosts and friends come from FriendPickerFragment.sFriends.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Facebook {

	/**
	 * Set by a test to make the user cancel every login.
	 */
	public static volatile boolean sCancelLogin = false;

	/**
	 * Every post made, with its graph path under "path", for tests to read.
	 */
	public static final List<Bundle> sPosts = Collections.synchronizedList(new ArrayList<Bundle>());

	private static final long EXPIRES_IN_SECONDS = 60L * 24 * 60 * 60;
	private static final String NOT_AUTHORIZED = "{\"error\":{\"type\":\"OAuthException\",\"message\":\"No valid access token\"}}";
	private static final String UNSUPPORTED = "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request\"}}";

	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * The login completes at once with a new token, or is cancelled when sCancelLogin is set.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (sCancelLogin) {
			listener.onCancel();
			return;
		}
		// Permissions are ignored and onComplete runs before authorize returns; the old SDK
		// finishes a login only when authorizeCallback gets the login screen's result.
		mAccessToken = UUID.randomUUID().toString();
		mAccessExpires = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
		listener.onComplete(values);
	}

	/**
	 * No login screen is ever started, so there is nothing to finish.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) throws IOException {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	/**
	 * Posts to me/feed or me/photos; the answer carries the new post's id.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (!isSessionValid()) {
			return NOT_AUTHORIZED;
		}
		// Any other path or method gets an error answer here, though the Graph API serves them.
		if (!"POST".equals(httpMethod) || !("me/feed".equals(graphPath) || "me/photos".equals(graphPath))) {
			return UNSUPPORTED;
		}
		Bundle post = new Bundle(parameters);
		post.putString("path", graphPath);
		sPosts.add(post);
		return "{\"id\":\"" + (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE) + "\"}";
	}

	/**
	 * Answers the FQL friends query (method fql.query) with a JSON array of {uid, name}.
	 */
	public String request(String graphPath, Bundle parameters) throws IOException {
		if (!isSessionValid()) {
			return NOT_AUTHORIZED;
		}
		// The FQL query text is ignored: every fql.query answers with all of sFriends.
		if (graphPath != null || !"fql.query".equals(parameters.getString("method"))) {
			return UNSUPPORTED;
		}
		StringBuilder sb = new StringBuilder("[");
		synchronized (FriendPickerFragment.sFriends) {
			for (GraphUser friend : FriendPickerFragment.sFriends) {
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append("{\"uid\":").append(JSONObject.quote(friend.getId()))
						.append(",\"name\":").append(JSONObject.quote(friend.getName())).append('}');
			}
		}
		return sb.append(']').toString();
	}
}

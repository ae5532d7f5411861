// Stand-in for the Facebook SDK's Session: Facebook can't be reached here, so a login opens the session at once (or fails when a test sets Facebook.sCancelLogin).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.Facebook;

public class Session {

	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	/**
	 * No login screen is ever started, so no result is ours.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Makes a new active session and logs in; the callback hears the outcome later on the main
	 * thread.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		// allowLoginUI is ignored: a session opens even when it is false, where the Facebook SDK
		// gives null unless a token is cached.
		final Session session = new Session();
		final Exception exception;
		if (Facebook.sCancelLogin) {
			session.mState = SessionState.CLOSED_LOGIN_FAILED;
			exception = new FacebookException("Login cancelled by the user");
		} else {
			session.mState = SessionState.OPENED;
			exception = null;
		}
		sActiveSession = session;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.call(session, session.mState, exception);
			}
		});
		return session;
	}
}

/*
 * Turns the four Facebook dialog callbacks into one integer code and hands it to a thread waiting
 * in getAuthorizationResult. Each callback adds its code to a queue that holds at most one value,
 * and the waiting call takes it out, so one authorization yields one result.
 */
package com.draroren.corelibrary.socialmedia.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.draroren.corelibrary.util.VLog;

import java.util.concurrent.LinkedBlockingQueue;

public class FacebookAuthorizationListener implements Facebook.DialogListener {

	public static final int AUTHORIZATION_DONE = 0;
	public static final int AUTHORIZATION_ERROR = 1;
	public static final int AUTHORIZATION_FACEBOOK_ERROR = 2;
	public static final int AUTHORIZATION_CANCEL = 3;

	private static final String TAG = "FacebookAuthorizationListener";

	/**
	 * With capacity 1, add throws IllegalStateException if a code is still waiting when a second
	 * callback arrives.
	 */
	private final LinkedBlockingQueue<Integer>	mResultQueue	= new LinkedBlockingQueue<Integer>(1);

	/*
	 * (non-Javadoc)
	 * @see com.facebook.android.Facebook.DialogListener#onComplete(android.os.Bundle)
	 */
	@Override
	public void onComplete(final Bundle values) {
		setAuthorizationResult(AUTHORIZATION_DONE);
	}

	/*
	 * (non-Javadoc)
	 * @see com.facebook.android.Facebook.DialogListener#onFacebookError(com.facebook.android.FacebookError)
	 */
	@Override
	public void onFacebookError(final FacebookError e) {
		Log.e(TAG, "DBG - Could not connect with Facebook - FacebookError", e);
		setAuthorizationResult(AUTHORIZATION_FACEBOOK_ERROR);
	}

	/*
	 * (non-Javadoc)
	 * @see com.facebook.android.Facebook.DialogListener#onError(com.facebook.android.DialogError)
	 */
	@Override
	public void onError(final DialogError e) {
		Log.e(TAG, "DBG - Could not connect with Facebook - DialogError", e);
		setAuthorizationResult(AUTHORIZATION_ERROR);
	}

	/*
	 * (non-Javadoc)
	 * @see com.facebook.android.Facebook.DialogListener#onCancel()
	 */
	@Override
	public void onCancel() {
		VLog.i(TAG, "User cancel the facebook authorization");
		setAuthorizationResult(AUTHORIZATION_CANCEL);
	}

	private void setAuthorizationResult(final int result) {
		mResultQueue.add(result);
	}

	/**
	 * Wait for the results of the authorization
	 */
	public int getAuthorizationResult() {
		// Blocks the calling thread until a callback adds a code, then removes it, so each code is
		// read once; if the wait is interrupted, it returns AUTHORIZATION_ERROR.
		int result = AUTHORIZATION_ERROR;

		try {
			result = mResultQueue.take();
			VLog.d(TAG, "Authorization result added with success.");
		} catch (InterruptedException ie) {
			Log.e(TAG, "DBG - ", ie);
			// Keeps the interruption visible to the caller.
			Thread.currentThread().interrupt();
		}

		return result;
	}
}

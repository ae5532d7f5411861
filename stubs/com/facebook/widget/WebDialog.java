// Stand-in for the Facebook SDK's WebDialog (requests only): Facebook can't be reached here, so a request is kept in sRequests and answered with a new request id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WebDialog {

	/**
	 * The parameters of every request sent, for tests to read.
	 */
	public static final List<Bundle> sRequests = new ArrayList<Bundle>();

	private final Bundle mParams;
	private final OnCompleteListener mListener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Bundle params, OnCompleteListener listener) {
		mParams = params;
		mListener = listener;
	}

	/**
	 * Sends the request; the listener hears the request id and the addressees later on the main
	 * thread.
	 */
	public void show() {
		// Nothing is shown and there is no cancel: the listener always hears success, with "to"
		// only as the caller set it, while Facebook's dialog lets the user pick or drop
		// addressees.
		sRequests.add(mParams);
		final Bundle values = new Bundle();
		values.putString("request", String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE));
		values.putString("to", mParams.getString("to"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onComplete(values, null);
				}
			}
		});
	}

	public static class RequestsDialogBuilder {

		private final Bundle mParams;
		private OnCompleteListener mListener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			if (session == null || !session.isOpened()) {
				throw new FacebookException("Attempted to use a session that was not open");
			}
			mParams = parameters != null ? new Bundle(parameters) : new Bundle();
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public RequestsDialogBuilder setTitle(String title) {
			mParams.putString("title", title);
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mParams, mListener);
		}
	}
}

// Stand-in for the Facebook SDK's UiLifecycleHelper: keeps an active session in place.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {

	/**
	 * The callback would be attached to the session on resume, which this app never forwards.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session());
		}
	}
}

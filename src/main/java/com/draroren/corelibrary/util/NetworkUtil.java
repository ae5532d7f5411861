/*
 * Tells whether the device has a network it can use right now.
 */
package com.draroren.corelibrary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * @return true if there is an active, connected network. Needs ACCESS_NETWORK_STATE.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, and a network that is still connecting counts as not
		// available.
		return info != null && info.isConnected();
	}
}

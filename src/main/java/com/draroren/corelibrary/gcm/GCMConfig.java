/*
 * Static, process-wide holder for the app key and listener that GCMIntentService reads. Both start
 * as null and must be set before the service runs.
 */
package com.draroren.corelibrary.gcm;

public class GCMConfig {
	private static String mAppKey = null;
	private static GCMListerner mGCMListener = null;

	public static String getAppKey() {
		return mAppKey;
	}

	public static void setAppKey(String mAppKey) {
		GCMConfig.mAppKey = mAppKey;
	}

	public static GCMListerner getGCMListener() {
		return mGCMListener;
	}

	public static void setGCMListener(GCMListerner mGCMListener) {
		GCMConfig.mGCMListener = mGCMListener;
	}
}

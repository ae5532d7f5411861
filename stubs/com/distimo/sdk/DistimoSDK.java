// Stand-in for the Distimo SDK: no tracking server here, so nothing is reported.
package com.distimo.sdk;

import android.content.Context;

public final class DistimoSDK {

	private DistimoSDK() {
	}

	public static void onCreate(Context context, String sdkKey) {
	}
}

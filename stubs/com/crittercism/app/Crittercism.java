// Stand-in for the Crittercism crash reporter: no reporting server here, so crashes are not sent.
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {

	private Crittercism() {
	}

	/**
	 * Ignores both arguments. The library's init sets up crash reporting for the given app id.
	 */
	public static void init(Context context, String appId) {
	}
}

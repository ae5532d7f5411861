// Stand-in for the Facebook SDK's Settings: no Facebook server here, so app installs are not reported.
package com.facebook;

import android.content.Context;

public final class Settings {

	private Settings() {
	}

	public static void publishInstallAsync(Context context, String applicationId) {
	}
}

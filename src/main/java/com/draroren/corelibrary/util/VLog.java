package com.draroren.corelibrary.util;

import android.util.Log;

/**
 * Log wrapper; output is switched on and off by the Logging flag.
 */
public class VLog {
	
	/**
	 * Constant false, so d and i never print. Classes calling Log.e directly are not affected by
	 * this flag.
	 */
	private final static boolean Logging = false;
	
	public static void d(String tag, String msg) {
		if(Logging) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg) {
		if(Logging) {
			Log.i(tag, msg);
		}
	}
	
	public static void showDialogLoading(String tag){
		d(tag, "Show dialog LOADING");
	}
	
	public static void dismissDialogLoading(String tag){
		d(tag, "Dismissing dialog LOADING");
	}


	public static boolean isLogging() {
		return Logging;
	}
}

package com.draroren.corelibrary.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Helpers that query system services of the given Context. The TelephonyManager reads need the
 * READ_PHONE_STATE permission and may return null.
 */
public class DeviceUtil {
	/**
	 * The masked screenLayout size values rise with screen size, so >= also accepts any larger
	 * size class.
	 */
	private static final int SCREENLAYOUT_SIZE_XLARGE = 4;
	/**
	 * API levels, for comparison with getAndroidVersion().
	 */
	public static final int ANDROID_VERSION_GINGERBREAD = 10;
	public static final int ANDROID_VERSION_ICS = 15;
	private static final String TAG = "DeviceUtil";

	/**
	 * Returns a subscribers id, ex. IMSI (GSM) or MIN (CDMA).
	 */
	public static String getSubscriberID(Context context) {
		TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getSubscriberId();
	}

	/**
	 * Returns a SIM serial number or SIMID if SIM is installed, if not null.
	 * Also note that in case of multi-SIM devices, this returns an identifier
	 * for one SIM.
	 */
	public static String getSIMSerial(Context context) {
		TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getSimSerialNumber();
	}

	/**
	 * Returns a SIM Service Provider name ( or null of it's not known)
	 * 
	 * @param context
	 * @return
	 */
	public static String getSimOperatorName(Context context) {

		// Stays null unless isSIMReady reports SIM_STATE_READY.
		String operatorName = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (DeviceUtil.isSIMReady(context)) {
			operatorName = telephonyManager.getSimOperatorName();
		}

		return operatorName;
	}

	/**
	 * Verify if the phone type of the device is GSM
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isGSM(Context context) {

		boolean isGSMOnline = false;
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		int phoneType = telMgr.getPhoneType();

		if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
			isGSMOnline = true;
		}

		return isGSMOnline;
	}

	/**
	 * Verify if the device is in network roaming
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkRoaming(Context context) {

		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr.isNetworkRoaming();
	}

	/**
	 * Verify if SIM card is ready
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isSIMReady(Context context) {

		boolean isSIMReady = false;
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();

		// Only SIM_STATE_READY yields true. The listed other states are logged, and any unlisted
		// state returns false without a log.
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			Log.e(TAG, "DBG - The SIM card can not be validated.");
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			Log.e(TAG, "DBG - The SIM card in unknown state.");
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			Log.e(TAG, "DBG - The SIM card network locked.");
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			Log.e(TAG, "DBG - The SIM card PIN required.");
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			Log.e(TAG, "DBG - The SIM card PUK required.");
			break;
		case TelephonyManager.SIM_STATE_READY:
			isSIMReady = true;
			break;
		}

		return isSIMReady;
	}

	/**
	 * Obtain the device ID from the native source
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviveID(Context context) {

		// ANDROID_ID is tried first. The Telephony Manager ID is read only when it is null or
		// empty. The result can still be null or empty, in which case it is only logged.
		String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Fall back to the Telephony Manager device ID when ANDROID_ID is empty
		if (TextUtils.isEmpty(deviceID)) {

			TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telMgr != null) {
				deviceID = telMgr.getDeviceId();
			}
			if (TextUtils.isEmpty(deviceID)) {
				Log.e(TAG, "DBG - Could not get a valid Device ID");
			}
		}

		return deviceID;
	}

	/**
	 * Get the phone number directly stored on the SIM
	 * 
	 * @param context
	 * @return
	 */
	public static String getPhoneNumberStoredOnSim(Context context) {

		String phoneNumberOnSim = null;
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (DeviceUtil.isSIMReady(context)) {
			phoneNumberOnSim = telMgr.getLine1Number();
		}

		// Empty is turned into null, so callers need to check only for null. A SIM that is not
		// ready also gives null.
		if (TextUtils.isEmpty(phoneNumberOnSim)) {
			phoneNumberOnSim = null;
		}

		return phoneNumberOnSim;
	}

	/**
	 * Get the android application versionName
	 * 
	 * @param context
	 * @return
	 */
	public static String getApplicationVersion(Context context) {
		String versionName = null;
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			// Flags 0: basic package info is enough for versionName. Null is returned if the
			// lookup fails.
			info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.e(TAG, "DBG - getApplicationVersion()", nnfe);
		}
		return versionName;
	}

	/**
	 * @return Return android version of the current device.
	 */
	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Hide the device vitual keyboard
	 * 
	 * @param context
	 * @param token
	 *            Current focused View IBinder
	 */
	public static void hideKeypad(Context context, IBinder token) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// token is the window token of the focused view. Flags 0 hide the keyboard even if it was
		// shown explicitly.
		imm.hideSoftInputFromWindow(token, 0);
	}

	/**
	 * Verify if the screen of the current device is xLarge.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isExtraLargeDisplay(Context context) {
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Vibrate a specific time in milliseconds the current device
	 * 
	 * @param context
	 *            Application context
	 * @param milliseconds
	 *            Miliseconds of vibration for the device.
	 */
	public static void vibrate(Context context, long milliseconds) {
		// Get instance of Vibrator from current Context
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Needs the VIBRATE permission.
		v.vibrate(milliseconds);
	}

	/**
	 * Return true if the device is tablet, according to its size
	 * 
	 * @param context
	 *            Application context
	 * @return true if the device is tablet
	 */
	public static boolean isTablet(Context context) {
		try {
			// Compute screen size
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Pixels divided by dots per inch give inches per side, and the diagonal is compared
			// with 6. For example, 1280 by 800 pixels at 213 dpi gives about 6.01 by 3.76 inches,
			// a 7.09 inch diagonal, so the result is true.
			float screenWidth  = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			VLog.d(TAG, "DBG - Current device screen dimentions in inches: [" + size + "]");
			
			// Tablet devices should have a screen size of at least 6 inches
			return size >= 6;
		} catch(Throwable t) {
			// Any failure in the computation counts as not a tablet.
			Log.e(TAG, "Failed to compute screen size", t);
			return false;
		}
	}
	
	/**
	 * Get default display for the given context
	 * @param context
	 * @return The default display
	 */
	public static Display getDisplay(Context context) {
		Display display = null;
		
		WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Null when no WindowManager is available.
		if (winMgr != null) {
			display = winMgr.getDefaultDisplay();
		}
		
		return display;
	}
	
	/**
	 * Get the default display density of the given context
	 * @param context
	 * @return Display density or 160 (default value) on error
	 */
	public static int getDisplayDensity(Context context) {
		// Stays DENSITY_DEFAULT (160) when no WindowManager is available.
		int density = DisplayMetrics.DENSITY_DEFAULT;
		
		WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (winMgr != null) {
			DisplayMetrics mDisplayMetrics = new DisplayMetrics();
			winMgr.getDefaultDisplay().getMetrics(mDisplayMetrics);
			density = mDisplayMetrics.densityDpi;
		}
		
		return density;
	}
}

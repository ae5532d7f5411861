/*
 * Reads and writes the app's settings, each under its own key in one private preferences file,
 * through a single shared instance. Every setter commits synchronously, so the value is on disk
 * when the call returns. Every getter falls back to a fixed default (null, 0 or true) for a key
 * never written, and clear brings back those defaults.
 */
package br.com.draroren.pics4date.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one preferences file. One instance per process.
 */
public class SharedPreferencesUtil
{

	private static final String PREFS_NAME = "pics4date_prefs";
	private static final String TOS_ID = "tos_id";
	private static final String COUNT_UPDATE = "count_update";
	private static final String FIRST_TIME = "first_time";
	private static final String FIRST_NOTIFICATION = "first_notification";
	private static final String ADS_INFO = "ads_info";
	private static final String LAST_NOTIFICATION = "last_notification";

	private static SharedPreferencesUtil INSTANCE;
	private final SharedPreferences mPrefs;

	private SharedPreferencesUtil(Context context)
	{
		// The application context is kept, not the one passed in, so the instance keeps no
		// activity alive.
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only the first call's context is used; later calls return the same instance whatever they
	 * pass. The method is synchronized so two threads cannot build two instances.
	 */
	public static synchronized SharedPreferencesUtil getIntance(Context context)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new SharedPreferencesUtil(context);
		}
		return INSTANCE;
	}

	/**
	 * Wipes every key.
	 */
	public void clear()
	{
		mPrefs.edit().clear().commit();
	}

	public void seTosId(String tosId)
	{
		mPrefs.edit().putString(TOS_ID, tosId).commit();
	}

	public String geTosId()
	{
		return mPrefs.getString(TOS_ID, null);
	}

	public int getCountUpdate()
	{
		return mPrefs.getInt(COUNT_UPDATE, 0);
	}

	public void setCountUpdate(int count)
	{
		mPrefs.edit().putInt(COUNT_UPDATE, count).commit();
	}

	public boolean isFirstTime()
	{
		// This stays true until something stores false, so both a fresh install and a cleared file
		// count as the first time.
		return mPrefs.getBoolean(FIRST_TIME, true);
	}

	public void setFirstTime(boolean firstTime)
	{
		mPrefs.edit().putBoolean(FIRST_TIME, firstTime).commit();
	}

	public boolean isFirstNotification()
	{
		return mPrefs.getBoolean(FIRST_NOTIFICATION, true);
	}

	public void setFirstNotification(boolean firstNotification)
	{
		mPrefs.edit().putBoolean(FIRST_NOTIFICATION, firstNotification).commit();
	}

	public String getAdsInfo()
	{
		return mPrefs.getString(ADS_INFO, null);
	}

	/**
	 * A null value removes the stored ad (putString of null removes the key).
	 */
	public void setAdsInfo(String adsInfo)
	{
		mPrefs.edit().putString(ADS_INFO, adsInfo).commit();
	}

	public String getLastNotification()
	{
		return mPrefs.getString(LAST_NOTIFICATION, null);
	}

	public void setLastNotification(String lastNotification)
	{
		mPrefs.edit().putString(LAST_NOTIFICATION, lastNotification).commit();
	}
}

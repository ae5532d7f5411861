/*
 * Initialises the shared image loader once per process, with images cached in memory and on disk
 * by default. It also holds an owner id and a location that other code sets and reads; neither
 * survives the process.
 */
package br.com.draroren.pics4date;

import android.app.Application;
import android.location.Location;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Application: sets up the image loader and keeps the owner id and the last best location in
 * memory only.
 */
public class MainApplication extends Application
{

	private String mOwnerId;
	private Location mLocation;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every later display that passes no options of its own uses these caching settings.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());
	}

	public void setOwnerId(String ownerId)
	{
		mOwnerId = ownerId;
	}

	/**
	 * @return the last location set, or null.
	 */
	public Location getLocation()
	{
		return mLocation;
	}

	public void setLocation(Location location)
	{
		mLocation = location;
	}
}

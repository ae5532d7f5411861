package com.draroren.corelibrary.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.draroren.corelibrary.model.LocationType;
import com.draroren.corelibrary.util.VLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Use LocationUtil by creating an instance in the observer and add it as an observer of the Observable.
 * 
 * Add permissions:
 * 
 * uses-permission android:name="android.permission.ACCESS_COARSE_LOCATION"
 * uses-permission android:name="android.permission.ACCESS_FINE_LOCATION"
 */
public class LocationManagerUtil extends Observable implements LocationListener {
	
	private static final String TAG = LocationManagerUtil.class.getSimpleName();

	/**
	 * The minimum distance to change Updates in meters
	 */
	private static final int TEN_METERS = 10;
	
	/**
	 * The minimum time between updates in milliseconds
	 */
	private static final int TEN_SECONDS = 10000;
	
	/**
	 *  Time after which a location is considered significantly newer or older
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	/**
	 * Whether init() has already been run
	 */
    private boolean isInit = false; 
    
    /**
     * Used only for removeUpdates(this).
     * LocationManager class must always have a listener for the mLocationManager.removeUpdates(this).
     */
    private boolean isCancel = false;
    
    /**
     * Field to store user preference for provider type 
     */
    private final LocationType mActualType;
    
    /**
     * Singleton design instance. Synchronized access to this.
     */
    private static LocationManagerUtil INSTANCE = null;

    /**
     * Context used to get the system services and the Geocoder.
     */
	private final Context mContext;

	/** Used for Updates */
	private LocationManager mLocationManager;

	/** Whether or not the Geocoder is present */
	private boolean mGeocoderAvailable;

	/** Last location sent to the observers. */
	private Location mActualLocation;

	/**
	 * Singleton get the Instance.
     * 
	 * @param context Context
	 * @param type LocationType to define type of update
	 */
	public synchronized static LocationManagerUtil getInstance(final Context context, final LocationType type) {
		// The application context of the first call's context and its type are kept for the life
		// of the process; later calls return that instance and ignore their arguments, so a
		// different LocationType has no effect once an instance exists.
		if (INSTANCE == null) {
            INSTANCE = new LocationManagerUtil(context, type);
        }
		return INSTANCE;
	}

	/**
	 * Singleton constructor
	 * 
     * @param context Context
	 * @param type LocationType to define type of update
	 */
	private LocationManagerUtil(final Context context, final LocationType type) {
		
		mActualType = type;
		mContext = context.getApplicationContext();

		init();
	}

	/**
	 * Lazy load your Manager.
	 */
	@SuppressLint("NewApi")
	private void init() {
        isInit = true;
		// The && short-circuits, so Geocoder.isPresent(), which exists only from API level 9, is
		// never called on older versions.
		mGeocoderAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent();
		
		 // Acquire a reference to the system Location Manager
        if(mLocationManager == null)
        	mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Checks whether the location providers required by the configured LocationType are enabled.
     * 
     * If not, the Location settings can be opened using <code>startActivity(LocationManagerUtil.getIntentLocationSettings());</code>
     * <pre> 
     *      <code>
     *      	//Get Cordinates when Applications Activity has become Visible
	 *			LocationManagerUtil.getInstance(OrderCompleteActivity.this, LocationType.GPS).addObserver(this);
	 *			
	 *			//Remove the update Manager when the Activity looses focus
	 *			LocationManagerUtil.getInstance(OrderCompleteActivity.this, LocationType.GPS).deleteObserver(this);
     *      </code>
     * </pre>
     * 
     * @return <code>true<code> if a location provider is enabled or <code>false</code> if all location providers
     *         are disabled.
	 */
	public boolean isProviderEnabled() {
		// GPS and NETWORK each need their own provider enabled; any other type counts as enabled
		// when either provider is.
		return  mActualType.equals(LocationType.GPS)? mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 								// Provider Mandatory GPS
								:	mActualType.equals(LocationType.NETWORK)? mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)	// Provider Mandatory NETWORKS
								:	mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);	// Both Providers
	}

	/**
     * This method prevents the Activity to request for Updates, rather than adding itself as an Observer.
     * 
     * If you need to add an Activity or Receiver as Observer invoke addObserver(this) or change the Visibility of this method.
	 */
	private void getLocation(final LocationType type) {

        //Reset Temporal variables
        Location gps = null;
        // Each enabled provider for the type gets an update request, and then at most one last
        // known location is sent. If neither provider has one, nothing is sent now, and later
        // fixes arrive through onLocationChanged.
        Location net = null;

		//Get Last Locations
		if(type.equals(LocationType.GPS) || type.equals(LocationType.BOTH))
			gps = requestUpdatesFromProvider( LocationManager.GPS_PROVIDER );

		if(type.equals(LocationType.NETWORK) || type.equals(LocationType.BOTH))
			net = requestUpdatesFromProvider( LocationManager.NETWORK_PROVIDER );

		//If Both, send the better of the two locations
		if( gps != null && net != null ) {
			// GPS is passed as the candidate and network as the current best. Because their
			// providers differ, the same-provider rule in getBetterLocation never applies to this
			// pair.
			sendLocation( getBetterLocation(gps, net) );

			return;
		}

		//If Only 1 Provider available send its location
		if( gps != null ) {
			sendLocation( gps );
			return;
		}

		if( net != null ) {
			sendLocation( net );
			return;
		}
	}

    /**
     * Send a Location Object over to the Observers.
     *
     * @param location Location
     */
    public void sendLocation(final Location location) {

        // Only this method sets mActualLocation; onLocationChanged does not, so the no-argument
        // getAddress() uses the last location sent from here.
        this.mActualLocation = location;

        setChanged();
        notifyObservers(location);
    }

    /**
     * Normal request updates from the LocationManager (not from the LocationClient)
     * 
     * @param provider String
     * 
     * @return Location or null if provider is not available.
     */
    private Location requestUpdatesFromProvider(final String provider){
        Location location = null;
        if(mLocationManager.isProviderEnabled(provider)){
            mLocationManager.requestLocationUpdates(provider, TEN_SECONDS, TEN_METERS, this );
            // This can still be null, or arbitrarily old, while the provider is enabled.
            location = mLocationManager.getLastKnownLocation(provider);
        }
        return location;
    }
	
	@Override
	public void addObserver(final Observer observer) {
	    // Every call asks for updates again and at once sends the last known location to all
	    // observers, not only the new one. Clearing isCancel makes any removal still pending from
	    // deleteObserver do nothing.
	    super.addObserver(observer);
	    Log.i(TAG, "Add location observer.");

	    //Reset 
	    isCancel = false;
	    
	    // Lazy Load our Manager
	    if( !isInit )
	    	init();
		
		//Update Geolocation Manager
		getLocation(mActualType);
	}
	
	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		Log.i(TAG, "Remove location observer.");
	    isCancel = countObservers() == 0;
	
	    //Once no observer is left, remove the updates after a delay, unless an observer has been
	    //added again in the meantime
	    new Handler().postDelayed( new Runnable() {
	        // new Handler() binds to the calling thread's Looper, so deleteObserver must be called
	        // from a thread that has one, such as the main thread. The 5000 ms delay lets an
	        // addObserver in between keep the updates running.
	        @Override
	        public void run() {
	            cancelUpdates();
	        }
	    }, 5000);
	}
	
	private void cancelUpdates() {
		VLog.d(TAG, "Called cancelUpdates()");
	    if( isCancel ) {
	        // INSTANCE is this object, the listener registered in requestUpdatesFromProvider.
	        mLocationManager.removeUpdates( INSTANCE );
	        VLog.d(TAG, "mLocationManager.removeUpdates( this ) successfully");
	    }
	    else
	    	VLog.d(TAG, "NOT mLocationManager.removeUpdates( this )");
	}

	@Override
	public void onLocationChanged(Location location) {
		
		//Send location update to our observers
		setChanged();
		// Observers get Location objects here and Address objects from ReverseGeocodingTask, so
		// update() has to check the argument's type.
		notifyObservers(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		VLog.d(TAG, "Provider " + provider + " disabled by user.");
	}

	@Override
	public void onProviderEnabled(String provider) {
		VLog.d(TAG, "Provider " + provider + " enabled by user.");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Simply log the change in status depending on the status.
        if(status == LocationProvider.AVAILABLE)
        	VLog.d(TAG, "Provider " + provider + " available.");
        else if(status == LocationProvider.TEMPORARILY_UNAVAILABLE)
        	VLog.d(TAG, "Provider " + provider + " temporarily unavailable.");	
	}
	
	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * 
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	public Location getBetterLocation(Location location, Location currentBestLocation) {

	    if (currentBestLocation != null) {

	        // Times are in milliseconds and TWO_MINUTES is 120000. For example, 200000 - 50000 =
	        // 150000 > 120000, so the new location wins whatever its accuracy.
	        long timeDelta = location.getTime() - currentBestLocation.getTime();

	        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	        boolean isNewer = timeDelta > 0;

	        //If it's been more than two minutes since the current location, use the new location because the user has likely moved
	        if (isSignificantlyNewer)
	            return location;

	        //If the new location is more than two minutes older, it must be worse
	        else if (isSignificantlyOlder)
	            return currentBestLocation;

	        //Check whether the new location fix is more or less accurate, because accuracy is in meters lower values is better
	        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	        // The cast truncates toward zero. For example, 5.0 - 5.6 = -0.6 becomes 0, so the two
	        // readings count as equally accurate.
	        boolean isLessAccurate 		= accuracyDelta > 0;
	        boolean isMoreAccurate 		= accuracyDelta < 0;
	        // Accuracy is in meters, so this means the candidate's radius is more than 200 m
	        // larger.
	        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	        //Check if the old and new location are from the same provider
	        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	        //Determine location quality using a combination of timeliness and accuracy
	        if (isMoreAccurate)
	            return location;
	        
	        else if (isNewer && !isLessAccurate)
	            return location;
	        
	        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
	            return location;
	        
	        else
	        	return currentBestLocation;
	    }
	    
	    // With no current best, the candidate is returned as is. When there is a current best, the
	    // candidate itself must not be null.
	    return location;
	}
	
	/** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null)
            return provider2 == null;
        
        return provider1.equals(provider2);
    }
	
	//SETTINGS
	/**
	 * The Intent to be used to update the Applications Location settings
	 * 
	 * Use this method to get the intent to start the location settings
	 * 
	 * <pre> 
	 *      <code>
	 *      	//Start Application Settings , so the user can enable any possible Network Provider
	 *			startActivity(LocationManagerUtil.getIntentLocationSettings());
	 *      </code>
	 * </pre>
	 *
	 * @return Intent Android ACTION_LOCATION_SOURCE_SETTINGS Location Settings Intent
	 */
	public static Intent getIntentLocationSettings() {
		// Opens the system location source settings, where the user can switch providers on.
		return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}
	
	
	//###############################################################################################################
	// GEOCODER - ADDRESS LOOKUP
	
	/**
	 * Used to check if the Devices has the Reverse Geocoding Feature
	 * @return Boolean Whether this device has Reverse Geocoding
	 */
	private boolean isGeocoderAbailable(){return mGeocoderAvailable;}
	
	/**
	 * Used to get an address from the last sent Location.
	 * This method will fire the doReverseGeocoding() method only if mGecoder is available on this device.
	 */
	private void getAddress(){
		// Does nothing when no Geocoder is present.
		if(mGeocoderAvailable)
			doReverseGeocoding(mActualLocation);
	}
	
	/**
	 * Used to get an address from a Location Object
	 * @param currentLocation Location The Location to look up
	 */
	private void getAddress(final Location currentLocation) {
		if(mGeocoderAvailable)
			doReverseGeocoding(currentLocation);
	}
	
	/**
	 * Starts the reverse geocoding of the given Location in the background
	 */
	private void doReverseGeocoding(Location location) {
		// A new task is needed for each lookup, because an AsyncTask instance can be executed only
		// once.
		new ReverseGeocodingTask(mContext).execute(location);
	}
	
	/**
	 * A subclass of AsyncTask that calls getFromLocation() in the background. The class uses the following generic types:
	 * Location - A {@link android.location.Location} object containing the current location, passed as the input parameter to doInBackground()
	 * Void     - indicates that progress units are not used by this subclass.
     * Void     - no result; the found Address is passed to the observers.
	 */
	private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {
		Context mContext;

        /**
         * @param mContext Context
         */
		public ReverseGeocodingTask(final Context mContext) {
			this.mContext = mContext;
		}

        /**
         * @param Locations Location
         * @return Void
         */
		@Override
		protected Void doInBackground(Location... Locations) {
			// Address fields such as the locality and country name come back in the device's
			// default locale.
			final Geocoder mGecoder = new Geocoder(mContext, Locale.getDefault());

			//Use first Location from Varargs
			final Location loc = Locations[ 0 ];

			//Stores 1 location
			List<Address> addresses = null;

			//Get Address from returned List
			try {
				// getFromLocation can block on a network lookup, which is why it runs in
				// doInBackground. On IOException the list stays null and no observer is notified.
				// An empty list also notifies nobody.
				addresses = mGecoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);                                								
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			// If the reverse geocode returned an address
			if( addresses != null && addresses.size() > 0 ) {
				
                //Get the first address
                final Address address = addresses.get(0);

                //Format the first line of address
                final String addressText = String.format("%s, %s, %s",
                							// If there's a street address, add it
                							address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : "",
                							
                							// Locality is usually a city
                							address.getLocality(),
                							
                							// The country of the address
                							address.getCountryName()
                							);
                
                //Notify our Obeservers of a valid Address
                setChanged();
                // This runs on the AsyncTask worker thread, so observers' update() is called off
                // the main thread for addresses.
                notifyObservers(address);
                return null;
			}
			
			return null;         
		}
	}
	
}

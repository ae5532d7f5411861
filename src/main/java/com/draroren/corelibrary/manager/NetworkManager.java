package com.draroren.corelibrary.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;
import java.util.Observer;

/**
 * Use NetworkUtil.isNetworkAvailable() method to determine whether or not
 * there is an available connection to the Internet. Requires the
 * "android.permission.ACCESS_NETWORK_STATE" permission.
 *
 * Add it as an observer of the Observable.
 *
 * uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"
 */
public final class NetworkManager extends Observable {

    private static final String TAG = NetworkManager.class.getSimpleName();

    /**
     * Constants.
     */
    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * The Singleton reference.
     */
    private static NetworkManager INSTANCE;

    /**
     * Instance variables.
     */
    private final Context mContext;
    private final Network mNetwork;
    private final IntentFilter mFilter;
    private boolean mIsNetworkAvailable;

    /**
     * Singleton get the Instance.
     * @param context Context
     */
    public static synchronized NetworkManager getInstance(final Context context) {

        // Only the application context of the first call's context is kept.
        if (INSTANCE == null) {
            INSTANCE = new NetworkManager(context);
        }
        return INSTANCE;
    }

    /**
     * Private constructor.
     */
    private NetworkManager(final Context context) {
        super();
        mContext = context.getApplicationContext();
        mNetwork = new Network();
        mFilter = new IntentFilter(CONNECTIVITY_CHANGE);
        // The starting state is read here, so a broadcast notifies only when it differs. While no
        // observer is registered this value is not refreshed.
        mIsNetworkAvailable = NetworkUtil.isNetworkAvailable(context);
    }

    @Override
    public synchronized void addObserver(final Observer observer) {

        VLog.d(TAG, "Adding: [" + observer.getClass().getSimpleName() + "]");
        // The receiver is registered only for the first observer. A null observer throws at the
        // log line before anything is registered.
        if (super.countObservers() == 0) {
            mContext.registerReceiver(mNetwork, mFilter);
        }
        super.addObserver(observer);
    }

    @Override
    public synchronized void deleteObserver(final Observer observer) {

        // The receiver is only registered while there are observers
        final int countBefore = super.countObservers();
        super.deleteObserver(observer);
        VLog.d(TAG, "Removing: [" + observer.getClass().getSimpleName() + "]");
        // Removing an observer that was never added leaves the count unchanged, so the receiver is
        // unregistered only by the removal that empties the list. unregisterReceiver throws for a
        // receiver that isn't registered.
        if (countBefore > 0 && super.countObservers() == 0) {
            VLog.d(TAG, "Unregister Receiver");
            mContext.unregisterReceiver(mNetwork);
        }
    }

    @Override
    public synchronized void deleteObservers() {

        final boolean hadObservers = super.countObservers() > 0;
        super.deleteObservers();
        // The same guard applies here: unregister only if the receiver was registered because
        // observers existed.
        if (hadObservers) {
            mContext.unregisterReceiver(mNetwork);
        }
    }

    /**
     * Detects changes in connectivity.
     *
     * the changes in connection may be validated by referencing the instance <code>isNetworkAvailable</code>.
     */
    class Network extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Checks whether a network is currently available.
            final Boolean isConnected = NetworkUtil.isNetworkAvailable(mContext);

            // remove duplicate broadcasts
            if (mIsNetworkAvailable != isConnected) {
                // Observers get a Boolean, and only on an actual change. Since no Handler is
                // passed to registerReceiver, this runs on the main thread.
                mIsNetworkAvailable = isConnected;
                VLog.d(TAG, "Is Network Connected? [" + isConnected + "]");
                setChanged();
                notifyObservers(isConnected);
            }
        }
    }
}

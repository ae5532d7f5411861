package br.com.draroren.pics4date.activity;

import android.content.Intent;
import android.os.Bundle;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;
import java.util.Observer;

/**
 * SherlockFragmentActivity that manages network status. If network is not available this activity is going to start
 * {@link NoDataConnectionActivity}.
 */
public abstract class NetworkSherlockFragmentActivity extends BaseSherlockFragmentActivity implements Observer {

    private static final String TAG = NetworkSherlockFragmentActivity.class.getSimpleName();

    // The network availability variable is volatile as it is accessed from more than one thread
    protected volatile boolean mIsNetworkAvailable;

    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);
        // Initial value, read before the network observer is registered in onResume.
        mIsNetworkAvailable = NetworkUtil.isNetworkAvailable(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Adding the current object as observer of the Network Manager
        NetworkManager.getInstance(getApplicationContext()).addObserver(this);
        
        /*
         *  Updating the network availability variable each time the activity resume based on the current 
         *  network availability (there is the fair possibility that the the network status has changed whilst 
         *  the application was paused/in background).
         */ 
        mIsNetworkAvailable = NetworkUtil.isNetworkAvailable(getApplicationContext());
        // Checked again on every resume because no updates arrive while paused. Each offline
        // resume starts the no-data screen again.
        if (!mIsNetworkAvailable) {
            VLog.d(TAG, "NTW - Resume - Starting the NoDataActivity as the current activity is already visible.");
            goToNoDataConnectionActivity();            
        }
    }
    
    @Override
    protected void onPause() {
        // Removing the observer here keeps a background activity from launching the no-data
        // screen.
        super.onPause();
        
        // Removing the current object as network observer
        NetworkManager.getInstance(getApplicationContext()).deleteObserver(this);
    }

    private void goToNoDataConnectionActivity() {
        Intent noDataIntent = new Intent(this, NoDataConnectionActivity.class);
        startActivity(noDataIntent);
    }

    public boolean isNetworkAvailable() {
        return mIsNetworkAvailable;
    }

    @Override
    public synchronized void update(Observable p_observable, Object p_data) {
        // Other observables and non-Boolean data are ignored. Only false opens the no-data screen;
        // true just updates the flag.
        if (p_observable instanceof NetworkManager && p_data instanceof Boolean) {
            mIsNetworkAvailable = (Boolean) p_data;
            if (!mIsNetworkAvailable) {
                goToNoDataConnectionActivity();
            }
        }
    }
    
}

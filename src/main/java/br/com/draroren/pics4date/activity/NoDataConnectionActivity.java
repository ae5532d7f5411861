package br.com.draroren.pics4date.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import br.com.draroren.pics4date.R;

import com.draroren.corelibrary.activity.BaseFragmentActivity;
import com.draroren.corelibrary.manager.NetworkManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Activity that informs the user that there is no network connectivity whilst blocking it from further usage. This
 * activity must be used in conjunction with {@link NetworkSherlockFragmentActivity} which is going to start it when the
 * network availability is false. Moreover this activity listen to the {@link NetworkManager} updates and closes if the
 * data is becoming available.
 */
public class NoDataConnectionActivity extends BaseFragmentActivity implements Observer {

    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);
        setContentView(R.layout.activity_no_data_connection);
        // Registered for the whole lifetime, not only while resumed, so the screen can still close
        // when the network returns while it is not in front.
        NetworkManager.getInstance(getApplicationContext()).addObserver(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkManager.getInstance(getApplicationContext()).deleteObserver(this);
    }
    
    /**
     * Expects every notification to carry a non-null Boolean. Any other value throws at the cast.
     */
    @Override
    public void update(Observable p_observable, Object p_data) {
        // As the network state has changed the activity must close only if the new state is available (true).
        if ((Boolean) p_data) {
            finish();
        }
    }
    
    @Override
    public boolean onKeyDown(int p_keyCode, KeyEvent p_keyEvent) {

        boolean consumed = false;

        if (p_keyCode == KeyEvent.KEYCODE_BACK) {
            // Back button pressed so we do nothing as we want to block the back button.
            consumed = true;
        } else {
            consumed = super.onKeyDown(p_keyCode, p_keyEvent);
        }
        
        return consumed;
    }
}

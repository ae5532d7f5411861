/*
 * Initializes the application controller, then asks it for the stored user and opens either the
 * gallery or the registration screen, finishing itself afterwards. If initialization fails, a
 * non-cancelable alert is shown and its OK button closes the activity. Results of getUser arrive
 * through the shared ResultHandlerQueue, which points at this activity's ResultHandler only
 * between onResume and onPause. executionResult records whether a User came back, and the later
 * STATUS_DONE progress callback picks the next screen. The handler's owner, id and userExist are
 * saved in onSaveInstanceState and restored in onCreate, so a request started before recreation
 * still matches its callbacks.
 */
package br.com.draroren.pics4date.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import br.com.draroren.pics4date.MainApplication;
import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;
import br.com.draroren.pics4date.model.User;

import com.crittercism.app.Crittercism;
import com.distimo.sdk.DistimoSDK;
import com.facebook.Settings;
import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.InitializationListener;
import com.draroren.corelibrary.activity.BaseFragmentActivity;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.util.VLog;

/**
 * Loading splash screen of the Three Pics for Date.
 */
public class SplashActivity extends BaseFragmentActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    
    private static final int DIALOG_ID_INIT_ERROR = 1;

    private final ThreePicsForDateController mController = ThreePicsForDateController.getInstance();
    private final Handler mHandler = new Handler();
    private final ResultHandler mResultHandler = new ResultHandler(-1);
    private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();
    /**
     * Runs when controller initialization ends: success moves on to the user request, and failure
     * shows the init error dialog.
     */
    private final InitializationListener mInitListener = new InitializationListener() {

        @Override
        public void onInitializationDone(boolean initResult) {
            if (initResult) {
                requestOwner();
            } else {
                SplashActivity.this.showDialogFragment(DIALOG_ID_INIT_ERROR);
            }
        }
    };

    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);
        
        // Initialize the crittercism (if the log is disabled)
        if (!VLog.isLogging()) {
            Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        }
        
        setContentView(R.layout.activity_splash);
        
        // Setting for the result queue
        mResultHandlerQueue.setCallback(null);
        // Initialization starts only on a fresh launch. On recreation the pending request's owner,
        // id and user flag are restored so its callbacks still match.
        if (p_savedInstanceState == null) {
            initApplication();
        } else {
            // Restoring the callbacks so we can still get is when it's done.
            mResultHandler.setOwner(p_savedInstanceState.getInt(CURRENT_CALLBACK_OWNER));
            mResultHandler.setId(p_savedInstanceState.getLong(CURRENT_CALLBACK_ID));
            mResultHandler.userExist = p_savedInstanceState.getBoolean("userExist");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Every restart from the stopped state runs initialization again, which on success issues
        // a fresh getUser request.
        initApplication();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Settings.publishInstallAsync(getApplicationContext(), getString(R.string.facebook_app_id));
        DistimoSDK.onCreate(this, getString(R.string.distimo_id));
        
        // Setting activity as the callback of the executed queue
        mResultHandlerQueue.setCallback(mResultHandler);
        
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleaning the callback for the queue
        mResultHandlerQueue.setCallback(null);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle p_outState) {
        // Saving the queue result handler status.
        super.onSaveInstanceState(p_outState);
        // These three values are the ones onCreate reads back when the activity is recreated.
        p_outState.putInt(CURRENT_CALLBACK_OWNER, mResultHandler.getOwner());
        p_outState.putLong(CURRENT_CALLBACK_ID, mResultHandler.getId());
        p_outState.putBoolean("userExist", mResultHandler.userExist);
    }
    
    private void showDialogFragment(int p_DialogId) {
        CustomDialogFragment dialogFragment = null;

        // An unknown id leaves the fragment null, and the overload below then shows nothing.
        switch (p_DialogId) {

        case DIALOG_ID_INIT_ERROR:
            // The dialog is built non-cancelable, and its OK button finishes the splash.
            dialogFragment = new CustomDialogFragment.Builder().type(CustomDialogFragment.Type.Alert)
                    .title(R.string.init_error_title).message(R.string.init_error_msg)
                    .okBtnResource(R.string.ok).okBtnListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View p_view) {
                            SplashActivity.this.finish();
                        }
                    }).cancelable(false).build();
            break;
        default:
            break;
        }

        showDialogFragment(dialogFragment);
    }

    private void showDialogFragment(CustomDialogFragment p_dialogFragment) {
        if (p_dialogFragment != null) {
            // commitAllowingStateLoss lets the dialog be added even if the init callback arrives
            // after state was saved, where commit would throw. executePendingTransactions adds it
            // at once.
            getSupportFragmentManager().beginTransaction().add(p_dialogFragment, "dialog").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void initApplication() {
        mController.init(getApplicationContext(), mInitListener);
    }

    private void requestOwner() {
        // Stamps the handler with GET_USER and a millisecond timestamp id, which the controller's
        // callbacks must carry to be handled.
        mResultHandler.setOwner(ResultHandler.GET_USER);
        mResultHandler.setId(System.currentTimeMillis());
        mController.getUser(mResultHandler.getId());
    }

    private void goToNewUserRegistration() {
        VLog.d(TAG, "Starting activity for user registration.");
        startNextActivity(RegistrationActivity.class);
    }
    
    private void goToGallery() {
        VLog.d(TAG, "Starting gallery activity.");
        startNextActivity(GalleryFragmentActivity.class);
    }

    private void startNextActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity in the task
        // instead of stacking another one. finish removes the splash so Back does not return to
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        startActivity(intent);
        finish();
    }
    
    final class ResultHandler implements Callback {

        private int owner;
        private long id;
        /**
         * Set by executionResult and read at STATUS_DONE; it stays false until a User arrives.
         */
        private boolean userExist = false;

        // IDs for the operation executed by the Activity
        private static final int GET_USER = 1;

        public ResultHandler(int owner) {
            this.owner = owner;
            this.id = -1;
        }

        public int getOwner() {
            return owner;
        }

        public void setOwner(int owner) {
            this.owner = owner;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public boolean isCallbackAvailable() {
            return this.owner == -1;
        }

        @Override
        public void executionProgress(long p_commandId, final int p_progress, final int p_status) {
            // Callbacks for other command ids are dropped, and matching ones are handled on the
            // main thread through mHandler.
            if (id == p_commandId) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        VLog.d(TAG, "Owner: " + owner + " Progress: " + p_progress + " Status: " + p_status);
                        switch (p_status) {
                        case STATUS_STARTING:
                            switch (owner) {
                            case GET_USER:
                                break;
                            }
                            break;
                        case STATUS_DONE:
                            switch (owner) {
                            case GET_USER:
                                // This relies on executionResult having set userExist earlier,
                                // since both runnables run on mHandler in posting order. With no
                                // user, including a null or non-User result, the flow goes to
                                // registration.
                                if(userExist) {
                                    goToGallery(); 
                                } else {
                                    goToNewUserRegistration();
                                }
                                break;
                            }
                            // Returns the handler to idle after the screen change has been
                            // started.
                            owner = -1;
                            id = -1;
                            break;
                        }
                    }
                });
            }
        }

        @Override
        public void executionResult(long p_commandId, final Object p_obj) {
            if (id == p_commandId) {
                mHandler.post(new Runnable() {

                    public void run() {
                        switch (owner) {
                        case GET_USER:
                            // This local User named owner hides the int field for the rest of the
                            // case. Only a non-null User sets userExist and stores its id on
                            // MainApplication.
                            User owner = null;
                            if(p_obj != null && p_obj instanceof User) {
                                owner = (User) p_obj;
                            }
                            userExist = owner != null;
                            if(userExist) {
                                ((MainApplication) getApplication()).setOwnerId(owner.getId());
                            }
                            break;
                        }
                    }
                });
            }
        }
    }
}

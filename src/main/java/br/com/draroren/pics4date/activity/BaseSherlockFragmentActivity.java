/*
 * Shared base for the app's fragment activities, built on ActionBarSherlock. On creation it checks
 * that the core Controller is ready and, if not, relaunches the app's launch activity with
 * CLEAR_TOP and finishes this one; it then replaces the action bar with a custom view whose title
 * uses a bundled font. Each lifecycle step is logged under the subclass's simple name, and each
 * resume reports the install to the Facebook SDK. Subclasses show and remove one dialog at a time
 * through a fragment stored under the tag "dialog".
 */
package br.com.draroren.pics4date.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Settings;
import com.draroren.corelibrary.Controller;
import com.draroren.corelibrary.util.VLog;

/**
 *
 * Base for all the fragment activities.
 *
 */
public abstract class BaseSherlockFragmentActivity extends SherlockFragmentActivity{

    public static final String CURRENT_CALLBACK_ID = "callbackId";
    public static final String CURRENT_CALLBACK_OWNER = "callbackOwner";
    /**
     * One static dialog instance shared by every subclass, so it can be shown in only one place at
     * a time.
     */
    protected static final CustomDialogFragment CONNECTION_ERROR = new CustomDialogFragment.Builder()
            .type(CustomDialogFragment.Type.Alert)
            .title(R.string.connection_error_title)
            .message(R.string.connection_error_message)
            .okBtnResource(R.string.ok)
            .cancelable(false)
            .build();
    private static final String TITLE_FONT = "vag_rounded.ttf";
    /**
     * Taken from the runtime class, so logs carry the subclass's name and not this base class's.
     */
    private final String TAG = this.getClass().getSimpleName();
    private ActionBar  mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VLog.d(TAG, "< onCreate > " + TAG );
        if( savedInstanceState == null){
            VLog.d(TAG, "Starting new activity " + TAG);
        } else {
            VLog.d(TAG, "Restarting activity with savedInstance different of null");
        }

        // When the Controller is not ready, the app restarts from its launch activity. finish()
        // does not return, so the action bar setup below still runs on this path.
        if(!Controller.getInstance().isControllerReady()) {
            VLog.d(TAG, "-------------------------->>>>>[ Resuming APP ]<<<<<-----------------------");
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }


        //Set the title font and the actionBar customized
        Typeface typeface = Typeface.createFromAsset(getAssets(),TITLE_FONT);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        // This call replaces all the display flags set above, leaving only the custom view shown.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);


        View cView = getLayoutInflater() .inflate(R.layout.actionbar,null);
        TextView titleText = (TextView) cView.findViewById(R.id.actionbar_title);
        titleText.setTypeface(typeface);

        mActionBar.setCustomView(cView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        VLog.d(TAG, "< onStart > " + TAG );
    }

    @Override
    protected void onResume() {
        super.onResume();
        VLog.d(TAG, "< onResume > " + TAG );
        // Called on every resume with the app id from resources.
        Settings.publishInstallAsync(getApplicationContext(), getString(R.string.facebook_app_id));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        VLog.d(TAG, "< onRestart > " + TAG );
    }

    @Override
    protected void onPause() {
        super.onPause();
        VLog.d(TAG, "< onPause > " + TAG );
    }

    @Override
    protected void onStop() {
        super.onStop();
        VLog.d(TAG, "< onStop > " + TAG );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VLog.d(TAG, "< onDestroy > " + TAG );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        VLog.d(TAG, "< onSaveInstanceState > " + TAG );
    }

    protected void showDialogFragment(CustomDialogFragment dialog){
        if(dialog != null){
                // commitAllowingStateLoss lets the dialog be added even after the state has been
                // saved, and executing pending transactions adds it at once so
                // removeDialogFragment can find it by tag.
                getSupportFragmentManager().beginTransaction().add(dialog,"dialog").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
        }
    }

    protected void removeDialogFragment(){
        // Only the fragment last added under the "dialog" tag is found; any other dialogs are left
        // alone.
        CustomDialogFragment dialog = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
        if(dialog !=null){
            try{
                dialog.dismiss();
            }catch(Exception e){
            // When dismiss throws, the fragment is removed through a transaction that also allows
            // state loss.
            getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
        }else {
            Log.e(TAG, "The dialog we are trying to remove is not visible." );
        }
    }
}

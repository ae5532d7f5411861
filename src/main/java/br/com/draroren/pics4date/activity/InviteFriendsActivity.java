/*
 * Screen that offers five ways to spread the app: inviting Facebook friends through a friend
 * picker and a requests web dialog, posting to a Facebook feed or to Twitter through intents built
 * by the core library, sharing by email, and opening the store page. The friend invite needs an
 * open Facebook session. When there is none, ensureOpenSession starts opening one, and the session
 * callback relaunches the picker once the session reports opened. Picker and posting activities
 * report back through onActivityResult, which closes the progress dialog and picks an alert from
 * the result code. An action-bar badge shows the stored update count; it is refreshed on resume
 * and by a broadcast receiver that is registered only between onResume and onPause.
 */
package br.com.draroren.pics4date.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;
import br.com.draroren.pics4date.manager.PushManager;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;
import br.com.draroren.pics4date.util.TwitterConfiguration;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.draroren.corelibrary.socialmedia.facebook.FacebookConnector;
import com.draroren.corelibrary.socialmedia.facebook.FacebookIntentBuilder;
import com.draroren.corelibrary.socialmedia.twitter.TwitterConnector;
import com.draroren.corelibrary.socialmedia.twitter.TwitterIntentBuilder;
import com.draroren.corelibrary.util.VLog;

public class InviteFriendsActivity extends NetworkSherlockFragmentActivity implements View.OnClickListener
{
    /**
     * Request code for the friend picker. The request codes must stay distinct, because
     * onActivityResult dispatches on them and forwards any code it does not know to the active
     * Facebook session.
     */
    private static final int PICK_FRIENDS_ACTIVITY = 401;

    private static final int REQUEST_FACEBOOK = 201;
    private static final int REQUEST_TWITTER = 202;

    private static final String TAG = "InviteFriendsActivity";

    /**
     * Built once in onCreate. The receiver is registered with this filter in onResume and
     * unregistered in onPause.
     */
    private IntentFilter mFilter;
    private ChatReceiver mChatReceiver;
    /**
     * Guards registerReceiver so onResume registers at most once per resume/pause cycle. onPause
     * clears it after unregistering.
     */
    private boolean mIsRegistered = false;

    /**
     * Dialog ids are keys for the showDialogFragment switch only. An id with no case there yields
     * a null dialog.
     */
    private static final int DIALOG_INVITE_SENT = 1;
    private static final int DIALOG_INVITE_SENT_ERROR = 2;
    private static final int DIALOG_SHARE_POST = 3;
    private static final int DIALOG_ID_COULD_NOT_PUBLISH_TWITTER = 4;
    private static final int DIALOG_ID_ALREADY_PUBLISH_TWITTER = 5;
    private static final int DIALOG_ID_FACEBOOK_FINISH_PUBLICATION = 6;
    private static final int DIALOG_ID_TWITTER_FINISH_PUBLICATION = 7;
    private static final int DIALOG_ID_COULD_NOT_PUBLISH_FACEBOOK = 8;

    private View mActionCountLayout;
    private TextView mActionCountText;

    private Animation initAnimation2;
    /**
     * Set when the badge animation starts, so it plays only once while the count stays above zero.
     * It is cleared when the count is found to be zero or when back is pressed.
     */
    private boolean isCountAnimate = false;

    /**
     * Set on the first tap of the settings button, so later taps do not call onBackPressed again.
     */
    boolean isIconCliked;

    private View mActionBarLayout;
    private View mSettingsLayout;
    private View mSettingsBtn;

    private RelativeLayout mInviteFabebookBtn;
    private RelativeLayout mShareFacebookBtn;
    private RelativeLayout mShareTwitterBtn;
    private RelativeLayout mShareEmailBtn;
    private RelativeLayout mRateAppBtn;

    /**
     * Holds the dialog built by the latest showDialogFragment call. It is set to null at the start
     * of every call.
     */
    private CustomDialogFragment dialog = null;
    private WebDialog requestsDialog = null;
    private UiLifecycleHelper lifecycleHelper;
    /**
     * Starts true, so the first callback reporting an opened session launches the picker. That
     * callback can come from the lifecycle helper or from ensureOpenSession. onSessionStateChanged
     * clears the flag before it launches.
     */
    private boolean pickFriendsWhenSessionOpened = true;

    private SharedPreferencesUtil mSharedUtil;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_invite_friends );

        // Broadcasts with this action update the badge through ChatReceiver. The filter is only in
        // effect while the activity is resumed.
        mFilter = new IntentFilter( "br.com.draroren.pic4date.message" );
        mChatReceiver = new ChatReceiver();

        mSharedUtil = SharedPreferencesUtil.getIntance( getApplicationContext() );
        
        setupActionBar();

        mInviteFabebookBtn = (RelativeLayout) findViewById( R.id.invite_friends_btn );
        mShareFacebookBtn = (RelativeLayout) findViewById( R.id.share_facebook_btn );
        mShareTwitterBtn = (RelativeLayout) findViewById( R.id.share_twitter_btn );
        mShareEmailBtn = (RelativeLayout) findViewById( R.id.share_email_btn );
        mRateAppBtn = (RelativeLayout) findViewById( R.id.rating_btn );

        mInviteFabebookBtn.setOnClickListener( this );
        mShareFacebookBtn.setOnClickListener( this );
        mShareTwitterBtn.setOnClickListener( this );
        mShareEmailBtn.setOnClickListener( this );
        mRateAppBtn.setOnClickListener( this );

        initAnimation2 = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.count_anim );

        // Routes every Facebook session state change to onSessionStateChanged. The helper also
        // receives the saved state so it can restore the session.
        lifecycleHelper = new UiLifecycleHelper( this, new Session.StatusCallback()
        {
            @Override
            public void call( Session session, SessionState state, Exception exception )
            {
                onSessionStateChanged( session, state, exception );
            }
        } );
        lifecycleHelper.onCreate( savedInstanceState );
    }

    /**
     * Requires that the action bar already carries a custom view containing these ids, since every
     * lookup is dereferenced without a check. The settings area is made visible here and its
     * button is routed to onClick.
     */
    private void setupActionBar()
    {
        ActionBar mActionBar = getSupportActionBar();
        mActionBarLayout = mActionBar.getCustomView();
        mSettingsLayout = mActionBarLayout.findViewById( R.id.actionbar_settings );
        mSettingsLayout.setVisibility( View.VISIBLE );
        mSettingsBtn = mActionBarLayout.findViewById( R.id.actionbar_settings_btn );
        mSettingsBtn.setOnClickListener( this );
        mActionCountLayout = mActionBarLayout.findViewById( R.id.actionbar_count_layout );
        mActionCountText = (TextView) mActionBarLayout.findViewById( R.id.actionbar_count_text );
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();

        // The count comes from shared preferences. For example, a stored 3 shows the badge with
        // text "3" and starts the animation if it is not already running. Zero or less hides the
        // badge and resets the animation flag.
        if ( mSharedUtil.getCountUpdate() > 0 )
        {
            if( isCountAnimate == false )
            {
                isCountAnimate = true;
                
                mActionCountLayout.startAnimation( initAnimation2 );
            }
            
            mActionCountLayout.setVisibility( View.VISIBLE );
            mActionCountText.setText( "" + mSharedUtil.getCountUpdate() );
        }
        else
        {
            isCountAnimate = false;
            mActionCountLayout.clearAnimation();
            mActionCountLayout.setVisibility( View.INVISIBLE );
        }

        // Registration must pair with the unregisterReceiver in onPause. The flag keeps a second
        // register from happening before that.
        if ( mIsRegistered == false )
        {
            mIsRegistered = true;

            registerReceiver( mChatReceiver, mFilter );
        }

        // The observer is added here and removed in onPause, so push updates reach this screen
        // only while it is in the foreground.
        PushManager.getInstance().addObserver( this );
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) 
    {
        VLog.d( TAG, "Request code:" + requestCode + ", result code:" + resultCode );
        
        // Codes 201 and 202 come from the posting activities and 401 from the picker. Anything
        // else, such as the login started by Session.openActiveSession, goes to the Facebook
        // session.
        switch ( requestCode ) 
        {
            case REQUEST_FACEBOOK:
                VLog.d( TAG, "Return on post Facebook" );
                VLog.d( TAG, "Facebook result code:" + resultCode );

                // Closes the "posting" progress dialog opened by startShareFacebook before an
                // alert replaces it.
                removeDialogFragment();
                // Done shows the success dialog. An error and any other code, including a
                // cancel, show the failure dialog.
                switch ( resultCode )
                {
                    case FacebookConnector.PUBLISHING_ERROR:
                        showDialogFragment( DIALOG_ID_COULD_NOT_PUBLISH_FACEBOOK );
                        break;
                    case FacebookConnector.PUBLISHING_DONE:
                        showDialogFragment( DIALOG_ID_FACEBOOK_FINISH_PUBLICATION );
                        break;
                    default:
                        showDialogFragment( DIALOG_ID_COULD_NOT_PUBLISH_FACEBOOK );
                }
                break;
            case REQUEST_TWITTER:
                VLog.d( TAG, "Return on post Twitter" );
                VLog.d( TAG, "Twitter result code:" + resultCode );

                // Closes the progress dialog opened by startShareTwitter.
                removeDialogFragment();
                // Twitter adds a previously-done result, which shows the already-published dialog.
                // Done shows success, and everything else shows failure.
                switch ( resultCode )
                {
                    case TwitterConnector.PUBLISHING_ERROR:
                        showDialogFragment( DIALOG_ID_COULD_NOT_PUBLISH_TWITTER );
                        break;
                    case TwitterConnector.PUBLISHING_PREVIOUSLY_DONE:
                        showDialogFragment( DIALOG_ID_ALREADY_PUBLISH_TWITTER );
                        break;
                    case TwitterConnector.PUBLISHING_DONE:
                        showDialogFragment( DIALOG_ID_TWITTER_FINISH_PUBLICATION );
                        break;
                    default:
                        showDialogFragment( DIALOG_ID_COULD_NOT_PUBLISH_TWITTER );
                }
                break;
                
            case PICK_FRIENDS_ACTIVITY:
                // The picker's result is a single string under FRIENDS_LIST_ID, passed unchanged
                // as the request's "to" value. A cancel or missing data shows nothing.
                if ( resultCode == RESULT_OK && data != null ) 
                {
                    String results = data.getStringExtra( PickFriendsActivity.FRIENDS_LIST_ID );
                    showInviteDialog( results );
                }
                break;
            default:
                // Lets the active Facebook session finish a login or permission flow it started
                // for a result.
                Session.getActiveSession().onActivityResult( this, requestCode, resultCode, data ); 
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        PushManager.getInstance().deleteObserver( this );

        // Unregistered on every pause, matching the registration in onResume, so the receiver
        // never outlives the foreground period.
        unregisterReceiver( mChatReceiver );
        mIsRegistered = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The Flurry analytics session spans onStart to onStop, using the id stored in resources.
        FlurryAgent.onStartSession( this, getString( R.string.flurry_id ) );
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        FlurryAgent.onEndSession( this );
    }
    
    /**
     * Leaving through back clears the stored update count to 0 and resets the badge, so the next
     * screen starts without a pending count.
     */
    @Override
    public void onBackPressed() 
    {
        isCountAnimate = false;
        mActionCountLayout.clearAnimation();
        
        mSharedUtil.setCountUpdate( 0 );

        mActionCountLayout.setVisibility( View.INVISIBLE );
        mActionCountText.setText( "0" );

        super.onBackPressed();
    }

    /**
     * Maps a dialog id to a built dialog and passes it to the base class. Every alert is
     * non-cancelable and closes only through its OK button, which calls removeDialogFragment. The
     * posting progress dialog has no button and stays up until onActivityResult removes it.
     */
    private void showDialogFragment( int id )
    {
        dialog = null;

        switch ( id )
        {
            case DIALOG_INVITE_SENT:
                dialog = new CustomDialogFragment.Builder().type( CustomDialogFragment.Type.Alert ).title( R.string.facebook_invite ).message( R.string.invite_sent_successfully ).okBtnResource( R.string.ok )
                        .okBtnListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                removeDialogFragment();
                            }
                        } ).cancelable( false ).build();
                break;
            case DIALOG_INVITE_SENT_ERROR:
                dialog = new CustomDialogFragment.Builder().type( CustomDialogFragment.Type.Alert ).title( R.string.facebook_invite ).message( R.string.invite_sent_error ).okBtnResource( R.string.ok )
                        .okBtnListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                removeDialogFragment();
                            }
                        } ).cancelable( false ).build();
                break;
            case DIALOG_SHARE_POST:
                dialog = new CustomDialogFragment.Builder().type( CustomDialogFragment.Type.Progress ).message( R.string.posting ).cancelable( false ).build();
                break;
            case DIALOG_ID_COULD_NOT_PUBLISH_TWITTER:
                dialog = new CustomDialogFragment.Builder().type( CustomDialogFragment.Type.Alert ).title( R.string.twitter ).message( R.string.could_not_publish ).okBtnResource( R.string.ok ).okBtnListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        removeDialogFragment();
                    }
                } ).cancelable( false ).build();
                break;
            case DIALOG_ID_ALREADY_PUBLISH_TWITTER:
                dialog = new CustomDialogFragment.Builder().type( CustomDialogFragment.Type.Alert ).title( R.string.twitter ).message( R.string.already_publish_twitter ).okBtnResource( R.string.ok ).okBtnListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        removeDialogFragment();
                    }
                } ).cancelable( false ).build();
                break;
            case DIALOG_ID_FACEBOOK_FINISH_PUBLICATION:
                dialog = new CustomDialogFragment.Builder().type( CustomDialogFragment.Type.Alert ).title( R.string.facebook ).message( R.string.share_successfully_message ).okBtnResource( R.string.ok )
                        .okBtnListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                removeDialogFragment();
                            }
                        } ).cancelable( false ).build();
                break;
            case DIALOG_ID_TWITTER_FINISH_PUBLICATION:
                dialog = new CustomDialogFragment.Builder().type( CustomDialogFragment.Type.Alert ).title( R.string.twitter ).message( R.string.share_successfully_message ).okBtnResource( R.string.ok )
                        .okBtnListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                removeDialogFragment();
                            }
                        } ).cancelable( false ).build();
                break;
            case DIALOG_ID_COULD_NOT_PUBLISH_FACEBOOK:
                dialog = new CustomDialogFragment.Builder().type( CustomDialogFragment.Type.Alert ).title( R.string.facebook ).message( R.string.could_not_publish ).okBtnResource( R.string.ok ).okBtnListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        removeDialogFragment();
                    }
                } ).cancelable( false ).build();
                break;
        }

        super.showDialogFragment( dialog );
    }

    /**
     * Keys of the parameter bundle for the Facebook requests dialog.
     */
    private static final String TO = "to";
    private static final String MESSAGE = "message";

    /**
     * Shows a Facebook requests dialog addressed to sendTo, using the active session. The
     * completion listener shows the success alert when values carry a "request" id. It shows the
     * error alert when values lack that id, which is a cancel, or when values are null and an
     * error is given. When both values and error are null, it shows nothing.
     */
    private void showInviteDialog( String sendTo )
    {
        // Create the params for the request
        Bundle params = new Bundle();
        params.putString( TO, sendTo );
        params.putString( MESSAGE, getString( R.string.facebook_message ) );

        // Create and show dialog
        WebDialog.RequestsDialogBuilder requestsDialogBuilder = new WebDialog.RequestsDialogBuilder( this, Session.getActiveSession(), params );
        requestsDialogBuilder.setOnCompleteListener( new WebDialog.OnCompleteListener()
        {
            @Override
            public void onComplete( Bundle values, FacebookException error )
            {
                if ( values != null )
                {
                    String requestId = values.getString( "request" );
                    if ( requestId != null )
                    {
                        showDialogFragment( DIALOG_INVITE_SENT );
                        VLog.d( TAG, "Request sent, id:" + requestId );
                    }
                    else
                    {
                        showDialogFragment( DIALOG_INVITE_SENT_ERROR );
                        VLog.d( TAG, "Request cancelled" );
                    }
                }
                else if ( error != null )
                {
                    showDialogFragment( DIALOG_INVITE_SENT_ERROR );
                    Log.e( "FriendPickerSampleActivity", "Facebook error", error );
                }
            }
        } );
        // The title is a literal string, not a resource, so it is not localized.
        requestsDialogBuilder.setTitle( "Confirm invite" );
        requestsDialog = requestsDialogBuilder.build();

        // Show the dialog
        requestsDialog.show();
    }

    /**
     * Launches the picker only when a session is already open. Otherwise ensureOpenSession has
     * started opening one, and the flag makes onSessionStateChanged call this method again once
     * the session reports opened.
     */
    private void startPickFriendsActivity()
    {
        if ( ensureOpenSession() )
        {
            Intent intent = new Intent( this, PickFriendsActivity.class );
            PickFriendsActivity.populateParameters( intent, null, true, true );
            // The picker's result comes back under PICK_FRIENDS_ACTIVITY and feeds
            // showInviteDialog.
            startActivityForResult( intent, PICK_FRIENDS_ACTIVITY );
        }
        else
        {
            pickFriendsWhenSessionOpened = true;
        }
    }

    /**
     * Shows the progress dialog first, then starts the library's Facebook posting activity. The
     * activity's own dialogs are turned off, so this screen's alerts report the outcome through
     * REQUEST_FACEBOOK.
     */
    private void startShareFacebook()
    {
        VLog.d( TAG, "Init post Facebook" );
        showDialogFragment( DIALOG_SHARE_POST );

        FacebookIntentBuilder facebookIntentBuilder = new FacebookIntentBuilder( getString( R.string.app_name ), getString( R.string.app_url_icon ), getString( R.string.app_url ),
                getString( R.string.facebook_message ), getString( R.string.facebook_app_id ), false, "feed" );
        facebookIntentBuilder.addConfirmingMessage( getString( R.string.confirming_publish_facebook ) );
        facebookIntentBuilder.addIsShowDialogs( false );

        Intent intent = facebookIntentBuilder.createFacebookIntent( getApplicationContext() );
        startActivityForResult( intent, REQUEST_FACEBOOK );
    }

    /**
     * Same flow as the Facebook share, using the Twitter builder and the Twitter message. The
     * outcome comes back under REQUEST_TWITTER.
     */
    private void startShareTwitter()
    {
        VLog.d( TAG, "Init post Twitter" );
        showDialogFragment( DIALOG_SHARE_POST );

        TwitterIntentBuilder twitterIntentBuilder = new TwitterIntentBuilder( getString( R.string.app_name ), getString( R.string.twitter_message ), new TwitterConfiguration(), false );
        twitterIntentBuilder.addIsShowDialogs( false );

        Intent intent = twitterIntentBuilder.createTwitterIntent( getApplicationContext() );
        startActivityForResult( intent, REQUEST_TWITTER );
    }

    /**
     * The message/rfc822 type narrows the chooser to apps that handle email. No result is
     * expected, so plain startActivity is used.
     */
    private void startShareEmail()
    {
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_SEND );
        intent.putExtra( Intent.EXTRA_SUBJECT, getText( R.string.app_name ) );
        intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.email_message ) );
        intent.setType( "message/rfc822" );

        intent = Intent.createChooser( intent, getString( R.string.select ) );

        startActivity( intent );
    }

    /**
     * Opens the store page given by the app_url_market string through whichever app handles that
     * URI.
     */
    private void startRattingApp()
    {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setData( Uri.parse( getString( R.string.app_url_market ) ) );

        startActivity( intent );
    }

    /**
     * Returns true only when an active session exists and is open. Otherwise it starts opening one
     * with login UI allowed and returns false at once. The outcome arrives later through the
     * callback, not through the return value.
     */
    private boolean ensureOpenSession()
    {
        if ( Session.getActiveSession() == null || !Session.getActiveSession().isOpened() )
        {
            Session.openActiveSession( this, true, new Session.StatusCallback()
            {
                @Override
                public void call( Session session, SessionState state, Exception exception )
                {
                    onSessionStateChanged( session, state, exception );
                }
            } );
            return false;
        }
        return true;
    }

    /**
     * Reacts only while the flag is set and the state is opened. Clearing the flag before
     * relaunching means later opened-state callbacks, such as token refreshes, do not start the
     * picker again.
     */
    private void onSessionStateChanged( Session session, SessionState state, Exception exception )
    {
        if ( pickFriendsWhenSessionOpened && state.isOpened() )
        {
            pickFriendsWhenSessionOpened = false;
            startPickFriendsActivity();
        }
    }

    /**
     * Dispatches on the id of the tapped view. The settings button acts as a back button.
     */
    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.actionbar_settings_btn:
                if ( isIconCliked == false )
                {
                    isIconCliked = true;
                    onBackPressed();
                }
                break;
            case R.id.invite_friends_btn:
                startPickFriendsActivity();
                break;
            case R.id.share_facebook_btn:
                startShareFacebook();
                break;
            case R.id.share_twitter_btn:
                startShareTwitter();
                break;
            case R.id.share_email_btn:
                startShareEmail();
                break;
            case R.id.rating_btn:
                startRattingApp();
                break;

            default:
                break;
        }
    }
    
    /**
     * Inner receiver, so it can update the badge views directly. For any non-null broadcast it
     * shows the badge with the count currently stored in preferences. It starts the animation only
     * if the animation is not already running.
     */
    class ChatReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if ( intent != null )
            {
                mActionCountLayout.setVisibility( View.VISIBLE );
                mActionCountText.setText( "" + mSharedUtil.getCountUpdate() );
                
                if( isCountAnimate == false )
                {
                    isCountAnimate = true;
                    
                    mActionCountLayout.startAnimation( initAnimation2 );
                }
            }
        }

    }
}

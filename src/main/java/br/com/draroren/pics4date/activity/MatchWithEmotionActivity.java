/*
 * Screen shown for a match. It loads the owner's and the contact's data through the shared
 * controller, shows both face pictures, and ends with either a chat result carrying the contact id
 * or a cancel. Loading is asynchronous: getMatchInfo tags the request with an id, and the
 * controller reports progress and the final status through ResultHandlerQueue to ResultHandler.
 * The handler is attached to the queue only between onResume and onPause and posts its work to the
 * main thread. A loading dialog opens when the request starts and closes when it finishes; at that
 * point the handler resets itself so it can take the next request.
 */
package br.com.draroren.pics4date.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.User;
import br.com.draroren.pics4date.model.Status;
import br.com.draroren.pics4date.util.ImageUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.util.VLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class MatchWithEmotionActivity extends BaseSherlockFragmentActivity implements View.OnClickListener
{
    private static final String TAG = "MatchWithEmotionActivity";
    
    /**
     * The same key is used for the launch extra, the saved instance state and the chat result
     * data.
     */
    public static final String CONTACT_ID = "contactId";

    private static final int DIALOG_LOADING_MATCH_INFO = 0;

    /**
     * Custom result code telling the caller to open a chat with the contact id returned in the
     * data.
     */
    public static final int RESULT_CHAT = 301;

    private final ThreePicsForDateController mController = ThreePicsForDateController.getInstance();

    private final Handler mHandler = new Handler();
    /**
     * Owner -1 means the handler is free. getMatchInfo claims it and the STATUS_DONE progress
     * callback frees it.
     */
    private final ResultHandler mResultHandler = new ResultHandler( -1 );
    private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();

    private Button mBtnChat;
    private Button mBtnDismiss;

    private ImageView mOwnerImg;
    private ImageView mContactImg;
    
    /**
     * Filled by the controller. The success path reads index 0 as the owner and index 1 as the
     * contact.
     */
    private final List<User> mUsers = new ArrayList<User>( 2 );

    private String mContactId;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_match_with_emotion );

        mBtnChat = (Button) findViewById( R.id.btn_start_chat );
        mBtnChat.setOnClickListener( this );

        mBtnDismiss = (Button) findViewById( R.id.btn_dismiss );
        mBtnDismiss.setOnClickListener( this );
        
        mOwnerImg = (ImageView) findViewById( R.id.owner_photo );
        mContactImg = (ImageView) findViewById( R.id.contact_photo );
        
        // A fresh launch reads the contact id from the intent extras, which must be present. A
        // recreated activity reads it from the saved state instead.
        if ( savedInstanceState == null )
        {
            mContactId = getIntent().getExtras().getString( CONTACT_ID );
        }
        else
        {
            mContactId = savedInstanceState.getString( CONTACT_ID );
        }
        
        getMatchInfo();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mResultHandlerQueue.setCallback( mResultHandler );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mResultHandlerQueue.setCallback( null );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        outState.putString( CONTACT_ID, mContactId );
    }
    
    /**
     * Does nothing while the handler is busy. The id is taken from the current time and is the
     * only thing that lets the handler tell this request's callbacks from stale ones.
     */
    private void getMatchInfo()
    {
        if ( mResultHandler.isCallbackAvailable() )
        {
            mResultHandler.setOwner( ResultHandler.GET_MATCH_PICTURES );
            mResultHandler.setId( System.currentTimeMillis() );

            mController.getMatchInfo( mResultHandler.getId(), mContactId, mUsers );
        }
    }

    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
            // Returns the contact id with RESULT_CHAT so the caller can open the chat.
            case R.id.btn_start_chat:
                Intent data = new Intent();
                data.putExtra( CONTACT_ID, mContactId );
                setResult( RESULT_CHAT, data );
                finish();
                break;
            case R.id.btn_dismiss:
                setResult( RESULT_CANCELED );
                
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Only DIALOG_LOADING_MATCH_INFO builds a dialog: a non-cancelable progress dialog. Any other
     * id passes null to the base class.
     */
    private void showDialogFragment( int id )
    {
        CustomDialogFragment.Builder builder = null;
        CustomDialogFragment dialogFragment = null;

        switch ( id )
        {
            case DIALOG_LOADING_MATCH_INFO:
                builder = new CustomDialogFragment.Builder();
                builder.type( CustomDialogFragment.Type.Progress );
                builder.title( R.string.loading_match_title );
                builder.cancelable( false );

                dialogFragment = builder.build();
                break;
        }

        super.showDialogFragment( dialogFragment );
    }

    /**
     * Carries the current request's owner and id, and routes queue callbacks for that id to the UI
     * thread.
     */
    final class ResultHandler implements com.draroren.corelibrary.Callback
    {
        private static final int GET_MATCH_PICTURES = 1;
        
        private int owner;
        private long id;

        public ResultHandler( int callbackOwner )
        {
            this.owner = callbackOwner;
            this.id = -1;
        }

        public int getOwner()
        {
            return owner;
        }

        public void setOwner( int callbackOwner )
        {
            this.owner = callbackOwner;
        }

        public long getId()
        {
            return id;
        }

        public void setId( long id )
        {
            this.id = id;
        }

        public boolean isCallbackAvailable()
        {
            // Check if no message is queued or executing that has this handler as callback
            return this.owner == -1;
        }

        /**
         * Ignores callbacks whose command id differs from the current one. Work is posted to
         * mHandler because the queue may call from another thread. STATUS_STARTING opens the
         * loading dialog. STATUS_DONE closes it and resets owner and id to -1, freeing the
         * handler.
         */
        @Override
        public void executionProgress( final long cmdId, final int progress, final int status )
        {
            if ( this.id == cmdId )
            {
                mHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        VLog.d( TAG, "Owner: " + owner + " Progress: " + progress + " Status: " + status );

                        switch ( status )
                        {
                            // Execution started
                            case STATUS_STARTING:
                                switch ( owner )
                                {
                                    case GET_MATCH_PICTURES:
                                        showDialogFragment( DIALOG_LOADING_MATCH_INFO );
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Execution finished
                            case STATUS_DONE:
                                switch ( owner )
                                {
                                    case GET_MATCH_PICTURES:
                                        removeDialogFragment();
                                        break;
                                    default:
                                        break;
                                }
                                owner = -1;
                                id = -1;
                                break;
                        }
                    }
                } );
            }
        }

        /**
         * Acts only on an Integer status for the current id. Any other object type is ignored.
         */
        @Override
        public void executionResult( final long cmdId, final Object obj )
        {
            if ( this.id == cmdId )
            {
                mHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        switch ( owner )
                        {
                            case GET_MATCH_PICTURES:
                                if ( obj instanceof Integer )
                                {
                                    int status = ((Integer) obj).intValue();
                                    // SUCCESS fills both pictures. Any other status closes
                                    // the activity without setting a result.
                                    switch ( status )
                                    {
                                        // Match info loaded successfully
                                        case Status.SUCCESS:
                                            // The owner's picture is decoded from bytes that must
                                            // already be loaded. Unlike the contact, the owner
                                            // user and picture are not null-checked.
                                            mOwnerImg.setImageBitmap( ImageUtil.getByteArrayAsBitmap( mUsers.get( 0 ).getPicture( Picture.Type.FACE ).getData() ) );
                                            
                                            User contactUser = mUsers.get( 1 );
                                            if ( contactUser != null )
                                            {
                                                Picture contactPicture = contactUser.getPicture( Picture.Type.FACE );
                                                if ( contactPicture != null )
                                                {
                                                    // The contact's picture is fetched from its URL by
                                                    // ImageLoader, which fills mContactImg when the
                                                    // download completes. A missing user, picture or URL
                                                    // leaves the view unchanged.
                                                    URL url = contactPicture.getUrl();
                                                    if ( url != null )
                                                    {
                                                        ImageLoader.getInstance().displayImage( url.toString(), mContactImg );
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            MatchWithEmotionActivity.this.finish();
                                            break;
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    }
                } );
            }
        }
    }
}

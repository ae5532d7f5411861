package br.com.draroren.pics4date.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.adapter.ChatListAdapter;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;
import br.com.draroren.pics4date.manager.PushManager;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.Status;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;
import br.com.draroren.pics4date.view.ImeEditText;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.VLog;

/**
 * Chat activity where users from a common match can communicate with each other.
 * 
 */
public class ChatActivity extends NetworkSherlockFragmentActivity implements
        View.OnClickListener {

    // Logger.
    private static final String TAG = "ChatActivity";

    // Contact header info.
    private static final String CONTACT_INFO_HEADER = "%s, %s";

    // Activity requests.
    public static final String CONTACT_ID = "contactId";
    public static final String MESSAGE = "message";

    // Views.
    private RelativeLayout mMainLayout;
    private ImeEditText mMessage;
    private Button mSend;
    private ListView mList;
    private View mSettingsLayout;
    private View mSettingsBtn;
    private ImageView mContactPicture;
    private TextView mContactName;
    private TextView mContactCity;
    private View mContactLayout;
    private View mActionBarLayout;
    private View mActionCountLayout;
    private TextView mActionCountText;

    // Controller for 3Pics For Date.
    private final ThreePicsForDateController mController = ThreePicsForDateController
            .getInstance();

    private ImageLoader mImageLoader;
    private Animation mSlideUpAnimation;
    private Animation mSlideDownAnimation;
    private Animation initAnimation;
    private InputMethodManager imm;

    // Chat list adapter.
    private ChatListAdapter mAdapter;

    // Handler and ResultHandler.
    private final Handler mHandler = new Handler();
    private final ResultHandler mResultHandler = new ResultHandler(
            ResultHandler.IDLE);

    // Queue to store commands.
    private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue
            .getInstance();

    // Contact user and current contact id.
    private String mContactId;
    private Contact mContactUser;
    private StringBuilder mUnreadMessages;
    private String mActualMessage;

    // Dialog ids.
    private static final int DIALOG_LOADING_CONTACT_INFO = 0;
    private static final int DIALOG_ERROR_SENDING_MSG = 1;

    // Broadcast receiver for new chat messages.
    private IntentFilter mFilter;
    private ChatReceiver mChatReceiver;
    private SharedPreferencesUtil mSharedUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        mFilter = new IntentFilter("br.com.draroren.pic4date.message");
        mChatReceiver = new ChatReceiver();
        mSharedUtil = SharedPreferencesUtil.getIntance(getApplicationContext());
        
        setupActionBar();

        mSend = (Button) findViewById(R.id.chat_send);
        mMainLayout = (RelativeLayout) findViewById(R.id.chat_layout);
        mMessage = (ImeEditText) findViewById(R.id.chat_text);
        mList = (ListView) findViewById(R.id.list);
        mContactPicture = (ImageView) findViewById(R.id.chat_contact_photo);
        mContactName = (TextView) findViewById(R.id.chat_contact_name);
        mContactCity = (TextView) findViewById(R.id.chat_contact_city);
        mContactLayout = findViewById(R.id.chat_contact_layout);
        mContactLayout.setOnClickListener(this);

        mSend.setOnClickListener(this);
        initAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.marked_anim);

        mMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mContactLayout.startAnimation(mSlideUpAnimation);
                    mContactLayout.setVisibility(View.INVISIBLE);
                } else {
                    mContactLayout.startAnimation(mSlideDownAnimation);
                    mContactLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mMessage.onImeBackListener(new ImeEditText.ImeBackListener() {

            @Override
            public void onImeBack() {
                mMainLayout.requestFocus();
            }
        });

        mSlideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        mSlideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_down);
        mSlideUpAnimation.setFillAfter(true);
        mSlideDownAnimation.setFillAfter(true);

        mUnreadMessages = new StringBuilder();

        if (savedInstanceState == null) {
            mContactId = getIntent().getStringExtra(ChatActivity.CONTACT_ID);
        } else {
            mContactId = savedInstanceState
                    .getString(ChatActivity.CONTACT_ID);
            mMessage.setText(savedInstanceState
                    .getString(ChatActivity.MESSAGE));
            mContactUser = (Contact) getLastCustomNonConfigurationInstance();
        }

        // Get user contacts; a contact kept over recreation is fetched again, without the dialog,
        // to fill the new screen.
        getContact(mContactId, mContactUser == null);

        // Set adapter.
        mAdapter = new ChatListAdapter(getApplicationContext(), null);
        mList.setAdapter(mAdapter);

        mImageLoader = ImageLoader.getInstance();

        // Keep the list scrolled to the newest messages.
        mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mList.setStackFromBottom(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void setupActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        mActionBarLayout = mActionBar.getCustomView();

        mSettingsLayout = mActionBarLayout
                .findViewById(R.id.actionbar_settings);

        mSettingsLayout.setVisibility(View.VISIBLE);
        mSettingsBtn = mActionBarLayout
                .findViewById(R.id.actionbar_settings_btn);

        mSettingsBtn.setOnClickListener(this);

        mActionCountLayout = mActionBarLayout.findViewById(R.id.actionbar_count_layout);
        mActionCountText = (TextView) mActionBarLayout.findViewById(R.id.actionbar_count_text);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register observers to receive messages.
        mResultHandlerQueue.setCallback(mResultHandler);
        PushManager.getInstance().addObserver(ChatActivity.this);
        registerReceiver(mChatReceiver, mFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Release observers to receive messages.
        mResultHandlerQueue.setCallback(null);
        PushManager.getInstance().deleteObserver(ChatActivity.this);
        unregisterReceiver(mChatReceiver);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Just returning the contact user.
        return mContactUser;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ChatActivity.CONTACT_ID, mContactId);
        outState.putString(ChatActivity.MESSAGE, mMessage.getText().toString());
    }

    /**
     * Builds the dialog for the given id and shows it.
     */
    private void showDialogFragment(final int id) {
        CustomDialogFragment dialog = null;
        switch (id) {
            case DIALOG_LOADING_CONTACT_INFO:
                dialog = new CustomDialogFragment.Builder()
                        .type(CustomDialogFragment.Type.Progress)
                        .title(R.string.loading_contact_title).cancelable(false)
                        .build();
                break;

            case DIALOG_ERROR_SENDING_MSG:
                dialog = new CustomDialogFragment.Builder()
                        .type(CustomDialogFragment.Type.Alert)
                        .title(R.string.send_message_error_title)
                        .message(R.string.send_message_error_message)
                        .okBtnResource(R.string.ok).okBtnListener(null)
                        .cancelable(false).build();
                break;
        }
        super.showDialogFragment(dialog);
    }

    /**
     * Updates the header and list with the current contact info and messages.
     */
    private void updateScreen() {
        // Update contact picture data.
        if (mContactUser.getPicture(Picture.Type.FACE) != null) {
            mImageLoader.displayImage(mContactUser.getPicture(
                    Picture.Type.FACE).getUrl().toString(), mContactPicture);
        } else {
            mImageLoader.displayImage(null, mContactPicture);
        }

        // Update contact name.
        String name = String.format(CONTACT_INFO_HEADER,
                mContactUser.getName(), DateUtil.getAge(mContactUser
                        .getBirthDate()));
        mContactName.setText(name);

        // Update contact city.
        String cityText = TextUtils.isEmpty(mContactUser.getCity()) ? getResources()
                .getString(R.string.unknown_city) : mContactUser.getCity();

        mContactCity.setText(cityText);

        int contactUnreadMessages = Integer.valueOf(mUnreadMessages.toString());
        int totalUnreadMessages = mSharedUtil.getCountUpdate();
        int otherContactsUnreadMessages = Math.max(0, totalUnreadMessages - contactUnreadMessages);
        mSharedUtil.setCountUpdate(otherContactsUnreadMessages);
        updateCountUpdate(otherContactsUnreadMessages);
    }

    private void updateCountUpdate(final int count) {
    	mActionCountLayout.clearAnimation();
		if (count > 0) {
			mActionCountLayout.setVisibility(View.VISIBLE);
			mActionCountText.setText(String.valueOf(count));
			mActionCountLayout.startAnimation(initAnimation);
		} else {
			mActionCountLayout.setVisibility(View.INVISIBLE);
		}
    }
    
    private void sendMessage(final String contactId, final String message) {
        if (mResultHandler.isCallbackAvailable()) {
            VLog.d(TAG, "Contact user id:" + contactId + ", message:"
                    + message);

            // Take ownership of the callback.
            mResultHandler.setOwner(ResultHandler.SEND_MESSAGE);
            mResultHandler.setId(System.currentTimeMillis());

            // Send the message.
            mController.sendMessage(mResultHandler.getId(), contactId, message);
        } else {
            // Retry later while another command is running.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendMessage(contactId, message);
                }
            }, 100);
        }
    }

    /**
     * Method to get the messages from the contact.
     * 
     * @param contactId
     */
    private void getContact(final String contactId, final boolean showDialog) {
        if (mResultHandler.isCallbackAvailable()) {
            VLog.d(TAG, "Getting messages from contact: [" + contactId + "]");

            // Take ownership of the callback.
            mResultHandler
                    .setOwner(showDialog ? ResultHandler.GET_CONTACT_WITH_DIALOG
                            : ResultHandler.GET_CONTACT);
            mResultHandler.setId(System.currentTimeMillis());

            // Get the conversation.
            mController.getContact(mResultHandler.getId(), contactId,
                    mUnreadMessages);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_settings_btn:
                mSettingsBtn.setEnabled(false);
                onBackPressed();
                break;
            case R.id.chat_send:
                if ((mMessage.getText() != null)
                        && (!TextUtils.isEmpty(mMessage.getText()))
                        && (TextUtils.getTrimmedLength(mMessage.getText()) > 0)) {
                    imm.hideSoftInputFromWindow(
                    		mMessage.getWindowToken(), 0);
                    mSend.setEnabled(false);

                    // Get message and clean edit text.
                    mActualMessage = mMessage.getText().toString().trim();
                    mMessage.setText("");
                    mMainLayout.requestFocus();

                    // Send the message.
                    sendMessage(mContactUser.getId(), mActualMessage);
                }
                break;

            case R.id.chat_contact_layout:
                // Go to contact profile if the header is visible.
                if (mContactLayout != null
                        && mContactLayout.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(this,
                            ContactProfileActivity.class);
                    intent.putExtra(ContactProfileActivity.CONTACT_ID,
                            mContactId);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }

    }
    
    @Override
    public void onBackPressed() {
    	mSharedUtil.setCountUpdate(0);
		updateCountUpdate(0);
    	super.onBackPressed();
    }

    class ChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                getContact(mContactId, false);
            }

        }
    }

    /**
     * The <code>ResultHandler</code> class.
     */
    final class ResultHandler implements com.draroren.corelibrary.Callback {

        // Owner ids.
        static final int IDLE = -1;
        static final int SEND_MESSAGE = 1;
        static final int GET_CONTACT = 2;
        static final int GET_CONTACT_WITH_DIALOG = 3;

        // Result status.
        private int resultStatus;

        // Identifies who owns the callbacks.
        private int owner;

        // Command id.
        private long id;

        /**
         * Creates the callback
         * 
         * @param owner
         */
        public ResultHandler(int owner) {
            this.owner = owner;
            this.id = -1;
        }

        /**
         * @return the owner
         */
        public int getOwner() {
            return owner;
        }

        /**
         * @param owner
         *            the owner to set
         */
        public void setOwner(final int owner) {
            this.owner = owner;
        }

        /**
         * @return the id
         */
        public long getId() {
            return id;
        }

        /**
         * @param id
         *            the id of the command.
         */
        public void setId(final long id) {
            this.id = id;
        }

        /**
         * <code>isCallbackAvailable</code>: Check the availability of the
         * callback object.
         * 
         * @return <code>boolean</code>
         */
        public boolean isCallbackAvailable() {
            return this.owner == IDLE;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.draroren.corelibrary.Callback#executionProgress(long, int, int)
         */
        @Override
        public void executionProgress(final long cmdId, final int progress,
                final int status) {
            if (id == cmdId) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        boolean shouldGetContact = false;
                        VLog.d(TAG, "Owner: " + owner + " Progress: "
                                + progress + " Status: " + status);

                        switch (status) {
                            // Starting.
                            case STATUS_STARTING:
                                switch (owner) {
                                    case SEND_MESSAGE:
                                        VLog.d(TAG, "Starting send message");
                                        break;

                                    case GET_CONTACT_WITH_DIALOG:
                                        VLog.d(TAG, "Showing Loading dialog.");
                                        showDialogFragment(DIALOG_LOADING_CONTACT_INFO);
                                        break;
                                }
                                break;

                            // Finished.
                            case STATUS_DONE:
                                switch (owner) {
                                    case SEND_MESSAGE:
                                        if (resultStatus == Status.SUCCESS) {
                                            VLog.d(TAG,
                                                    "Send message successfully.");
                                            shouldGetContact = true;
                                        } else {
                                            if(resultStatus == Status.CONNECTION_ERROR) {
                                                showDialogFragment(CONNECTION_ERROR);
                                            } else {
                                                showDialogFragment(DIALOG_ERROR_SENDING_MSG);
                                            }
                                            VLog.d(TAG,
                                                    "Send message fail.");
                                            // Return the text to editText.
                                            mMessage.setText(mActualMessage);
                                        }
                                        mSend.setEnabled(true);
                                        break;

                                    case GET_CONTACT_WITH_DIALOG:
                                        VLog.d(TAG, "Removing Loading dialog.");
                                        removeDialogFragment();
                                        break;

                                    default:
                                }

                                // Change owner to allow another command.
                                owner = IDLE;
                                id = -1;
                                if (shouldGetContact) {
                                    getContact(mContactId, false);
                                }
                                break;
                            default:
                                // Do nothing for now.
                                break;
                        }
                    }
                });
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.draroren.corelibrary.Callback#executionResult(long,
         * java.lang.Object)
         */
        @Override
        public void executionResult(long cmdId, Object obj) {
            if (id == cmdId) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        switch (owner) {
                            case SEND_MESSAGE:
                                if (obj != null && obj instanceof Integer) {
                                    resultStatus = (Integer) obj;

                                }
                                break;

                            case GET_CONTACT:
                            case GET_CONTACT_WITH_DIALOG:
                                if (obj != null && obj instanceof Contact) {
                                    mContactUser = (Contact) obj;
                                    updateScreen();
                                    mAdapter.update(mContactUser.getMessages());
                                } else {
                                    Log.e(TAG,
                                            "Error getting contact, quitting chat activity.");
                                    finish();
                                }
                                break;

                            default:
                                // Do nothing for now.
                                break;
                        }
                    }
                });

            }
        }
    }


}

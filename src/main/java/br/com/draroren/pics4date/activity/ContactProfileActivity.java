package br.com.draroren.pics4date.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.adapter.ImagePageAdapter;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.Picture;

import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.List;

/**
 * Shows the pictures and the personal info of a contact.
 * 
 */
public class ContactProfileActivity extends BaseSherlockFragmentActivity
        implements ViewPager.OnPageChangeListener {

    // String variables.
    public static final String TAG = "ContactProfileActivity";
    public static final String CONTACT_ID = "contactId";

    // Info formatter.
    public static final String INFO_FORMATTER = "%s, %s";

    // Activity variables.
    private String mContactId;
    private Contact mContactUser;

    // Views
    private DirectionalViewPager mViewPager;
    private ImagePageAdapter mImageAdapter;
    private LinearLayout mContactContainer;
    private TextView mContactPersonal;
    private TextView mContactCity;

    // Controllers.
    private final ThreePicsForDateController mController = ThreePicsForDateController
            .getInstance();

    // Handler and ResultHandler.
    private final Handler mHandler = new Handler();
    private final ResultHandler mResultHandler = new ResultHandler(
            ResultHandler.IDLE);

    // Queue to store commands.
    private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue
            .getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set activity view.
        setContentView(R.layout.activity_contact_profile);

        // Initialize contact info bar.
        ((ViewStub) findViewById(R.id.contact_info_bar_stub)).inflate();

        // Get views.
        mContactContainer = (LinearLayout) findViewById(R.id.contact_info_bar);
        mContactPersonal = (TextView) findViewById(R.id.contact_info_bar_personal);
        mContactCity = (TextView) findViewById(R.id.contact_info_bar_city);
        mViewPager = (DirectionalViewPager) findViewById(R.id.pager);
        mViewPager.setSaveEnabled(false);

        // Set adapter for images.
        mImageAdapter = new ImagePageAdapter(getApplicationContext());
        mImageAdapter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mContactContainer != null) {
                    if (mContactContainer.getVisibility() == View.VISIBLE) {
                        hideContactInfo();
                    } else {
                        showContactInfo();
                    }
                }
            }
        });
        mViewPager.setAdapter(mImageAdapter);
        // Vertical paging.
        mViewPager.setOrientation(DirectionalViewPager.VERTICAL);

        mViewPager.setOnPageChangeListener(this);

        if (savedInstanceState == null) {
            // Get extras from the intent that called this activity.
            mContactId = getIntent().getExtras().getString(
                    ContactProfileActivity.CONTACT_ID);
        } else {
            mContactId = savedInstanceState
                    .getString(ContactProfileActivity.CONTACT_ID);
        }

        // Get user info from contact.
        getContact(mContactId);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Register the listener with the result handler.
		mResultHandlerQueue.setCallback(mResultHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Unregister the listener from the result handler.
		mResultHandlerQueue.setCallback(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ContactProfileActivity.CONTACT_ID, mContactId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled
     * (int, float, int)
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected
     * (int)
     */
    @Override
    public void onPageSelected(int position) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged
     * (int)
     */
    @Override
    public void onPageScrollStateChanged(int position) {
    }

    /**
     * Set image adapter.
     * 
     * @param picturesList
     */
    private void setImageAdapter(List<Picture> picturesList) {
        this.mImageAdapter.setImageList(picturesList);
        this.mViewPager.setCurrentItem(0, false);
    }

    /**
     * Show contact information.
     */
    private void showContactInfo() {
        if (mContactContainer != null) {
            Animation animationUp = AnimationUtils.loadAnimation(this,
                    R.anim.slide_up_contact_info);
            mContactContainer.setVisibility(View.VISIBLE);
            mContactContainer.startAnimation(animationUp);
        }
    }

    /**
     * Hide the contact information.
     */
    private void hideContactInfo() {
        if (mContactContainer != null) {
            Animation animationDown = AnimationUtils.loadAnimation(this,
                    R.anim.slide_down_contact_info);
            mContactContainer.startAnimation(animationDown);
            mContactContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Call the processing to get the contact info from the web service.
     * 
     * @param contactId
     *            Contact user id.
     */
    private void getContact(String contactId) {
        // Get the user contact.
        if (mResultHandler.isCallbackAvailable()) {
            VLog.d(TAG, "Getting messages from contact: [" + contactId + "]");

            // Take ownership of the callback.
            mResultHandler.setOwner(ResultHandler.GET_CONTACT);
            mResultHandler.setId(System.currentTimeMillis());

            // Get the conversation.
            mController.getContact(mResultHandler.getId(), contactId, null);
        }
    }

    /**
     * The <code>ResultHandler</code> class.
     */
    final class ResultHandler implements com.draroren.corelibrary.Callback {

        // Owner ids.
        static final int IDLE = -1;
        static final int GET_CONTACT = 1;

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
        public void executionProgress(long cmdId, final int progress,
                final int status) {
            if (id == cmdId) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        VLog.d(TAG, "Owner: " + owner + " Progress: "
                                + progress + " Status: " + status);

                        switch (status) {
                            // Starting.
                            case STATUS_STARTING:
                                switch (owner) {
                                    case GET_CONTACT:
                                        break;
                                }
                                break;

                            // Finished.
                            case STATUS_DONE:
                                switch (owner) {
                                    case GET_CONTACT:
                                        break;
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
                            case GET_CONTACT:
                                if (obj instanceof Contact) {
                                    mContactUser = (Contact) obj;
                                    setImageAdapter(mContactUser.getPictures());
                                    mContactPersonal.setText(String.format(
                                            ContactProfileActivity.INFO_FORMATTER,
                                            mContactUser.getName(),
                                            Integer.valueOf(DateUtil
                                                    .getAge(mContactUser
                                                            .getBirthDate()))));
                                    mContactCity.setText(mContactUser.getCity());
                                } else {
                                    Log.e(TAG,
                                            "Error getting contact, quitting chat activity.");
                                    finish();
                                }
                                break;
                        }
                    }
                });

            }
        }
    }
}

/*
 * Lets the owner edit a profile (name, birth date, the looking-for buttons and three photos) and
 * then save it or delete the account through the shared controller. On resume the owner is fetched
 * asynchronously into mUser. updateScreen copies it into mNewUser, and all edits go to that copy.
 * verifyChanges compares the copy with mUser to enable Save and to decide what Back does. Every
 * controller request stores a timestamp id and an owner code in the single ResultHandler; its
 * callbacks are posted to the main thread, where the result is stored first and the finished
 * status then acts on it. Photos come from the gallery through a CursorLoader or from the camera
 * through a prepared file, and LoadImages compresses them into the matching picture of mNewUser.
 */
package br.com.draroren.pics4date.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.draroren.pics4date.MainApplication;
import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;
import br.com.draroren.pics4date.dialog.CustomDialogFragment.Type;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.Status;
import br.com.draroren.pics4date.model.User.Interest;
import br.com.draroren.pics4date.model.User.Sex;
import br.com.draroren.pics4date.util.CameraUtil;
import br.com.draroren.pics4date.util.ImageUtil;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;
import br.com.draroren.pics4date.view.ImeEditText;

import com.google.android.gcm.GCMRegistrar;
import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.manager.LocationManagerUtil;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.VLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The NewApi lint check is suppressed for the whole screen because the birth date dialog calls
 * setMaxDate, which the code reaches only after checking for Honeycomb or later.
 */
@SuppressLint("NewApi")
public class EditAccountActivity extends NetworkSherlockFragmentActivity implements OnClickListener {

    /**
     * Set as the result just before finishing after a successful deletion, so the caller can tell
     * a deleted account from an ordinary exit.
     */
    public static final int                 RESULT_DELETE_USER             = 101;
    /**
     * Key for the camera output path in the saved state, so the path survives if the activity is
     * recreated while the camera is open.
     */
    public static final String              CURRENT_PHOTO_PATH             = "currentPhotoPath";
    public static final String              DATE                           = "date";

    // Constants
    private static final String             TAG                            = "EditAccountActivity";

    /**
     * Key for a file path in the bundles given to loadImage and read by LoadImages.
     */
    private static final String             IMAGE_PATH                     = "path";
    private static final String             MIME_TYPE_IMAGE                = "image/*";
    /**
     * One key serves the launching intent extra, the saved state, the gallery loader arguments and
     * the image bundles.
     */
    private static final String             PICTURE_TYPE                   = "pictureType";
    /**
     * Key for the content URI returned by the gallery, read back in onCreateLoader.
     */
    private static final String             SELECTED_PICTURE_URI           = "pictureUri";
    /**
     * Key for the int pair of scroll offsets in the saved state.
     */
    private static final String             LAST_SCROLL_POSITION           = "lastScrollPosition";

    // Views
    private Button                          mMeMan;
    private Button                          mMeWoman;
    private Button                          mLookingMan;
    private Button                          mLookingWoman;
    private Button                          mSave;
    private Button                          mDelete;
    private EditText                        mMeBirthday;
    private ImeEditText                     mMeName;
    private ImageView                       mMeImage1;
    private ImageView                       mMeImage2;
    private ImageView                       mMeImage3;
    private RelativeLayout                  mMeContainer;
    /**
     * Owner as last received from the controller. It stays null until the GET_USER result arrives
     * and serves as the unchanged reference in verifyChanges.
     */
    private Owner                           mUser;
    /**
     * Editable copy of mUser, built only in updateScreen. It stays null until the owner is loaded,
     * which is why the click, name, image and change checks test it first.
     */
    private Owner                           mNewUser;
    /**
     * Photo slot (FACE, BUST or BODY) that the next gallery or camera result belongs to. The image
     * click handlers set it, and it is saved across recreation.
     */
    private Picture.Type                    mPictureType;
    // A picture picked or taken before the owner was loaded again, waiting for updateScreen.
    private Bundle                          mPendingImage;

    // Progress Dialogs Constants
    private static final int                DIALOG_UPDATE_USER             = 2;
    private static final int                DIALOG_UPDATING_USER           = 3;
    private static final int                DIALOG_USER_UPDATE_SUCCESS     = 4;
    private static final int                DIALOG_USER_UPDATE_ERROR       = 5;
    private static final int                DIALOG_LOCATION_CONFIG         = 6;
    private static final int                DIALOG_USER_CHANGES_NOT_SAVED  = 7;
    private static final int                DIALOG_DELETE_USER             = 8;
    private static final int                DIALOG_DELETING_USER           = 9;
    private static final int                DIALOG_BIRTHDATE               = 10;
    private static final int                DIALOG_CHOOSE_IMAGE            = 11;

    // Control constants
    private static final int                GALLERY_PICTURE_LOADER         = 0;
    /**
     * Request codes for startActivityForResult. onActivityResult acts only on the gallery and
     * camera codes, and only when the result is RESULT_OK.
     */
    private static final int                REQUEST_LOCATION_CONFIG        = 103;
    private static final int                REQUEST_GALLERY                = 104;
    private static final int                REQUEST_CAMERA                 = 105;

    // Main controller
    private final ThreePicsForDateController mController                    = ThreePicsForDateController.getInstance();

    // Handlers
    private final Handler                   mHandler                       = new Handler();
    /**
     * One callback serves every controller request. Owner -1 with id -1 means no request is
     * pending. requestOwner, updateUser and deleteUser overwrite both, so only the latest
     * request's callbacks are acted on.
     */
    private final ResultHandler             mResultHandler                 = new ResultHandler(-1);
    /**
     * Shared queue through which controller callbacks reach mResultHandler. It is registered in
     * onResume and cleared in onPause.
     */
    private final ResultHandlerQueue        mResultHandlerQueue            = ResultHandlerQueue.getInstance();

    // Custom view components
    private CustomDialogFragment            dialog                         = null;
    private ScrollView                      mMeScroll;
    /**
     * Scroll offsets, x then y, recorded when a photo is tapped and reapplied in onResume, so the
     * form returns to the same place after the gallery or camera.
     */
    private int[]                     mScrollPosition;
    /**
     * Absolute path of the file the camera was told to write into. It is null when that file could
     * not be set up.
     */
    private String                          mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_account);

        initXmlComponents();

        // On a fresh start the photo slot can come from the launching intent. After recreation the
        // slot, the camera path and the scroll position come from the saved state instead, while
        // the owner is fetched again in onResume.
        if (savedInstanceState == null) {
            mPictureType = (Picture.Type) getIntent().getSerializableExtra(PICTURE_TYPE);
        }
        else {
            mPictureType = (Picture.Type) savedInstanceState.getSerializable(PICTURE_TYPE);
            mCurrentPhotoPath = savedInstanceState.getString(CURRENT_PHOTO_PATH);
            mScrollPosition = savedInstanceState.getIntArray(LAST_SCROLL_POSITION);
        }
    }

    @Override
    protected void onResume() {
        // The handler is registered before the owner is requested, so the GET_USER callbacks have
        // somewhere to go. The owner is requested only while mUser is null, as on a fresh start or
        // after recreation, so returning from the gallery or camera does not reload it and wipe
        // the edits.
        super.onResume();

        // Setting up result handler
        mResultHandlerQueue.setCallback(mResultHandler);

        // Calling to get the user
        if (mUser == null)
            requestOwner();

        // Restoring the last scroll position
        if (mScrollPosition != null) {
            // Offsets are restored every time the screen resumes while a position is recorded, not
            // only once.
            mMeScroll.scrollTo(mScrollPosition[0], mScrollPosition[1]);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saving the last scroll position
        outState.putIntArray(LAST_SCROLL_POSITION, mScrollPosition);
        
        // Saving the selected picture type and the last camera path
        outState.putSerializable(PICTURE_TYPE, mPictureType);
        // Without this, a camera result delivered after recreation would find mCurrentPhotoPath
        // empty, and onActivityResult would ignore the photo.
        outState.putString(CURRENT_PHOTO_PATH, mCurrentPhotoPath);
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();

        // Clear this activity reference in the queue
        mResultHandlerQueue.setCallback(null);
    }

    /**
     * Loading XML component in memory
     */
    private void initXmlComponents() {
        mMeMan = (Button)findViewById(R.id.edit_account_me_man);
        mMeWoman = (Button)findViewById(R.id.edit_account_me_woman);
        mLookingMan = (Button)findViewById(R.id.edit_account_looking_man);
        mLookingWoman = (Button)findViewById(R.id.edit_account_looking_woman);
        mSave = (Button)findViewById(R.id.btn_save_changes);
        mDelete = (Button)findViewById(R.id.btn_delete_account);
        mMeName = (ImeEditText)findViewById(R.id.edit_account_me_name);
        mMeBirthday = (EditText)findViewById(R.id.edit_account_me_birthday);
        mMeImage1 = (ImageView)findViewById(R.id.edit_account_img_1);
        mMeImage2 = (ImageView)findViewById(R.id.edit_account_img_2);
        mMeImage3 = (ImageView)findViewById(R.id.edit_account_img_3);
        mMeContainer = (RelativeLayout)findViewById(R.id.edit_account_info);
        mMeScroll = (ScrollView)findViewById(R.id.user_info_container);

        // Sex buttons are not editable
        mMeMan.setEnabled(false);
        mMeWoman.setEnabled(false);

        // Adding listen in buttons
        mLookingMan.setOnClickListener(this);
        mLookingWoman.setOnClickListener(this);
        mMeBirthday.setOnClickListener(this);
        mMeImage1.setOnClickListener(this);
        mMeImage2.setOnClickListener(this);
        mMeImage3.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mDelete.setOnClickListener(this);

        // Adding listen in EditText
        mMeName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done stores the trimmed name and re-evaluates Save only when the whole form is
                // complete. Returning false leaves the default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setNameChanges();
                    if (verifyRegisterComplete())
                        verifyChanges();
                }
                return false;
            }
        });
        // Closing the keyboard with Back, as reported by ImeEditText, runs the same steps as Done.
        mMeName.onImeBackListener(new ImeEditText.ImeBackListener() {
            @Override
            public void onImeBack() {
                setNameChanges();
                if (verifyRegisterComplete())
                    verifyChanges();
            }
        });
        // The birthday field cannot take focus, so a tap reaches onClick and opens the date dialog
        // instead of a keyboard.
        mMeBirthday.setFocusable(false);
    }

    /**
     * Generic Listener for the buttons clicked
     */
    @Override
    public void onClick(View v) {
        // Until the owner is loaded and copied into mNewUser there is nothing to edit or delete.
        if (mNewUser == null)
            return;
        switch (v.getId()) {
            case R.id.edit_account_looking_man:
                // The interest is toggled first and only the tapped button is repainted; the other
                // button's state cannot change on this tap. For example, with interest WOMEN a tap
                // here gives BOTH and turns this button red.
                setInterestButtonsState(Interest.MEN);
                mLookingMan.setBackgroundResource(mNewUser.getInterest() == null || mNewUser.getInterest() == Interest.WOMEN ? R.drawable.btn_gray : R.drawable.btn_red);
                break;
            case R.id.edit_account_looking_woman:
                setInterestButtonsState(Interest.WOMEN);
                mLookingWoman.setBackgroundResource(mNewUser.getInterest() == null || mNewUser.getInterest() == Interest.MEN ? R.drawable.btn_gray : R.drawable.btn_red);
                break;
            case R.id.edit_account_me_birthday:
               showDialogFragment(DIALOG_BIRTHDATE);
                break;
            case R.id.edit_account_img_1:
                // Records the scroll position and the slot before offering the gallery or camera.
                // The first, second and third image views map to FACE, BUST and BODY.
                mScrollPosition = new int[] { mMeScroll.getScrollX(), mMeScroll.getScrollY() };
                mPictureType = Picture.Type.FACE;
                showDialogFragment(DIALOG_CHOOSE_IMAGE);
                break;
            case R.id.edit_account_img_2:
                mScrollPosition = new int[] { mMeScroll.getScrollX(), mMeScroll.getScrollY() };
                mPictureType = Picture.Type.BUST;
                showDialogFragment(DIALOG_CHOOSE_IMAGE);
                break;
            case R.id.edit_account_img_3:
                mScrollPosition = new int[] { mMeScroll.getScrollX(), mMeScroll.getScrollY() };
                mPictureType = Picture.Type.BODY;
                showDialogFragment(DIALOG_CHOOSE_IMAGE);
                break;
            case R.id.btn_save_changes:
                setNameChanges();
                // Sends the edited copy as it stands, with the id that geTosId reads from shared
                // preferences. Save is enabled only after verifyChanges found a difference and an
                // interest.
                updateUser(mNewUser, SharedPreferencesUtil.getIntance(getApplicationContext()).geTosId());
                break;
            case R.id.btn_delete_account:
                showDialogFragment(DIALOG_DELETE_USER);
                break;
        }
        // Runs after every case so Save reflects the new state. For the dialog cases nothing has
        // changed yet; the date dialog and LoadImages call verifyChanges again once they apply a
        // value.
        verifyChanges();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks leave mNewUser and the image views untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GALLERY:
                    Bundle bndl = new Bundle();
                    bndl.putSerializable(PICTURE_TYPE, mPictureType);
                    bndl.putParcelable(SELECTED_PICTURE_URI, data.getData());
                    // initLoader would hand back an existing loader with its old arguments. When
                    // one is still registered, it is restarted so the new URI is queried.
                    if (getSupportLoaderManager().getLoader(GALLERY_PICTURE_LOADER) == null) {
                        getSupportLoaderManager().initLoader(GALLERY_PICTURE_LOADER, bndl, mGalleryLoader);
                    }
                    else {
                        getSupportLoaderManager().restartLoader(GALLERY_PICTURE_LOADER, bndl, mGalleryLoader);
                    }
                    break;
                case REQUEST_CAMERA:
                    Bundle bndl2 = new Bundle();
                    bndl2.putSerializable(PICTURE_TYPE, mPictureType);
                    // The camera writes to the file named in EXTRA_OUTPUT, so the photo is read
                    // from mCurrentPhotoPath rather than from the returned intent.
                    if (!TextUtils.isEmpty(mCurrentPhotoPath)) {
                        bndl2.putString(IMAGE_PATH, mCurrentPhotoPath);
                        loadImage(bndl2);
                        
                        CameraUtil.galleryAddPic(mCurrentPhotoPath, this);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Loads the picture into mNewUser. After recreation the owner is not loaded yet, so the
     * picture waits in mPendingImage for updateScreen.
     */
    private void loadImage(Bundle bndl) {
        if (mNewUser == null) {
            mPendingImage = bndl;
        } else {
            // Decoding runs in an AsyncTask. The picture is written into mNewUser and shown in
            // onPostExecute.
            new LoadImages().execute(bndl);
        }
    }

    /**
     * Change interest buttons according to its selected status
     * 
     * @param buttonClicked
     */
    private void setInterestButtonsState(Interest buttonClicked) {
        // Each tap toggles one side of the interest. From null the tapped value is taken. MEN with
        // a tap on WOMEN gives BOTH, and MEN with a tap on MEN gives null. WOMEN mirrors this.
        // BOTH with a tap on MEN leaves WOMEN. A null interest makes both verifyChanges and
        // verifyRegisterComplete false.
        if (mNewUser.getInterest() == null)
            mNewUser.setInterest(buttonClicked);
        else if (mNewUser.getInterest() == Interest.MEN) {
            mNewUser.setInterest(buttonClicked != Interest.MEN ? Interest.BOTH : null);
        }
        else if (mNewUser.getInterest() == Interest.WOMEN) {
            mNewUser.setInterest(buttonClicked == Interest.MEN ? Interest.BOTH : null);
        }
        else if (mNewUser.getInterest() == Interest.BOTH) {
            mNewUser.setInterest(buttonClicked == Interest.MEN ? Interest.WOMEN : Interest.MEN);
        }
    }

    /**
     * Fill the screen data with the owner
     */
    private void updateScreen() {
        VLog.d(TAG, "Call updateScreen()");

        if (mUser != null) {
            // Working on a copy keeps mUser as the reference for verifyChanges. Calling this again
            // replaces mNewUser and drops any edits made to the previous copy.
            mNewUser = new Owner(mUser);
            // A picture that arrived before the owner was loaded is applied now. Because mNewUser
            // is set at this point, loadImage starts LoadImages instead of queuing the picture
            // again.
            if (mPendingImage != null) {
                loadImage(mPendingImage);
                mPendingImage = null;
            }

            mMeName.setText(mNewUser.getName());
            // Formats with the default locale's date style; the fixed month/day/year pattern is
            // used only if that result is empty.
            String dateFormatted = DateFormat.getDateInstance().format(mNewUser.getBirthDate());

            if (TextUtils.isEmpty(dateFormatted)) {
                dateFormatted = DateUtil.convertDateToString(mNewUser.getBirthDate(), "MM/dd/yyyy");
            }

            mMeBirthday.setText(dateFormatted);

            // Sex data loaded
            mMeMan.setBackgroundResource(mNewUser.getSex() == Sex.MALE ? R.drawable.btn_red : R.drawable.btn_gray);
            mMeWoman.setBackgroundResource(mNewUser.getSex() == Sex.FEMALE ? R.drawable.btn_red : R.drawable.btn_gray);

            // Interest data loaded
            mLookingMan.setBackgroundResource(mNewUser.getInterest() == null || mNewUser.getInterest() == Interest.WOMEN ? R.drawable.btn_gray : R.drawable.btn_red);
            // A looking-for button is red when the interest includes its sex: the man button for
            // MEN or BOTH, the woman button for WOMEN or BOTH. Both are gray when the interest is
            // null.
            mLookingWoman.setBackgroundResource(mNewUser.getInterest() == null || mNewUser.getInterest() == Interest.MEN ? R.drawable.btn_gray : R.drawable.btn_red);

            // Photo widgets loaded
            if (mNewUser.getPicture(Picture.Type.FACE) != null) {
                // A slot is filled only when the owner has that picture, by decoding its stored
                // bytes. Otherwise the view keeps whatever image it already shows.
                mMeImage1.setImageBitmap(ImageUtil.getByteArrayAsBitmap(mNewUser.getPicture(Picture.Type.FACE).getData()));
            }
            if (mNewUser.getPicture(Picture.Type.BUST) != null) {
                mMeImage2.setImageBitmap(ImageUtil.getByteArrayAsBitmap(mNewUser.getPicture(Picture.Type.BUST).getData()));
            }
            if (mNewUser.getPicture(Picture.Type.BODY) != null) {
                mMeImage3.setImageBitmap(ImageUtil.getByteArrayAsBitmap(mNewUser.getPicture(Picture.Type.BODY).getData()));
            }
        }
    }

    /**
     * Override the back button
     */
    @Override
    public void onBackPressed() {
        VLog.d(TAG, "The back button was pressed!");

        // The name field is copied into mNewUser first, so a typed but unconfirmed name counts as
        // a change.
        setNameChanges();
        // There are three outcomes. With no change, or with no interest, the screen closes at
        // once. A complete change asks whether to save. An incomplete change warns that it will be
        // lost.
        if (verifyChanges()) {
            if (verifyRegisterComplete()) {
                VLog.d(TAG, "Register complete!");
                showDialogFragment(DIALOG_UPDATE_USER);
            }
            else {
                VLog.d(TAG, "User changes NOT saved!");
                showDialogFragment(DIALOG_USER_CHANGES_NOT_SAVED);
            }
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Verify if anything was changed in the screen
     * 
     * @return true if any field was changed or false otherwise
     */
    private boolean verifyChanges() {
        boolean hasChanges = false;
        // mUser is non-null whenever mNewUser is, because mNewUser is only built from it and mUser
        // is only ever replaced with a non-null Owner. For example, clearing both interests makes
        // this false even after a name change, so Save is disabled and Back closes without asking.
        if (mNewUser != null && !mUser.equals(mNewUser) && mNewUser.getInterest() != null)
            hasChanges = true;
        mSave.setEnabled(hasChanges);
        return hasChanges;
    }

    /**
     * Set the new name to the user updated
     */
    private void setNameChanges() {
        // An empty field stores "". Otherwise the name is stored trimmed. Before the owner is
        // loaded there is no user to store it in.
        if (mNewUser == null)
            return;
        if (TextUtils.isEmpty(mMeName.getText()))
            mNewUser.setName("");
        else
            mNewUser.setName(mMeName.getText().toString().trim()); // Updating
                                                                   // the new
                                                                   // name
    }

    /**
     * Verify if all the attributes of the updated user are filled and the
     * user is at least 18 years old
     */
    private boolean verifyRegisterComplete() {
        // The checks run left to right and stop at the first false, so a null mNewUser or a
        // missing interest returns false before any picture is read. The name must have at least
        // one non-blank character, all three slots need a local file path, and DateUtil.getAge of
        // the birth date must be 18 or more.
        return mNewUser != null && mNewUser.getInterest() != null && !TextUtils.isEmpty(mMeName.getText()) && TextUtils.getTrimmedLength(mMeName.getText()) > 0 && mNewUser.getPicture(Picture.Type.FACE).getLocalFilePath() != null
                && mNewUser.getPicture(Picture.Type.BUST).getLocalFilePath() != null && mNewUser.getPicture(Picture.Type.BODY).getLocalFilePath() != null && mNewUser.getBirthDate() != null
                && DateUtil.getAge(mNewUser.getBirthDate()) >= 18;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the dialog for the given id into the shared dialog field and hands it to the
     * superclass to show. An id without a case leaves dialog null, and that null is passed on.
     */
    private void showDialogFragment(final int id) {
        dialog = null;
        switch (id) {
            case DIALOG_UPDATE_USER:
                // Discard finishes without saving. OK sends the edited copy, and the finished
                // status of that request decides whether the screen closes. The dialog is not
                // cancelable, so one of the two buttons must be chosen.
                dialog = new CustomDialogFragment.Builder().type(Type.Alert).title(R.string.confirm_title).message(R.string.update_user_message).cancelBtnResource(R.string.discard)
                        .cancelBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EditAccountActivity.this.finish();
                            }
                        }).okBtnResource(R.string.ok).okBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateUser(mNewUser, SharedPreferencesUtil.getIntance(getApplicationContext()).geTosId());
                            }
                        }).cancelable(false).build();
                break;
            case DIALOG_DELETE_USER:
                // Deletion sends mUser, the owner as loaded, not the edited copy. Cancel only
                // closes the dialog.
                dialog = new CustomDialogFragment.Builder().type(Type.Alert).title(R.string.confirm_title).message(R.string.delete_user_message).cancelBtnResource(R.string.cancel)
                        .cancelBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).okBtnResource(R.string.delete).okBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteUser(mUser);
                            }
                        }).cancelable(false).build();
                break;
            case DIALOG_UPDATING_USER:
                // The progress dialogs are shown from executionProgress on the starting status and
                // removed with removeDialogFragment on the finished one.
                dialog = new CustomDialogFragment.Builder().type(Type.Progress).title(R.string.updating_user_title).message(R.string.updating_user_message).cancelable(false).build();
                break;
            case DIALOG_DELETING_USER:
                dialog = new CustomDialogFragment.Builder().type(Type.Progress).title(R.string.deleting_user_title).cancelable(false).build();
                break;
            case DIALOG_USER_UPDATE_ERROR:
            case DIALOG_USER_UPDATE_SUCCESS:
                // One alert covers both outcomes, and its message is chosen by the id.
                dialog = new CustomDialogFragment.Builder().type(Type.Alert).title(R.string.saving_answer_title)
                        .message(id == DIALOG_USER_UPDATE_SUCCESS ? R.string.updating_user_success : R.string.updating_user_error).okBtnResource(R.string.ok).cancelable(false).build();
                break;
            case DIALOG_LOCATION_CONFIG:
                // OK opens the location settings screen given by LocationManagerUtil, started for
                // a result.
                dialog = new CustomDialogFragment.Builder().type(Type.Alert).title(R.string.saving_answer_title).message(R.string.location_needed).okBtnResource(R.string.configure)
                        .okBtnListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VLog.d(TAG, "Going to get location.");
                                startActivityForResult(LocationManagerUtil.getIntentLocationSettings(), REQUEST_LOCATION_CONFIG);
                            }
                        }).cancelable(false).build();
                break;
            case DIALOG_USER_CHANGES_NOT_SAVED:
                // Here the cancel button is labelled yes and closes the screen without saving,
                // while the OK button labelled no only closes the dialog.
                dialog = new CustomDialogFragment.Builder().type(Type.Alert).title(R.string.user_changes_not_saved_title).message(R.string.user_changes_not_saved_message)
                        .cancelBtnResource(R.string.yes).cancelBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EditAccountActivity.this.finish();
                            }
                        }).okBtnResource(R.string.no).okBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {}
                        }).cancelable(true).build();
                break;
            case DIALOG_BIRTHDATE:
                dialog = new CustomDialogFragment.Builder().type(Type.Alert).title(R.string.birth_date).setView(R.layout.date_picker).okBtnResource(R.string.ok)
                    .okBtnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the picker from the dialog's own view. calendar.set changes
                            // only year, month and day, so the stored millisecond value keeps the
                            // current time of day.
                            DatePicker date= (DatePicker)dialog.getView().findViewById(R.id.datePicker);
                            Calendar calendar= GregorianCalendar.getInstance();
                            calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
                            mNewUser.setBirthDate(calendar.getTimeInMillis());
                            // Formatting and fallback match updateScreen, so both show the same
                            // text for the same date.
                            String dateFormatted = DateFormat.getDateInstance().format(mNewUser.getBirthDate());

                            if (TextUtils.isEmpty(dateFormatted)) {
                                dateFormatted = DateUtil.convertDateToString(mNewUser.getBirthDate(), "MM/dd/yyyy");
                            }

                            mMeBirthday.setText(dateFormatted);
                            verifyChanges();
                        }
                    })
                    .cancelBtnResource(R.string.cancel).cancelBtnListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .cancelable(false).initListener(new OnLayoutDoneListener() {
                        @Override
                        public void layoutDone(View view) {
                            // calendar becomes today minus 18 years, the latest birth date
                            // allowed. The second calendar is taken two more years back, that is
                            // today minus 20 years, and is the starting date when no birth date is
                            // stored. For a current year Y, the picker stops at Y-18 and opens at
                            // Y-20, on today's month and day.
                            final Calendar calendar= GregorianCalendar.getInstance();
                            calendar.set(calendar.get(Calendar.YEAR) - 18, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                            
                            Calendar year20= GregorianCalendar.getInstance();
                            year20.set(calendar.get(Calendar.YEAR) - 2, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                            
                            final DatePicker date= (DatePicker)view.findViewById(R.id.datePicker);
                            
                            // setMaxDate is only used from Honeycomb on; older versions get a
                            // listener that enforces the same limit.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                date.setMaxDate(calendar.getTimeInMillis());
                                if (mNewUser.getBirthDate() != null) {
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(mNewUser.getBirthDate());
                                    date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                                }
                                else {
                                    date.updateDate(year20.get(Calendar.YEAR), year20.get(Calendar.MONTH), year20.get(Calendar.DAY_OF_MONTH));
                                }
                                
                            } else {
                                final int minYear = calendar.get(Calendar.YEAR);
                                final int minMonth = calendar.get(Calendar.MONTH);
                                final int minDay = calendar.get(Calendar.DAY_OF_MONTH);
                                // init first sets the picker to the limit date and installs the
                                // listener. The stored or default date is then applied with
                                // updateDate below.
                                date.init(minYear, minMonth, minDay, new OnDateChangedListener() {
                                    @Override
                                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                                        Calendar newDate= Calendar.getInstance();
                                        newDate.set(year, month, day);
                                        // A date after the limit is replaced by the limit itself.
                                        // Passing this same listener back to init keeps the check
                                        // active.
                                        if( calendar.before( newDate ) ) {
                                            view.init(minYear, minMonth, minDay, this);
                                        }
                                    }
                                });                                
                                if (mNewUser.getBirthDate() != null) {
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(mNewUser.getBirthDate());
                                    date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                                }
                                else {
                                    date.updateDate(year20.get(Calendar.YEAR), year20.get(Calendar.MONTH), year20.get(Calendar.DAY_OF_MONTH));
                                }
                                
                                Log.w("DatePicker", "API Level < 11 so not restricting date range...");
                            }
                            
                        }
                    }).build();
                break;
            case DIALOG_CHOOSE_IMAGE:
                dialog = new CustomDialogFragment.Builder().type(Type.Alert).title(R.string.choose_image_title)
                    .okBtnIconResource(R.drawable.ico_gallery)
                    .okBtnResource(R.string.gallery_str)
                    .okBtnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Gallery pick: any image type through a system chooser. The returned
                            // URI goes to the loader in onActivityResult.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType(MIME_TYPE_IMAGE);
                            intent = Intent.createChooser(intent, getString(R.string.select_picture));
                            startActivityForResult(intent, REQUEST_GALLERY);
                        }
                    })
                    .cancelBtnIconResource(R.drawable.ico_camera)
                    .cancelBtnResource(R.string.camera)
                    .cancelBtnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The file is prepared before the camera starts, and its path is kept
                            // so onActivityResult can load the photo. If setting up the file
                            // throws, the path is cleared and the camera is not started.
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            try {
                                File file = CameraUtil.setUpPhotoFile(getString(R.string.album_name));
                                mCurrentPhotoPath = file.getAbsolutePath();
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                            } catch (IOException e) {
                                e.printStackTrace();
                                mCurrentPhotoPath = null;
                            }

                            if (mCurrentPhotoPath != null) {
                                startActivityForResult(intent, REQUEST_CAMERA);
                            }
                        }
                    })
                    .cancelable(true)
                    .build();
                break;
        }

        super.showDialogFragment(dialog);
    }

    /*
     * Handler to receive the result sent by controller
     */
    final class ResultHandler implements Callback {

        /**
         * Owner codes naming which request is pending; -1 means none.
         */
        private static final int GET_USER    = 1;
        private static final int UPDATE_USER = 2;
        private static final int DELETE_USER = 3;

        /**
         * Status that executionResult posted for an update or delete. It is -1 until it arrives
         * and is reset after every finished request.
         */
        private int              resultStatus = -1;
        private int              owner;
        /**
         * Id of the pending request, a millisecond timestamp. Callbacks carrying any other id are
         * ignored.
         */
        private long             id;

        public ResultHandler(int callbackOwner) {
            this.owner = callbackOwner;
            this.id = -1L;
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

        /**
         * True only while no request is pending.
         */
        public boolean isCallbackAvailable() {
            return owner == -1;
        }

        @Override
        public void executionProgress(long cmdId, final int progress, final int status) {
            // The id is compared on the calling thread. The work is then posted to mHandler,
            // created with the activity, because it touches views and dialogs.
            if (id == cmdId) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean isGetUser = false;
                        boolean isDeleteUser = false;
                        
                        VLog.d(TAG, "Owner: " + ResultHandler.this.owner + " Progress: " + progress + " Status: " + status);
                        // Status 0: started, 1: running, 2: finished
                        switch (status) {
                            // Only update and delete show a progress dialog on start; fetching the
                            // owner shows none.
                            case STATUS_STARTING:
                                switch (ResultHandler.this.owner) {
                                    case UPDATE_USER:
                                        showDialogFragment(DIALOG_UPDATING_USER);
                                        break;
                                    case DELETE_USER:
                                        showDialogFragment(DIALOG_DELETING_USER);
                                        break;
                                }
                                break;
                            case STATUS_INPROGRESS:
                                switch (ResultHandler.this.owner) {
                                    case GET_USER:
                                        break;
                                    case UPDATE_USER:
                                        break;
                                    case DELETE_USER:
                                        break;
                                }
                                break;
                                  
                            case STATUS_DONE:
                                switch (ResultHandler.this.owner) {
                                    case GET_USER:
                                        isGetUser = true;
                                        break;
                                    case ResultHandler.UPDATE_USER:
                                        removeDialogFragment();
                                        // Status 0 means success and 4 means a connection failure.
                                        // Any other value, including a result that never arrived,
                                        // shows the update error. resultStatus is what
                                        // executionResult posted for this request (-1 until then),
                                        // so the controller must report the result before the
                                        // finished status for this branch to see it.
                                        if (resultStatus == Status.SUCCESS) {
                                            VLog.d(TAG, "User updated with success, going to gallery.");
                                            finish();
                                        }
                                        else if (resultStatus == Status.CONNECTION_ERROR) {
                                            showDialogFragment(CONNECTION_ERROR);                                        
                                        }
                                        else {
                                            VLog.d(TAG, "User update failed, show the dialog error.");
                                            showDialogFragment(DIALOG_USER_UPDATE_ERROR);
                                        }
                                        break;
                                    case ResultHandler.DELETE_USER:
                                        removeDialogFragment();
                                        // Any status other than success or connection error only
                                        // closes the progress dialog.
                                        if (resultStatus == Status.SUCCESS) {
                                            isDeleteUser = true;
                                        } else if (resultStatus == Status.CONNECTION_ERROR) {
                                            showDialogFragment(CONNECTION_ERROR);                                        
                                        }
                                        break;
                                }
                                // The pending request is cleared before acting, so updateScreen
                                // and deleteUserComplete run with the handler idle. The two local
                                // flags carry the decision past the reset.
                                owner = -1;
                                id = -1L;
                                resultStatus = -1;
                                if (isGetUser) {
                                  updateScreen();
                                }
                                if (isDeleteUser) {
                                    deleteUserComplete();
                                }
                                
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public void executionResult(long cmdId, final Object obj) {
            if (id == cmdId) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result is ignored. A failed owner fetch therefore leaves mUser
                        // null, and updateScreen then changes nothing.
                        if (obj != null) {
                            switch (owner) {
                                case GET_USER:
                                    VLog.d(TAG, "Get user IS NOT NULL");
                                    if (obj instanceof Owner) {
                                        // The owner is only stored here and shown when the
                                        // finished status arrives. Both callbacks post to the same
                                        // handler, so the one posted first runs first.
                                        EditAccountActivity.this.mUser = ((Owner) obj);
                                    }
                                    break;
                                case UPDATE_USER:
                                case DELETE_USER:
                                    if (obj instanceof Integer) {
                                        resultStatus = (Integer) obj;
                                    }
                                    break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps a slot to its image view: FACE to the first, BUST to the second, BODY to the third. Any
     * other value logs an error and gives null, which onPostExecute skips.
     */
    private ImageView getImageViewForPictureType(Picture.Type type) {
        ImageView imageView = null;
        
        switch (type) {
            case FACE:
                imageView = mMeImage1;
                break;
            case BUST:
                imageView = mMeImage2;
                break;
            case BODY:
                imageView = mMeImage3;
                break;
            default:
                Log.e(TAG, "Unknown picture type.");
        }
        
        return imageView;
    }
    
    private final LoaderManager.LoaderCallbacks<Cursor> mGalleryLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        // Slot of the pending gallery load. It is taken from the loader arguments in
        // onCreateLoader and passed on in onLoadFinished.
        private Picture.Type  type;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            VLog.d(TAG, "LoaderManager onCreateLoader");

            CursorLoader cursor = null;
            // Returns null for any other id or when no URI was passed.
            if (id == GALLERY_PICTURE_LOADER) {
                if (args.containsKey(SELECTED_PICTURE_URI)) {
                    Uri pictureUri = args.getParcelable(SELECTED_PICTURE_URI);
                    type = (Picture.Type) args.getSerializable(PICTURE_TYPE);
                    // Only the DATA column is requested, which MediaStore fills with the image's
                    // file path.
                    String[] projection = { MediaStore.Images.Media.DATA };
                    cursor = new CursorLoader(getApplicationContext(), pictureUri, projection, null, null, null);
                }
            }

            return cursor;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null) {
                VLog.d(TAG, "LoaderManager onLoadFinished");

                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                // Only the first row is used; an empty cursor or an empty path loads nothing.
                if (cursor.moveToFirst()) {
                    String imagePath = cursor.getString(column_index);
                    if (!TextUtils.isEmpty(imagePath)) {
                        Bundle bndl = new Bundle();
                        bndl.putString(IMAGE_PATH, imagePath);
                        bndl.putSerializable(PICTURE_TYPE, type);
                        loadImage(bndl);
                    }
                    else {
                        Log.e(TAG, "Could not load the path from Gallery.");
                    }
                }
                // The loader is destroyed after each result, so the next pick usually takes the
                // initLoader branch in onActivityResult.
                getSupportLoaderManager().destroyLoader(GALLERY_PICTURE_LOADER);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            VLog.d(TAG, "LoaderManager onLoaderReset");
        }
    };

    /**
     * Loads one picture: the background step decodes and compresses the file into mNewUser's
     * picture for the slot and returns the slot. onPostExecute then shows that picture and
     * rechecks Save.
     */
    private class LoadImages extends AsyncTask<Bundle, Void, Picture.Type> {

        @Override
        protected Picture.Type doInBackground(Bundle... params) {
            Picture.Type type = null;
            try {
                String imagePath = params[0].getString(IMAGE_PATH);
                type = (Picture.Type) params[0].getSerializable(PICTURE_TYPE);
                // With no owner, or no Picture object for the slot, nothing is changed, but the
                // slot is still returned.
                if (mNewUser != null) {
                    Picture pic = mNewUser.getPicture(type);
                    if (pic != null) {
                        // The image is stored as JPEG at quality 30 and loaded off the main
                        // thread. Setting the local path, once it decoded, also satisfies the
                        // picture check in verifyRegisterComplete.
                        pic.setData(ImageUtil.compress(ImageUtil.loadBitmap(imagePath), Bitmap.CompressFormat.JPEG, 30));
                        pic.setLocalFilePath(imagePath);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A file that cannot be opened is only logged. The slot is returned anyway, so
                // onPostExecute redraws whatever data that picture already held.
                Log.e(TAG, "Error loading user image.", fnfe);
            }            
            
            return type;
        }

        @Override
        protected void onPostExecute(final Picture.Type type) {
            ImageView view = getImageViewForPictureType(type);
            // The view is redrawn from the bytes stored in mNewUser, not from the decoded bitmap,
            // so the screen shows the compressed image that will be saved.
            if (view != null && mNewUser != null) {
                view.setImageBitmap(ImageUtil.getByteArrayAsBitmap(mNewUser.getPicture(type).getData()));
                mMeContainer.invalidate();
                verifyChanges();
            }            
        }
    }
 
    /*
     * Call the controller to get the user 
     */
    private void requestOwner() {
        // A new owner code and timestamp id are set before the call, so callbacks from any earlier
        // request no longer match.
        mResultHandler.setOwner(ResultHandler.GET_USER);
        mResultHandler.setId(System.currentTimeMillis());
        mController.getUser(mResultHandler.getId());
    }
        

    /**
     * Call the controller to update the user
     * 
     * @param owner
     */
    private void updateUser(Owner owner, String idTos) {
        // Any request still pending is superseded in the same way as in requestOwner.
        mResultHandler.setOwner(ResultHandler.UPDATE_USER);
        mResultHandler.setId(System.currentTimeMillis());
        mController.updateUser(mResultHandler.getId(), owner, idTos);
    }
    
    /**
     * Call the controller to delete the user
     * 
     * @param owner
     */
    private void deleteUser(Owner owner) {
        mResultHandler.setOwner(ResultHandler.DELETE_USER);
        mResultHandler.setId(System.currentTimeMillis());
        mController.deleteUser(mResultHandler.getId(), owner);
    }    
    
    /**
     * Clear the user data when the account is deleted
     */
    private void deleteUserComplete() {
        // Clear shared preferences and MainApplication
        SharedPreferencesUtil.getIntance(getApplicationContext()).clear();
        ((MainApplication) getApplicationContext()).setOwnerId(null);
        // Also unregisters this device from GCM messaging with the application context.
        GCMRegistrar.unregister(getApplicationContext());
        
        // Reached only after the controller reported success for the delete request.
        setResult(RESULT_DELETE_USER);
        finish();
    }     
}

/*
 * Runs one Facebook command for a caller inside a transparent activity: a photo post, a feed post,
 * or a friend list fetch, chosen from the launch extras. onCreate reads the post details from the
 * intent or from saved state. onResume registers the inner ResultHandler with the shared
 * ResultHandlerQueue and starts the command once through SocialController, and onStop unregisters
 * it. Each command stamps the handler with an owner code and a time-based id, and only callbacks
 * carrying that id are handled, on the main thread. Results then drive the confirm, posting, done
 * and error dialogs, or, with dialogs off, go straight back to the caller as the activity result.
 */
package com.draroren.corelibrary.socialmedia.facebook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.R;
import com.draroren.corelibrary.SocialController;
import com.draroren.corelibrary.activity.BaseFragmentActivity;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.socialmedia.facebook.model.FbObject;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;

public class FacebookActivity extends BaseFragmentActivity {
	private final static String TAG = "FacebookActivity";

	private final FacebookConnector mFacebookConnector = FacebookConnector.getInstance();
	/**
	 * The queue is given mResultHandler as its callback only between onResume and onStop, and null
	 * otherwise.
	 */
	private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();
	/**
	 * Starts with owner -1 and id -1, so no callback matches until a command stamps it.
	 */
	private final ResultHandler mResultHandler = new ResultHandler(-1);
    private final SocialController mController = SocialController.getInstance();

    /**
     * Keys a caller puts in the launch intent; the same keys also store these values in saved
     * state.
     */
    public static final String INFO_TYPE = "type";
	public static final String INFO_TITLE = "title";
	public static final String INFO_POST_TYPE = "postType";
	public static final String INFO_IMAGE_URL = "imageUrl";
	public static final String INFO_LINK = "link";
	public static final String INFO_MESSAGE = "message";
	public static final String INFO_IS_CONFIRMING_PUBLISH = "isConfirming";
	public static final String INFO_IS_SHOW_DIALOGS = "isShowDialogs";
	public static final String INFO_CONFIRMING_PUBLISH_MESSAGE = "confirmingMessage";
	public static final String INFO_FINISH_PUBLISH_MESSAGE = "finishPublish";
	public static final String INFO_FINISH_PUBLISH_ERROR_MESSAGE = "finishPublishError";
	public static final String INFO_POSTING_MESSAGE = "postingMessage";

    public static final String FACEBOOK_KEY = "facebookKey";
    public static final String FACEBOOK_PERMISSIONS = "facebookPermissions";

	/**
	 * Keys used only in saved state.
	 */
	private static final String IS_POSTED = "isPosted";
	private static final String CURRENT_CALLBACK_OWNER = "callbackOwner";
	private static final String CURRENT_CALLBACK_ID = "callbackId";

	/**
	 * Ids of the managed dialogs built in onCreateDialog.
	 */
	static final int DIALOG_ID_CONFIRMING_FACEBOOK_PUBLISHING = 1;
	static final int DIALOG_ID_FINISH_PUBLICATION = 2;
	static final int DIALOG_ID_ALLOW_FACEBOOK = 3;
	static final int DIALOG_ID_FINISH_PUBLICATION_WITH_ERROR = 4;
	static final int DIALOG_ID_POSTING = 5;

	private String[] facebookPermissions;
	private String facebookKey;
	private String mTitle;
	private String mMessage;
	private String mPostType;
	private String mImageUrl;
	private String mLink;
	private String mType;
	private boolean isPosted;
	private boolean isConfirmingPublish;
	private boolean mIsShowDialogs;
	private String mConfirmingPublicMessage;
	private String mFinishPublishMessage;
	private String mFinishPublishErrorMessage;
	private String mPostingMessage;
	private ArrayList<FbObject> mListFriends;
	/**
	 * The last Integer from executionResult; it becomes the activity result code when dialogs are
	 * off.
	 */
	private int resultValue;

	/**
	 * Bound to the thread that creates the activity, the main thread; callbacks repost onto it so
	 * dialog and finish calls run there.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transparent);
		// On a fresh start everything comes from the intent extras, which must be present. The
		// connector is initialised, and the queue's callback is cleared until onResume sets it.
		if (savedInstanceState == null){
			VLog.d(TAG, "Initializing FacebookConnector.");
			isPosted = false;
			Bundle extras = getIntent().getExtras();
			mTitle = extras.getString(INFO_TITLE);
			facebookKey = extras.getString(FACEBOOK_KEY);
			facebookPermissions = extras.getStringArray(FACEBOOK_PERMISSIONS);
			mFacebookConnector.init(getApplicationContext(), mTitle, facebookKey, facebookPermissions);
			mResultHandlerQueue.setCallback(null);
			mImageUrl = extras.getString(INFO_IMAGE_URL);
			mLink = extras.getString(INFO_LINK);
			mMessage = extras.getString(INFO_MESSAGE);
			mPostType = extras.getString(INFO_POST_TYPE);
			mType = extras.getString(INFO_TYPE);

			// onResume calls equals on mPostType, so null is replaced here; any value other than
			// "feed" is sent as a photo anyway.
			if (mPostType == null) {
				mPostType = "photo";
			}

			VLog.d(TAG, "onCreate, type = " + mType);
			VLog.d(TAG, "URL: [" + mImageUrl + "]");

			isConfirmingPublish = extras.getBoolean(INFO_IS_CONFIRMING_PUBLISH);
			// Dialogs default to on when the extra is absent, while confirming defaults to off.
			mIsShowDialogs = extras.getBoolean(INFO_IS_SHOW_DIALOGS, true);
			mConfirmingPublicMessage = extras.getString(INFO_CONFIRMING_PUBLISH_MESSAGE);
			mFinishPublishMessage = extras.getString(INFO_FINISH_PUBLISH_MESSAGE);
			mFinishPublishErrorMessage = extras.getString(INFO_FINISH_PUBLISH_ERROR_MESSAGE);
			mPostingMessage = extras.getString(INFO_POSTING_MESSAGE);

			VLog.d(TAG, "Getting detail to post on facebook...");

		}
		else {
			// Recreated from onSaveInstanceState, including the owner and id of the command in
			// flight, so the new handler still matches that command's callbacks.
			VLog.d(TAG, "Orientation change, lets get back the course detail previously stored...");
			isPosted = savedInstanceState.getBoolean(IS_POSTED);
			facebookKey = savedInstanceState.getString(FACEBOOK_KEY);
			mTitle = savedInstanceState.getString(INFO_TITLE);
			mMessage = savedInstanceState.getString(INFO_MESSAGE);
			mImageUrl = savedInstanceState.getString(INFO_IMAGE_URL);
			mLink = savedInstanceState.getString(INFO_LINK);
			mPostType = savedInstanceState.getString(INFO_POST_TYPE);
			mType = savedInstanceState.getString(INFO_TYPE);
			isConfirmingPublish = savedInstanceState.getBoolean(INFO_IS_CONFIRMING_PUBLISH);
			mIsShowDialogs = savedInstanceState.getBoolean(INFO_IS_SHOW_DIALOGS);
			mConfirmingPublicMessage = savedInstanceState.getString(INFO_CONFIRMING_PUBLISH_MESSAGE);
			mFinishPublishMessage = savedInstanceState.getString(INFO_FINISH_PUBLISH_MESSAGE);
			mFinishPublishErrorMessage = savedInstanceState.getString(INFO_FINISH_PUBLISH_ERROR_MESSAGE);
			mPostingMessage = savedInstanceState.getString(INFO_POSTING_MESSAGE);
			mResultHandler.setOwner(savedInstanceState.getInt(CURRENT_CALLBACK_OWNER));
			mResultHandler.setId(savedInstanceState.getLong(CURRENT_CALLBACK_ID));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and clearing in onStop means callbacks reach the handler only between
		// these two calls.
		mResultHandlerQueue.setCallback(mResultHandler);
		// isPosted stops the command from starting again on later resumes, e.g. after rotation or
		// a return from the login screen. It is set as the command starts, so a recreated activity
		// waits for the running command instead of starting it again.
		if (!isPosted){
			VLog.d(TAG, "onResume, !isPosted");
			isPosted = true;
			// A type of "getFriends" wins over the post type; otherwise "feed" posts a feed and
			// every other value posts a photo.
			if (mType != null && mType.equals("getFriends")){
				VLog.d(TAG, "onResume: isPosted = true, mType = getFriends");
				getListFriendsOnFacebook();
			}
			else{
				if (mPostType.equals("feed")){
					VLog.d(TAG, "Send Feed");
					publishFeedOnFacebook();
				}
				else{
					VLog.d(TAG, "Send Photo");
					publishPhotoOnFacebook();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mResultHandlerQueue.setCallback(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		VLog.d(TAG, "Calling < onSaveInstanceState > from FacebookActivity");

		outState.putBoolean(IS_POSTED, isPosted);
		outState.putString(FACEBOOK_KEY, facebookKey);
		outState.putString(INFO_TITLE, mTitle);
		outState.putString(INFO_MESSAGE, mMessage);
		outState.putString(INFO_IMAGE_URL,	mImageUrl);
		outState.putString(INFO_LINK, mLink);
		outState.putString(INFO_POST_TYPE, mPostType);
		outState.putString(INFO_TYPE, mType);
		outState.putBoolean(INFO_IS_CONFIRMING_PUBLISH, isConfirmingPublish);

		outState.putBoolean(INFO_IS_SHOW_DIALOGS, mIsShowDialogs);
		outState.putString(INFO_CONFIRMING_PUBLISH_MESSAGE, mConfirmingPublicMessage);
		outState.putString(INFO_FINISH_PUBLISH_MESSAGE, mFinishPublishMessage);
		outState.putString(INFO_FINISH_PUBLISH_ERROR_MESSAGE, mFinishPublishErrorMessage);
		outState.putString(INFO_POSTING_MESSAGE, mPostingMessage);

		// Saving owner and id lets the recreated handler keep listening for the same command
		// instead of starting a new one.
		outState.putInt(CURRENT_CALLBACK_OWNER, mResultHandler.getOwner());
		outState.putLong(CURRENT_CALLBACK_ID, mResultHandler.getId());
	}



	/**
	 * Builds the dialog for an id passed to showDialog; the Activity keeps it until removeDialog,
	 * which is why each button handler removes its dialog before finishing.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		VLog.d(TAG, "< onCreateDialog > id:" + id);

		final Resources	res					= getResources();
		// title stays null for every dialog; each case below falls back to a string resource when
		// the caller gave no custom message.
		String			title				= null, message = null, positiveBtnStr = null, negativeBtnStr = null;
		DialogInterface.OnClickListener	positive			= null, negative = null;
		boolean			isProgressDialog	= false;
		Dialog			result				= null;

		switch (id) {
		case DIALOG_ID_CONFIRMING_FACEBOOK_PUBLISHING:
			if (mConfirmingPublicMessage != null){
				message = mConfirmingPublicMessage;
			}
			else {
				message = res.getString(R.string.confirming_publish_facebook);
			}
			positiveBtnStr = res.getString(android.R.string.ok);
			negativeBtnStr = res.getString(android.R.string.cancel);
			positive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Ignores the orientation sensor from here on, so turning the device does not
					// recreate the activity mid-command.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					mFacebookConnector.setPublishingPermission(true);

					// If it's not login yet, lets login and wait for the result.
					if (!mFacebookConnector.isSessionValid()) {
						loginFacebook();
					}
					else{
						// Same choice of command as in onResume.
						if (mType != null && mType.equals("getFriends")){
							VLog.d(TAG, "DIALOG_ID_CONFIRMING_FACEBOOK_PUBLISHING: isPosted = true, mType = getFriends");
							getListFriendsOnFacebook();
						}
						else{
							if (mPostType.equals("feed")){
								VLog.d(TAG, "Send Feed");
								publishFeedOnFacebook();
							}
							else{
								VLog.d(TAG, "Send Photo");
								publishPhotoOnFacebook();
							}
						}
					}
				}
			};
			negative = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Declining clears the publishing permission and closes the activity without
					// setting a result here.
					mFacebookConnector.setPublishingPermission(false);
					removeDialog(DIALOG_ID_CONFIRMING_FACEBOOK_PUBLISHING);
					finish();
				}
			};
			break;

		case DIALOG_ID_FINISH_PUBLICATION:
			if (mFinishPublishMessage != null){
				message = mFinishPublishMessage;
			}
			else {
				message = res.getString(R.string.finish_publication);
			}
			positiveBtnStr = res.getString(android.R.string.ok);
			positive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_FINISH_PUBLICATION);
					finish();
				}
			};
			break;

		case DIALOG_ID_FINISH_PUBLICATION_WITH_ERROR:
			if (mFinishPublishErrorMessage != null){
				message = mFinishPublishErrorMessage;
			}
			else {
				message = res.getString(R.string.could_not_publish);
			}

			positiveBtnStr = res.getString(android.R.string.ok);
			positive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_FINISH_PUBLICATION_WITH_ERROR);
					finish();
				}
			};
			break;

		case DIALOG_ID_POSTING:
			if (mPostingMessage != null){
				message = mPostingMessage;
			}
			else {
				message = res.getString(R.string.posting_on_facebook);
			}
			isProgressDialog = true;
			break;
		}

		VLog.d(TAG, "Returning from < onCreateDialog > id:" + id);

		// Only DIALOG_ID_POSTING becomes a progress dialog; every other id builds an alert with
		// whatever buttons its case set.
		if (isProgressDialog) {
			result = DialogUtil.showProgressDialog(this, title, message);
		} else {
			result = DialogUtil.showAlertDialog(this, title, message, positiveBtnStr, negativeBtnStr, positive, negative);
		}

		return result;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		// Every result is passed to the connector unchanged; this activity uses none itself.
		mFacebookConnector.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed so the activity is not closed.
			VLog.d(TAG, "Verify if can close the activity.");
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Photo and feed posts are built from the same four fields; only the controller call they are
	 * sent with differs.
	 */
	private FacebookPost createPhotoPost(){
		FacebookPost mPost = new FacebookPost();
		// Image URL
		mPost.setImagePath(mImageUrl);
		// Link to the page
		mPost.setLink(mLink);
		// Title
		mPost.setTitle(mTitle);
		// Description
		mPost.setDescription(mMessage);
		return mPost;
	}
	
	private FacebookPost createFeedPost(){
		FacebookPost mPost = new FacebookPost();
		//Title
		mPost.setTitle(mTitle);
		// Image URL
		mPost.setImagePath(mImageUrl);
		// Link to the article
		mPost.setLink(mLink);
		// Description
		mPost.setDescription(mMessage);
		return mPost;
	}

	/**
	 * Login command.
	 */
	private void loginFacebook(){
		VLog.d(TAG, "Calling loginFacebook()");
		// The handler is stamped before the controller call, so a callback that arrives at once
		// already matches the id.
		mResultHandler.setOwner(ResultHandler.AUTHORIZATION);
		// The id is the current time in milliseconds; each new command replaces the previous owner
		// and id, so later callbacks of an older command are ignored.
		mResultHandler.setId(System.currentTimeMillis());
		mController.loginFacebook(mResultHandler.getId(), this);
	}

	private void publishPhotoOnFacebook(){
		VLog.d(TAG, "Calling publishPhotoOnFacebook()");
		// Stamped the same way as loginFacebook, with the post built from the current fields.
		mResultHandler.setOwner(ResultHandler.PUBLISH_PHOTO_FACEBOOK);
		mResultHandler.setId(System.currentTimeMillis());
		mController.publishPhotoOnFacebook(mResultHandler.getId(), createPhotoPost());
	}
	
	private void publishFeedOnFacebook(){
		VLog.d(TAG, "Calling publishFeedOnFacebook()");
		mResultHandler.setOwner(ResultHandler.PUBLISH_FEED_FACEBOOK);
		mResultHandler.setId(System.currentTimeMillis());
		mController.publishFeedOnFacebook(mResultHandler.getId(), createFeedPost());
	}

	private void getListFriendsOnFacebook(){
		VLog.d(TAG, "Calling getListFriendsOnFacebook()");
		mResultHandler.setOwner(ResultHandler.GET_LIST_FRIENDS_FACEBOOK);
		mResultHandler.setId(System.currentTimeMillis());
		mController.getListFriendsOnFacebook(mResultHandler.getId());
	}
	
	/**
	 * Called only when dialogs are off and a DONE status follows a PUBLISHING_CONFIRMATION result;
	 * it grants publishing permission and starts a login only when the session is not valid.
	 */
	private void confirmPublish(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		mFacebookConnector.setPublishingPermission(true);
		if (!mFacebookConnector.isSessionValid()){
			loginFacebook();
		}
	}
	
	private void finishPublish() {
		// Setting isPosted keeps a later onResume from starting another command.
		isPosted = true;
		// resultValue is the Integer from the last executionResult. A friend list already set as
		// result 301 is kept.
		if (mListFriends == null) {
			setResult(resultValue);
		}
		finish();
	}

	/**
	 * Callback given to the queue. owner says which command is running, and a callback counts only
	 * when its command id equals id. Both are reset to -1 once a DONE status has been handled.
	 */
	final class ResultHandler implements Callback {
		private static final int PUBLISH_PHOTO_FACEBOOK = 1;
		private static final int PUBLISH_FEED_FACEBOOK = 2;
		private static final int AUTHORIZATION = 3;
		private static final int GET_LIST_FRIENDS_FACEBOOK = 4;

		private int owner = -1;
		/**
		 * The Integer from the latest result, or -1 after a null result or a handled DONE status;
		 * it is compared with the publishing constants of FacebookConnector.
		 */
		private int dialogToShow;
		private long id = -1;

		public ResultHandler(int callbackOwner) {
			owner = callbackOwner;
			id = -1;
		}

		public int getOwner() {
			return owner;
		}
		
		public void setOwner(final int callbackOwner) {
			VLog.d(TAG, "Setting owner to: [" + callbackOwner + "]");
			owner = callbackOwner;
		}

		public long getId() {
			return id;
		}

		public void setId(final long id) {
			this.id = id;
		}

		@Override
		public void executionProgress(final long cmdId, final int progress, final int status) {
			// The id check runs on the calling thread; the work is posted to mHandler, so it runs
			// on the main thread in the order the callbacks arrived.
			if (id == cmdId) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						boolean isConfirmPublish	= false;
						boolean isFinishPublish		= false;

						VLog.d(TAG, "Owner: " + owner + " Progress: " + progress + " Status:" + status);

						// Only the starting and done statuses are handled; other statuses are
						// ignored.
						switch (status) {
						case Callback.STATUS_STARTING:
							switch (owner) {
							// Show progress dialog only if its posting or getting the friends list.
							// Photo: the user need to wait while the picture is being posted.
							case ResultHandler.PUBLISH_PHOTO_FACEBOOK:
							// Link: the user need to wait while the link is being posted.
							case ResultHandler.PUBLISH_FEED_FACEBOOK:
							// GetList of Friends: 
							case ResultHandler.GET_LIST_FRIENDS_FACEBOOK:
								if (mIsShowDialogs){
									// The progress dialog appears when a post or friend command
									// starts; a login start shows nothing.
									showDialog(DIALOG_ID_POSTING);
								}
								break;
							}
							break;

						case Callback.STATUS_DONE:
							// The post and friend cases have no break, so after their own work
							// they fall through into the AUTHORIZATION case, and all four reach
							// the dialog or result handling there.
							switch (owner) {
							case ResultHandler.PUBLISH_PHOTO_FACEBOOK:
							case ResultHandler.PUBLISH_FEED_FACEBOOK:
							case ResultHandler.GET_LIST_FRIENDS_FACEBOOK:
								// Only a non-null friend list sets result 301 with the list under
								// "FRIENDS"; a non-null mListFriends then keeps finishPublish from
								// replacing that result.
								if (owner == ResultHandler.GET_LIST_FRIENDS_FACEBOOK) {
									FriendsList friendList = FriendsList.getInstance();

									if (friendList.getList() != null) {
										VLog.d(TAG, "Friend list IS NOT NULL!");
										mListFriends = friendList.getList();
										VLog.d(TAG, "GET_LIST_FRIENDS_FACEBOOK done: " + mListFriends.toString());

										Intent intent = new Intent();
										intent.putParcelableArrayListExtra("FRIENDS", mListFriends);
										setResult(301, intent);
									}

								}
								if (mIsShowDialogs){
									removeDialog(DIALOG_ID_POSTING);
								}
								isPosted = true;

							case ResultHandler.AUTHORIZATION:
								// dialogToShow and resultValue were set by executionResult. Its
								// runnable must run before this one, which holds when the result
								// callback arrives before the DONE status.
								if (mIsShowDialogs){
									// Confirmation shows the confirm dialog only when confirming
									// was requested. Done shows the success dialog, error the error
									// dialog, and canceled closes silently. -1 or any other value
									// does nothing.
									switch (dialogToShow) {
									case FacebookConnector.PUBLISHING_CONFIRMATION:
										if (isConfirmingPublish){
											showDialog(DIALOG_ID_CONFIRMING_FACEBOOK_PUBLISHING);
										}
										break;
									case FacebookConnector.PUBLISHING_DONE:
										isPosted = true;
										showDialog(DIALOG_ID_FINISH_PUBLICATION);
										break;
									case FacebookConnector.PUBLISHING_ERROR:
										isPosted = true;
										showDialog(DIALOG_ID_FINISH_PUBLICATION_WITH_ERROR);
										break;
									case FacebookConnector.PUBLISHING_CANCELED:
										isPosted = true;
										finish();
										break;
									}
								} else {
									// Without dialogs, a confirmation result leads to confirmPublish; any
									// other value finishes with that value as the result code.
									if (resultValue == FacebookConnector.PUBLISHING_CONFIRMATION){
										isConfirmPublish = true;
									} else{
										isFinishPublish = true;
									}
								}
								break;
							}
							
							// Cleared before confirmPublish runs, because confirmPublish may start
							// a login that stamps a new owner and id; clearing afterwards would
							// erase them.
							owner = -1;
							id = -1;
							dialogToShow = -1;
							if (isConfirmPublish){
								confirmPublish();
							}
							if (isFinishPublish){
								finishPublish();
							}
							break;
						}
					}
				});
			}
		}

		@Override
		public void executionResult(final long cmdId, final Object obj) {
			// Stores the result for the DONE status that follows. obj must be an Integer, or the
			// cast throws, and results for owner -1 are dropped.
			if (id == cmdId) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						if (obj != null) {
							switch (owner) {
							case ResultHandler.AUTHORIZATION:
							case ResultHandler.GET_LIST_FRIENDS_FACEBOOK:
							case ResultHandler.PUBLISH_FEED_FACEBOOK:
							case ResultHandler.PUBLISH_PHOTO_FACEBOOK:
								dialogToShow = (Integer)obj;
								resultValue = (Integer)obj;
								VLog.d(TAG, "We got an answer from Facebook, lets show dialog from result: " + dialogToShow);
								break;
							}
						} else{
							// A null result clears the dialog choice but keeps the previous
							// resultValue.
							dialogToShow = -1;
						}
					}
				});
			}
		}
	}
}

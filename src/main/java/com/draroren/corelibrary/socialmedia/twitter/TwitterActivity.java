package com.draroren.corelibrary.socialmedia.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.R;
import com.draroren.corelibrary.SocialController;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

/**
 * The Class <code>TwitterActivity</code> manages the Twitter part of
 * the SDK. Tries to send the default message to Twitter. If it cannot
 * send the current message, it brings up the OAuth Twitter authorization
 * web page so the user can authorize the application to send tweets
 * through that Twitter account.
 */
public class TwitterActivity extends Activity {

	/** The Constant TAG. */
	private static final String TAG = "TwitterActivity";

	/**************************************************************/
	// Constants used as dialog ids for <code>showDialog()</code>
	/** The Constant DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING representing the
	 * dialog id for a publishing confirmation. */
	static final int DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING = 0;
	/** The Constant DIALOG_ID_COULD_NOT_PUBLISH representing the
	 * dialog id for the dialog that shows that the publishing failed. */
	static final int DIALOG_ID_COULD_NOT_PUBLISH = 1;
	/** The Constant DIALOG_ID_ALREADY_PUBLISH_TWITTER representing the
	 * dialog id for the dialog that show that a publishing was
	 * previously done. */
	static final int DIALOG_ID_ALREADY_PUBLISH_TWITTER = 2;
	/** The Constant DIALOG_ID_FINISH_PUBLICATION. */
	static final int DIALOG_ID_FINISH_PUBLICATION = 3;

	/**************************************************************/
	/** This field contains the value of the arguments to be passed
	 * to this activity through the intent.
	 */
	/** The Constant INFO_MESSAGE. */
	public static final String INFO_MESSAGE = "message";
	/** The Constant INFO_TITLE. */
	public static final String INFO_TITLE = "title";
	/** The Constant INFO_CONFIRMING_PUBLISH_MSG. */
	public static final String INFO_CONFIRMING_PUBLISH_MSG = "confirmingMsg";
	/** The Constant INFO_ALREADY_PUBLISH_MSG. */
	public static final String INFO_ALREADY_PUBLISH_MSG = "alreadyMsg";
	/** The Constant INFO_COULD_NOT_PUBLISH_MSG. */
	public static final String INFO_COULD_NOT_PUBLISH_MSG = "couldNotMsg";
	/** The Constant INFO_FINISH_PUBLISH_MSG. */
	public static final String INFO_FINISH_PUBLISH_MSG = "finishMsg";
	/** The Constant INFO_IS_CONFIRMING_PUBLISH. */
	public static final String INFO_IS_CONFIRMING_PUBLISH = "isConfirming";
	/** The Constant INFO_IS_SHOW_DIALOGS. */
	public static final String INFO_IS_SHOW_DIALOGS = "isShowDialogs";
	/** The Constant INFO_CONSUMER_KEY. */
	public static final String INFO_CONSUMER_KEY = "consumerKey";
	/** The Constant INFO_CONSUMER_SECRET. */
	public static final String INFO_CONSUMER_SECRET = "consumerSecret";
	/** The Constant INFO_OAUTH_CALLBACK_URL. */
	public static final String INFO_OAUTH_CALLBACK_URL = "oauthCallbackUrl";
	/** The Constant INFO_OAUTH_SCHEME. */
	public static final String INFO_OAUTH_SCHEME = "oauthScheme";

	/**************************************************************/
	/** The fields which represent the information received from
	 * the intent.
	 */
	/** The message. */
	private static String mMessage;
	/** The title. */
	private static String mTitle;
	/** The confirming message. */
	private static String mConfirmMsg;
	/** The already published message. */
	private static String mAlreadyMsg;
	/** The could not publish message. */
	private static String mCouldNotMsg;
	/** The finish message. */
	private static String mFinishMsg;
	/** Whether the publishing must be confirmed. */
	private static boolean mIsConfirming;
	/** Whether the dialogs are shown. */
	private static boolean mIsShowDialogs;
	/** The consumer key. */
	private static String mConsumerKey;
	/** The consumer secret. */
	private static String mConsumerSecret;
	/** The OAuth callback URL. */
	private static String mOauthCbUrl;
	/** The OAuth scheme. */
	private static String mOauthScheme;

	/**************************************************************/
	/** A reference to the instance of <code>TwitterConnector</code>
	  * that represents the current Twitter status. */
	private final TwitterConnector mTwitterConnector = TwitterConnector.getInstance();

	/**************************************************************/
	/** The following variables control the dialogs and the exit of the
	 *activity. */
	/** Whether this instance finishes when it resumes. Each instance has its own, so the instance
	 * that the OAuth redirect creates does not clear the one the first instance set. */
	private boolean mIsToClose;

	/**************************************************************/
	// Members used to implement the callback methods.
	/** A reference to the SocialController. */
	private final SocialController mController = SocialController.getInstance();
	/** The object that will be notified when the information is in another thread. */
	private final ResultHandler mResultHandler = new ResultHandler(-1);
	/** The queue to keep track of the objects to be notified by <code>Activity</code>. */
	private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();
	/** The associate this <code>TwitterActivity</code> to a <code>Thread</code>. */
	private final Handler mHandler = new Handler();

	/**************************************************************/
	// Constants used to keep info on <code>Bundle</code>
	/** The Constant CALLBACK_ID. */
	private static final String CALLBACK_ID = "callbackId";
	/** The Constant CALLBACK_OWNER. */
	private static final String CALLBACK_OWNER = "callbackOwner";
	/** The Constant IS_TO_CLOSE. */
	private static final String IS_TO_CLOSE = "isToClose";
	/** The result value. */
	private static int resultValue;


	/*******************************************************************************************/
    /* Override Methods                                                                        */
    /*******************************************************************************************/

	/**
	 * Initializes this activity. This method is called when the
	 * activity is first created.
	 *
	 * @param savedInstanceState If the activity is being re-initialized after previously
	 * being shut down then this Bundle contains the data it most recently supplied in
	 * {@link #onSaveInstanceState}. <b>Note: Otherwise it is null.</b>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is transparent, so only the dialogs show over the calling screen.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transparent);

		// A null bundle means a fresh start. A recreated instance only restores its fields and
		// starts no new Twitter call.
		if (savedInstanceState == null) {
			VLog.d(TAG, "Initializing TwitterActivity.");
			mIsToClose = false;

			if (this.getIntent() != null) {
				Intent intent = getIntent();

				// Without a data URI the caller started this activity with extras. With one, the
				// browser returned through the OAuth callback, and the fields set by the earlier
				// start are still there because they are static.
				if (intent.getData() == null) {
					// Getting the arguments set in the caller activity
					Bundle extras = getIntent().getExtras();
					mMessage = extras.getString(INFO_MESSAGE);
					mTitle = extras.getString(INFO_TITLE);
					mConfirmMsg = extras.getString(INFO_CONFIRMING_PUBLISH_MSG);
					mAlreadyMsg = extras.getString(INFO_ALREADY_PUBLISH_MSG);
					mCouldNotMsg = extras.getString(INFO_COULD_NOT_PUBLISH_MSG);
					mFinishMsg = extras.getString(INFO_FINISH_PUBLISH_MSG);
					mIsConfirming = extras.getBoolean(INFO_IS_CONFIRMING_PUBLISH);
					// Dialogs are shown unless the caller passes false explicitly.
					mIsShowDialogs = extras.getBoolean(INFO_IS_SHOW_DIALOGS, true);
					mConsumerKey = extras.getString(INFO_CONSUMER_KEY);
					mConsumerSecret = extras.getString(INFO_CONSUMER_SECRET);
					mOauthCbUrl = extras.getString(INFO_OAUTH_CALLBACK_URL);
					mOauthScheme = extras.getString(INFO_OAUTH_SCHEME);

					// Unregister any previous callback until the activity resumes.
					mResultHandlerQueue.setCallback(null);
					// Both consumer values are needed. Otherwise an error is logged, no Twitter
					// call starts and the activity finishes with PUBLISHING_ERROR. The callback was
					// cleared above so that nothing reaches this instance before onResume
					// registers it again.
					if (!TextUtils.isEmpty(mConsumerKey) && !TextUtils.isEmpty(mConsumerSecret)) {
						// Configure Oauth for the first time.
						VLog.d(TAG, "passei por aqui !!");
						// Only the first non-empty key and secret reach Twitter for the whole
						// process. Later pairs are ignored by setConsumerData.
						mTwitterConnector.setConsumerData(mConsumerKey, mConsumerSecret);
						VLog.d(TAG, "passei por aqui 2!!");
						publishOnTwitter();
					} else {
						Log.e(TAG, "The key info to publish on twitter is wrong.");
						setResult(TwitterConnector.PUBLISHING_ERROR);
						finish();
					}
				} else {
					Uri uri = getIntent().getData();
					mIsToClose = false;

					// mOauthScheme comes from the earlier start of this activity, which set the
					// static field.
					if (uri != null) {
						VLog.d(TAG, "Callback received with scheme: " + uri.getScheme());
						// Check which kind of callback came back to the application !!
						if (uri != null && uri.getScheme().equals(mOauthScheme)) {
							// get access token
							String oauthVerifier = uri.getQueryParameter("oauth_verifier");
							// A missing oauth_verifier reaches getAccessToken as null. That
							// returns false and stores the publishing permission as false.
							getTwitterAccessToken(mTwitterConnector, oauthVerifier);
						} else {
							// resultValue is static, so the caller receives the result of the last
							// publish in this process, or 0 if none has run yet.
							setResult(resultValue);
							finish();
						}
					} else {
						setResult(resultValue);
						finish();
					}
				}
			}
		} else {
			mMessage = savedInstanceState.getString(INFO_MESSAGE);
			mTitle = savedInstanceState.getString(INFO_TITLE);
			mConfirmMsg = savedInstanceState.getString(INFO_CONFIRMING_PUBLISH_MSG);
			mAlreadyMsg = savedInstanceState.getString(INFO_ALREADY_PUBLISH_MSG);
			mCouldNotMsg = savedInstanceState.getString(INFO_COULD_NOT_PUBLISH_MSG);
			mFinishMsg = savedInstanceState.getString(INFO_FINISH_PUBLISH_MSG);
			mIsConfirming = savedInstanceState.getBoolean(INFO_IS_CONFIRMING_PUBLISH);
			mIsShowDialogs = savedInstanceState.getBoolean(INFO_IS_SHOW_DIALOGS);
			mConsumerKey = savedInstanceState.getString(INFO_CONSUMER_KEY);
			mConsumerSecret = savedInstanceState.getString(INFO_CONSUMER_SECRET);
			mOauthCbUrl = savedInstanceState.getString(INFO_OAUTH_CALLBACK_URL);
			mOauthScheme = savedInstanceState.getString(INFO_OAUTH_SCHEME);
			// Restoring owner and id lets a result for a call started before recreation still pass
			// the id check in ResultHandler.
			mResultHandler.setOwner(savedInstanceState.getInt(CALLBACK_OWNER));
			mResultHandler.setId(savedInstanceState.getLong(CALLBACK_ID));
			mIsToClose = savedInstanceState.getBoolean(IS_TO_CLOSE);
		}
	}

	/**
	 * Called before <code>Activity</code> becomes visible to the user.
	 * Registers the <code>ResultHandler</code> with <code>ResultHandlerQueue</code>.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// mIsToClose is set before the browser opens for authorization, or when dialogs are turned
		// off. Returning to this instance then just ends it with the last result.
		if (mIsToClose) {
			setResult(resultValue);
			finish();
		} else {
			// Every time the activity restarts, it is necessary to register the <code>ResultHandler</code>
			mResultHandlerQueue.setCallback(mResultHandler);
		}
	}

	/**
	 * Called when <code>Activity</code> became no longer visible to the user.
	 * Unregister the <code>ResultHandler</code> with <code>ResultHandlerQueue</code>.
	 */
	@Override
	protected void onPause() {
		// While paused no callback is registered, so this instance receives no results until
		// onResume.
		super.onPause();

		// Unregister when the activity no longer visible.
		mResultHandlerQueue.setCallback(null);
	}

	/**
	 * Saves the current <code>Activity</code> state before <code>onStop</code>.
	 *
	 * @param outState The <code>Bundle</code> object to save the state and variables
	 * defined in this <code>Activity</code>.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		VLog.d(TAG, "Calling < onSaveInstanceState > from TwitterActivity");

		outState.putString(INFO_TITLE, mTitle);
		outState.putString(INFO_MESSAGE, mMessage);
		outState.putString(INFO_CONFIRMING_PUBLISH_MSG, mConfirmMsg);
		outState.putString(INFO_ALREADY_PUBLISH_MSG, mAlreadyMsg);
		outState.putString(INFO_COULD_NOT_PUBLISH_MSG, mCouldNotMsg);
		outState.putString(INFO_FINISH_PUBLISH_MSG, mFinishMsg);
		outState.putBoolean(INFO_IS_CONFIRMING_PUBLISH, mIsConfirming);
		outState.putBoolean(INFO_IS_SHOW_DIALOGS, mIsShowDialogs);
		outState.putString(INFO_CONSUMER_KEY, mConsumerKey);
		outState.putString(INFO_CONSUMER_SECRET, mConsumerSecret);
		outState.putString(INFO_OAUTH_CALLBACK_URL, mOauthCbUrl);
		outState.putString(INFO_OAUTH_SCHEME, mOauthScheme);
		// Owner and id are saved so that a call still in flight can be matched after the activity
		// is recreated.
		outState.putInt(CALLBACK_OWNER, mResultHandler.getOwner());
		outState.putLong(CALLBACK_ID, mResultHandler.getId());
		outState.putBoolean(IS_TO_CLOSE, mIsToClose);
	}

	/**
	 * Creates each dialog needed on this <code>TwitterActivity</code>. This method is
	 * called when a dialog is requested through <code>showDialog()</code>.
	 *
	 * @param id The dialog ID.
	 * @return The new dialog instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case picks a caller-supplied message first and falls back to a resource string
		// formatted with mTitle. An unknown id yields an alert with no message or buttons.
		VLog.d(TAG, "< onCreateDialog > id:" + id);

		// Sets all non-constant variables.
		/** The title str. */
		String titleStr = null;
		/** The msg str. */
		String msgStr = null;
		/** The positive btn str. */
		String positiveBtnStr = null;
		/** The negative btn str. */
		String negativeBtnStr = null;
		/** The positive. */
		DialogInterface.OnClickListener positive = null;
		/** The negative. */
		DialogInterface.OnClickListener negative = null;
		/** The show progress dialog. */
		boolean showProgressDialog = false;
		/** The resources. */
		Resources res = getResources();

		switch (id) {
		case DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING:
			if (mConfirmMsg != null) {
				msgStr = mConfirmMsg;
			} else {
				msgStr = String.format(res.getString(R.string.confirming_publish_twitter),
									   mTitle);
			}

			positiveBtnStr = res.getString(android.R.string.ok);
			negativeBtnStr = res.getString(android.R.string.cancel);

			// Define what to do when the OK button of the dialog is clicked.
			positive = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// sendTwitter marks publishing as allowed and then either publishes or starts
					// authorization.
					sendTwitter();
				}
			};

			// Define what to do when the Cancel button of the dialog is clicked.
			negative = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// Unset the allow permission to send informations to Twitter.
					mTwitterConnector.setPublishingPermission(false);

					// removeDialog, not dismiss, so the next showDialog rebuilds the dialog
					// through onCreateDialog instead of reusing a cached one. The cancel above
					// also stores the permission as false, so connection() publishes nothing until
					// it is granted again.
					removeDialog(DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING);

					// Close the activity.
					finish();
				}
			};
			break;//END DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING

		case DIALOG_ID_COULD_NOT_PUBLISH:
			if (mCouldNotMsg != null) {
				msgStr = mCouldNotMsg;
			} else {
				msgStr = String.format(res.getString(R.string.could_not_publish), mTitle);
			}
			positiveBtnStr = res.getString(android.R.string.ok);

			positive = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// Removed for the same reason as above, so a later failure builds a new
					// dialog.
					removeDialog(DIALOG_ID_COULD_NOT_PUBLISH);

					// Close the activity.
					finish();
				}
			};
		break; //END DIALOG_ID_COULD_NOT_PUBLISH

		case DIALOG_ID_ALREADY_PUBLISH_TWITTER:
			if (mAlreadyMsg != null) {
				msgStr = mAlreadyMsg;
			} else {
				msgStr = String.format(res.getString(R.string.already_publish_twitter),
									   mTitle);
			}
			positiveBtnStr = res.getString(android.R.string.ok);

			// Define what to do when the OK button of the dialog is clicked.
			positive = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_ALREADY_PUBLISH_TWITTER);

					// Close the activity.
					finish();
				}
			};

		break; // END DIALOG_ID_ALREADY_PUBLISH_TWITTER

		case DIALOG_ID_FINISH_PUBLICATION:
			if (mFinishMsg != null) {
				msgStr = mFinishMsg;
			} else {
				msgStr = res.getString(R.string.finish_publication);
			}

			positiveBtnStr = res.getString(android.R.string.ok);

			// Define what to do when the OK button of the dialog is clicked.
			positive = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_FINISH_PUBLICATION);

					// Close the activity.
					finish();
				}
			};
		break; //END DIALOG_ID_FINISH_PUBLICATION

		default:
			break;
		}

		// End of the switch. Logs the creation of this dialog.
		VLog.d(TAG, "Returning from < onCreateDialog > id:" + id);

		if (showProgressDialog) {
			return DialogUtil.showProgressDialog(this, titleStr, msgStr);
		} else {
			return DialogUtil.showAlertDialog(this, titleStr, msgStr, positiveBtnStr, negativeBtnStr, positive,
					negative);
		}
	}

	/**
	 * This method controls when the back button is pressed on the dialogs.
	 * The back key is consumed, so it does not close the
	 * <code>TwitterActivity</code>.
	 *
	 * @param keyCode The code of the key pressed.
	 * @param event The <code>KeyEvent.KEYCODE_BACK</code> with info on the repetition.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
			// Back is always consumed, so the activity closes only through a dialog button, a
			// finished call or the OAuth return.
			case KeyEvent.KEYCODE_BACK:
				VLog.d(TAG, "Verify if can close the activity.");
				result = true;
			break; // END KeyEvent.KEYCODE_BACK

			default:
				result = super.onKeyDown(keyCode, event);
			break;
		}// END SWITCH

		return result;
	}

	/*******************************************************************************************/
	/* TwitterActivity Methods                                                                 */
    /*******************************************************************************************/

	/**
	 * Send the message to Twitter.
	 *
	 */
	private void sendTwitter() {
		// Set the permission to send informations to Twitter.
		mTwitterConnector.setPublishingPermission(true);

		// Without a token the authorization URL is requested. mIsToClose makes this instance
		// finish when the user comes back from the browser. The OAuth redirect itself arrives as a
		// new intent with a data URI.
		if (!mTwitterConnector.hasAccessToken()) {
			mIsToClose = true;
			getTwitterAthorizationURL();
		} else {
			publishOnTwitter();
		}
	}

	/**
	 * Publish the status
	 */
	private void publishOnTwitter() {
		VLog.d(TAG, "Calling publishOnTwitter()");
		mResultHandler.setOwner(ResultHandler.PUBLISH_TWITTER);
		// The id is the current time in milliseconds. Results carrying any other cmdId, including
		// late ones from an earlier call, are dropped.
		mResultHandler.setId(System.currentTimeMillis());
		mController.publishOnTwitter(mResultHandler.getId(), mMessage);
	}

	/**
	 * Get the twitter authorization URL
	 */
	private void getTwitterAthorizationURL() {
		VLog.d(TAG, "Calling getTwitterAthorizationURL()");
		mResultHandler.setOwner(ResultHandler.GET_AUTHORIZATION_URL);
		mResultHandler.setId(System.currentTimeMillis());
		// mOauthCbUrl is whatever the caller passed and may be null.
		mController.getTwitterAthorizationURL(mResultHandler.getId(), mOauthCbUrl);
	}

	/**
	 * Get twitter access token
	 *
	 * @param twitterConnector The <code>TwitterConnector</code> instance
	 * @param oauthVerifier The oauth verifier string
	 */
	private void getTwitterAccessToken(TwitterConnector twitterConnector, String oauthVerifier) {
		VLog.d(TAG, "Calling getTwitterAccessToken()");
		mResultHandler.setOwner(ResultHandler.GET_ACCESS_TOKEN);
		mResultHandler.setId(System.currentTimeMillis());
		// twitterConnector is not used here. The exchange runs through SocialController with the
		// new id.
		mController.getTwitterAccessToken(mResultHandler.getId(), oauthVerifier);
	}

	/**
	 * Opens the page to authorize the application to send tweets.
	 *
	 * @param url The <code>String</code> object that handles the URL
	 * to be open on the web browser.
	 */
	private void showTwitterAuthorizationView(String url) {
		VLog.d(TAG, "Calling showTwitterAuthorizationView()");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		// NO_HISTORY keeps the browser page off the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_FROM_BACKGROUND);

		// Get the authorization screen to allow the user to send
		// information to his/her Twitter account.
		startActivity(intent);
	}

	/*******************************************************************************************/
	/* Internal Members                                                                        */
    /*******************************************************************************************/

	/**
	 * Handles the update from the <code>SocialController</code> regarding information
	 * from the current Twitter status. This Callback is called by <code>SocialController</code>
	 * from another thread, so it posts its work to {@link TwitterActivity#mHandler},
	 * the UI thread of <code>TwitterActivity</code> related to the dialogs.
	 *
	 */
	final class ResultHandler implements Callback {
		/** The owner of this <code>Callback</code>, what is used to verify what is the next action. */
		private int owner;
		/** The id of the current call. */
		private long id;
		/** The authorization URL. */
		private String authorization = null;
		/** The dialog id to show. Minus numbers mean no dialog to show. */
		private int dialogToShow = -1;

		//List of owners within this <code>Callback</code>
		/** The Constant PUBLISH_TWITTER. */
		private static final int PUBLISH_TWITTER = 1;
		/** The Constant GET_AUTHORIZATION_URL. */
		private static final int GET_AUTHORIZATION_URL = 2;
		/** The Constant GET_ACCESS_TOKEN. */
		private static final int GET_ACCESS_TOKEN = 3;

		/**
		 * Instantiates a new result handler.
		 *
		 * @param owner The owner
		 */
		public ResultHandler(int owner) {
			// Owner -1 and id -1 mean no call is in flight. A cmdId of -1 would still match this
			// id.
			this.owner = owner;
			this.id = -1;
		}

		/**
		 * Gets the owner.
		 *
		 * @return The owner
		 */
		public int getOwner() {
			return owner;
		}

		/**
		 * Sets the owner.
		 *
		 * @param owner the new owner
		 */
		public void setOwner(int owner) {
			VLog.d(TAG, "Setting owner to: [" + owner + "]");
			this.owner = owner;
		}

		/**
		 * Gets the id
		 *
		 * @return The id
		 */
		public long getId() {
			return id;
		}

		/**
		 * Sets the id
		 *
		 * @param id The id to set
		 */
		public void setId(long id) {
			this.id = id;
		}

		/**
		 * Handles the progress of the current call. When the call is finished,
		 * it shows the dialog chosen by <code>executionResult</code> on the UI
		 * thread, or goes on with the next step depending on the owner of this
		 * <code>Callback</code>.
		 *
		 * @param cmdId    the cmd id
		 * @param progress the progress
		 * @param status   the operation status
		 */
		@Override
		public void executionProgress(long cmdId, int progress, final int status) {

			// Only the call whose id is current may drive the dialogs.
			if (id != cmdId) {
	    		// Receive feedback from another method call
	    		return;
	    	}

			// UI work is posted to mHandler, which is bound to the thread that created the
			// activity. SocialController calls in from another thread.
			mHandler.post(new Runnable() {

				public void run() {

					boolean sendAferRequestingPermission = false;
					boolean sendWithoutConfirmation = false;

					switch (status) { // the operation status

						case Callback.STATUS_STARTING: // processing
							switch (owner) {
								default: // Does not progress dialog.
								break;
							}
						break; // processing

						case Callback.STATUS_DONE: // process finished

							// Shows alert dialogs depending on the result.
							switch (owner) {
								case PUBLISH_TWITTER: // Twitter publish method
								case GET_AUTHORIZATION_URL: // Get  URL for Twitter authorization
									VLog.d(TAG, "Passei por aqui 3!");
									// dialogToShow stays -1 for GET_AUTHORIZATION_URL results, so
									// that owner normally shows no dialog and only opens the URL
									// below.
									if (dialogToShow >= 0) {
										// When confirmation is off or dialogs are hidden, the
										// confirmation result leads straight to sendTwitter. That
										// call also stores the publishing permission as true.
										if (dialogToShow == DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING &&
											(!mIsConfirming || !mIsShowDialogs)) {
											// If not showing the confirmation dialog, it must directly update the status to Twitter.
											sendWithoutConfirmation = true;
										} else if (!mIsShowDialogs) {
											// No dialogs, so it just returns the result and closes.
											VLog.d(TAG, "Passei por aqui 4!");
											mIsToClose = true;
											setResult(resultValue);
											finish();
										} else { // normal operation shows the received dialog.
											showDialog(dialogToShow);
										}
									}
									break; // case PUBLISH_TWITTER / GET_AUTHORIZATION_URL

								case GET_ACCESS_TOKEN: // Get  the access token for twitter
									// The access-token result is not checked. Publishing is
									// retried either way.
									sendAferRequestingPermission = true;
									break; // case GET_ACCESS_TOKEN

								default:
									break;
							}

							// Sets the statuses to ignore.
							owner = -1;
							id = -1;
							dialogToShow = -1;

							// A null or empty URL, for example after a failed request token, opens
							// nothing.
							if (!TextUtils.isEmpty(authorization)) {
								showTwitterAuthorizationView(authorization);
								authorization = null;
							}

							// These follow-up calls must run after the reset above, because they
							// set a new owner and id. Resetting afterwards would make their own
							// results be dropped.
							if (sendAferRequestingPermission) {
								publishOnTwitter();
							}

							if (sendWithoutConfirmation) {
								sendTwitter();
							}
						break; // process finished

						default:
						break;
					}
				}
			});
		}

		/**
		 * Receives the result of the current call and chooses what to do next.
		 *
		 * @param cmdId   the cmd id of the command that sent this <code>Callback</code> info.
		 * @param result the <code>Object</code> containing the properties for result.
		 */
		@Override
		public void executionResult(long cmdId, Object result) {

			if (id != cmdId) {
	    		// Receive feedback from another method call
	    		return;
	    	}

			// A null result means an error for every owner.
			if (result == null) { // Invalid connection
				// Result is null, so it calls the dialog to inform the
				// user about an error.
				dialogToShow = DIALOG_ID_COULD_NOT_PUBLISH;
			} else  {
				switch (owner) { // Identify who is the owner of this <code>Callback</code>.
					case PUBLISH_TWITTER: // Twitter publish method
						// The publish code also becomes the activity result code. For example,
						// PUBLISHING_DONE (1) equals Activity.RESULT_FIRST_USER, and
						// PUBLISHING_CONFIRMATION (0) equals RESULT_CANCELED.
						resultValue = (Integer) result;
						switch (resultValue) {
							case TwitterConnector.PUBLISHING_PREVIOUSLY_DONE:
								dialogToShow = DIALOG_ID_ALREADY_PUBLISH_TWITTER;
							break; //END PUBLISHING_PREVIOUSLY_DONE

							case TwitterConnector.PUBLISHING_DONE:
								dialogToShow = DIALOG_ID_FINISH_PUBLICATION;
							break; //END PUBLISHING_DONE

							case TwitterConnector.PUBLISHING_CONFIRMATION:
								dialogToShow = DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING;
							break; //END PUBLISHING_CONFIRMATION

							case TwitterConnector.PUBLISHING_ERROR:
								dialogToShow = DIALOG_ID_COULD_NOT_PUBLISH;
							break; //END PUBLISHING_ERROR

							default:
								// Unknown result, so it calls the dialog to inform the
								// user about an error.
								dialogToShow = DIALOG_ID_COULD_NOT_PUBLISH;
							break; //END default
						}
						break; // case publishTwitter

					case GET_AUTHORIZATION_URL: // Get  URL for Twitter authorization
						// Keep the authorization URL to open it when the call finishes.
						// The URL is only stored here. It is opened from executionProgress once
						// the call reports finished, on the UI thread.
						authorization = (String) result;
						break; // case GET_AUTHORIZATION_URL

					case GET_ACCESS_TOKEN: // Get  the access token for twitter
						break; // case GET_ACCESS_TOKEN
				}
			}
		}
	}
}

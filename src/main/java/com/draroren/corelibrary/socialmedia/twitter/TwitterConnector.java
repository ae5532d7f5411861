package com.draroren.corelibrary.socialmedia.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.draroren.corelibrary.util.VLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * This class will be responsible for interacting with Twitter.
 */
public class TwitterConnector {

	/** TAG to be used to identify this file. */
	private static final String TAG = "TwitterConnector";

	/** The single instance of this class. */
	private static TwitterConnector mTwitterConnector;

	/** Constant stores the user access token after logged in twitter. */
	private static final String TWITTER_ACCESS_TOKEN = "twitter_access_token";

	/** Constant stores the user access token secret after logged in twitter. */
	private static final String TWITTER_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";

	/** Constant used to store the user decision about sharing twitter account. */
	private static final String ALLOW_PUBLISH = "twitter_allow_publish";


	/** Value 0 from <code>PUBLISHING_CONFIRMATION</code> means should ask the user before publish the message. */
	public static final int PUBLISHING_CONFIRMATION = 0;
	/** Value 1 from <code>PUBLISHING_DONE</code>
	 * means that the message was already sent or
	 * it finished to be published. */
	public static final int PUBLISHING_DONE = 1;
	/** Value 2 from <code>PUBLISHING_ERROR</code> means an error while publishing the message on twitter. */
	public static final int PUBLISHING_ERROR = 2;

	/** Value 3 from <code>PUBLISHING_PREVIOUSLY_DONE</code> means the message was previously published. */
	public static final int PUBLISHING_PREVIOUSLY_DONE = 3;


	/** The Constant SOCIAL_MEDIA_PREFERENCES_FILENAME. */
	private static final String SOCIAL_MEDIA_PREFERENCES_FILENAME = "social_media_preferences";

	/** The m prefs. */
	private SharedPreferences mPrefs;

	/** The twitter app is allow to publish. */
	private Boolean mAllowPublish;

	/** The m send result. */
	private int mSendResult = -1;

	/** Twitter object we use to send requests to Twitter. */
	private final Twitter mTwitter = new TwitterFactory().getInstance();

	/** The m token. */
	private String mToken;

	/** The m token secret. */
	private String mTokenSecret;

	/** m request token represent the info about the current token we need to get the access token. */
	private RequestToken mRequestToken;

	/** The m access token used after twitter login. */
	private AccessToken mAccessToken;

	/** The m is consumer data ready. */
	private volatile boolean mIsConsumerDataReady = false;

	/**
	 * This constructor is private in order to guarantee only one
	 * instance in all the system.
	 */
	private TwitterConnector() {
	}

	/**
	 * Gets the instance from <code>TwitterConnector</code>.
	 *
	 * @return The instance from <code>TwitterConnector</code>.
	 */
	public static synchronized TwitterConnector getInstance() {
		// Lazy creation under the class lock, so concurrent callers share one instance.
		if (mTwitterConnector == null) {
			mTwitterConnector = new TwitterConnector();
		}
		return mTwitterConnector;
	}

	/**
	 * Sets the consumer data used to authorize twitter features.
	 */
	public void setConsumerData(String key, String secret) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(secret)) {
			// Locking on mTwitter together with the volatile flag means only one consumer pair is
			// ever applied, even when callers race.
			synchronized (mTwitter) {
				if (!mIsConsumerDataReady) {
					mTwitter.setOAuthConsumer(key, secret);
					mIsConsumerDataReady = true;
				}
			}
		} else {
			Log.e(TAG, "DBG - Trying to set an empty key on Twitter.");
		}
	}

	/**
	 * Sets the flag that tells whether or not the user
	 * allow the application to publish in his/her Twitter account.
	 *
	 * @param publishingFlag true if should allow publishing in Twitter.
	 */
	public void setPublishingPermission(boolean publishingFlag) {
		// This writes to mPrefs right away, so getTwitterSharedPreferences must have run first.
		// mPrefs is only set there.
		mAllowPublish = publishingFlag;
		setTwitterSharedPreferences();
	}

	/**
	 * Gets the flag that tells whether or not the user
	 * allow the application to publish in his/her Twitter account.
	 *
	 * @return true if it was true and
	 * set by <code>setPublishingPermission()</code>.
	 */
	public boolean getPublishingPermission() {
		// mAllowPublish is a Boolean and stays null until getTwitterSharedPreferences or
		// setPublishingPermission runs. Null counts as not allowed.
		return Boolean.TRUE.equals(mAllowPublish);
	}

	/**
	 * Loads the stored Twitter access token and, if the user is
	 * already authorized, tries to send the <b>msgToSend</b> to Twitter.
	 *
	 * @param context The instance of <code>Activity</code> which tries to
	 * send a tweet.
	 * @param msgToSend The message to send to Twitter.
	 */
	public int connection(Context context, String msgToSend) {
		// PUBLISHING_CONFIRMATION is returned when publishing is disallowed or no token exists,
		// telling the caller to ask the user.
		int result = PUBLISHING_CONFIRMATION;

		// Get the preference to know if the user already set his Tweeter account permission.
		getTwitterSharedPreferences(context);

		// The stored flag defaults to true when it was never saved.
		if (mAllowPublish) {
			// The token is loaded from preferences before it is handed to the Twitter object. A
			// missing stored pair keeps any token already in memory.
			loadAccessToken();
			configureOAuth();
			if (!hasAccessToken()) {
				result = PUBLISHING_CONFIRMATION;
			} else {
				// If is already authorized, it will call Twitter for a published
				// sharing request.
				result = sendTweet(msgToSend);
			}
		}

		return result;
	}// END connection

	public RequestToken getRequestToken(String oauthCallback) {
		RequestToken requestToken;

		try {
			// Kept for getAccessToken. A later call replaces it, so the verifier must come from
			// the most recent authorization URL.
			mRequestToken = mTwitter.getOAuthRequestToken(oauthCallback);
			requestToken = mRequestToken;
		} catch (TwitterException e) {
			requestToken = null;
			Log.e(TAG, e.getMessage(), e);
			// A failed request stores the publishing permission as false.
			setPublishingPermission(false);
		}

		return requestToken;
	}

	public boolean getAccessToken(String oauthVerifier) {
		boolean result = false;

		try {
			if (oauthVerifier != null) {
				mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, oauthVerifier);
				result = true;
			}
		} catch (TwitterException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// The outcome is always persisted. On success the new token pair is written too,
			// because hasAccessToken is then true. A null verifier stores false.
			setPublishingPermission(result);
		}

		return result;
	}// END getAccessToken

	/**
	 * Try to send the message to Twitter.
	 * This method bases itself on the return that defines whether or not
	 * the update status message was sent to Twitter.
	 *
	 * @return <code>PUBLISHING_ERROR</code> If there is a problem
	 * during the connection or just will not allow publishing to Twitter.
	 * <code>PUBLISHING_DONE</code> If it published in Twitter.
	 * <code>PUBLISHING_PREVIOUSLY_DONE</code> If the message was already sent.
	 */
	public int sendTweet(String msgToSend) {
		int result = PUBLISHING_ERROR;
		// mSendResult mirrors the returned value for getResult.
		mSendResult = PUBLISHING_ERROR;
		try {
			if (hasAccessToken()) {
				mTwitter.updateStatus(msgToSend);
				result = PUBLISHING_DONE;
				mSendResult = PUBLISHING_DONE;
			}
		} catch (TwitterException e) {
			// Only Twitter's "status is a duplicate" (error 187) means previously published.
			result = e.getErrorCode() == 187 ? PUBLISHING_PREVIOUSLY_DONE : PUBLISHING_ERROR;
			Log.e(TAG, e.getMessage(), e);
			mSendResult = result;
		}

		return result;
	}

	/**
	 * Get the Twitter friend list.
	 * This method requests the friend list of the current user from Twitter.
	 *
	 * @return <code>PUBLISHING_ERROR</code> If there is a problem
	 * during the connection.
	 * <code>PUBLISHING_DONE</code> If the request was done.
	 */
	public int getFriendsList() {
		int result = PUBLISHING_ERROR;

		try {
			if (hasAccessToken()) {
				// Cursor -1 asks for the first page. getId can throw IllegalStateException when
				// the instance is not authorized.
				mTwitter.getFriendsList(mTwitter.getId(), -1L);
				result = PUBLISHING_DONE;
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (TwitterException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Send a direct message.
	 * Send a Twitter direct message to one friend in particular by its <code>id</code>.
	 *
	 * @return <code>PUBLISHING_DONE</code> If it published in Twitter.
	 * <code>PUBLISHING_PREVIOUSLY_DONE</code> If the message could not be sent.
	 */
	public int sendDirectMessage(String msgToSend, long friendID) {
		int result = PUBLISHING_PREVIOUSLY_DONE;

		try {
			if (hasAccessToken()) {
				mTwitter.sendDirectMessage(friendID, msgToSend);
				result = PUBLISHING_DONE;
			}
		} catch (TwitterException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Get the Twitter preferences to know if the user allow
	 * this application to send a message through the
	 * Twitter account. The informations set also is
	 * to help when the user already logged in his/her
	 * Twitter account on this device. So the application
	 * keeps this informations valid until the user decide to remove
	 * this privilege.
	 *
	 * @param context The <code>Context</code> where the
	 * shared preferences will be read and later updated.
	 */
	public void getTwitterSharedPreferences(Context context) {
		// Read the shared preferences.
		mPrefs = context.getSharedPreferences(SOCIAL_MEDIA_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		// Load the preferences to be used on the Twitter connection.
		mAllowPublish = mPrefs.getBoolean(ALLOW_PUBLISH, true);
		// Token fields are null when never stored. loadAccessToken then builds nothing.
		mToken = mPrefs.getString(TWITTER_ACCESS_TOKEN, null);
		mTokenSecret = mPrefs.getString(TWITTER_ACCESS_TOKEN_SECRET, null);
	}

	/**
	 * Configure Twitter OAuth informations.
	 */
	private void configureOAuth() {
		// Twitter4j Configurations.
		mTwitter.setOAuthAccessToken(mAccessToken);
	}

	/**
	 * Check if there is a Twitter token.
	 *
	 * @return true, if this instance has an access token.
	 */
	public boolean hasAccessToken() {
		return (mAccessToken != null);
	}

	/**
	 * Sets the twitter shared preferences.
	 *
	 */
	private void setTwitterSharedPreferences() {
		VLog.d(TAG, "Saving twitter preferences");

		SharedPreferences.Editor editor = mPrefs.edit();

		// The token pair is written only when present. A pair stored earlier is never removed
		// here.
		if (hasAccessToken()) {
			editor.putString(TWITTER_ACCESS_TOKEN, mAccessToken.getToken());
			editor.putString(TWITTER_ACCESS_TOKEN_SECRET, mAccessToken.getTokenSecret());
		}
		editor.putBoolean(ALLOW_PUBLISH, mAllowPublish);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Load informations from Twitter preferences if exists.
	 */
	private void loadAccessToken() {
		// Both parts are required. A single stored value builds no token.
		if (mToken != null && mTokenSecret != null) {
			mAccessToken = new AccessToken(mToken, mTokenSecret);
		}
	}

	/**
	 * Gets the authorization url which will be opened
	 * to get the user credentials to log in.
	 *
	 * @return The URL in <code>String</code> format.
	 */
	public String getAuthorizationURL(String oauthCallback) {
		String authorizationURL = null;

		RequestToken requestToken = getRequestToken(oauthCallback);
		// Null when the request token could not be obtained. That failure has already stored the
		// permission as false.
		if (requestToken != null) {
			authorizationURL = requestToken.getAuthorizationURL();
		}
		return authorizationURL;
	}

	/**
	 * Gets the result of the last attempt to send a message to Twitter.
	 *
	 * @return The result of sending message to Twitter.
	 */
	public int getResult() {
		return mSendResult;
	}
}

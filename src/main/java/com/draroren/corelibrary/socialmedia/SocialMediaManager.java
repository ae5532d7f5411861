/*
 * Routes social media requests to the Facebook and Twitter connectors obtained from their
 * getInstance methods. Photo and feed posts go through the same Facebook connection method and
 * differ only in the TYPE value passed.
 */
package com.draroren.corelibrary.socialmedia;

import android.app.Activity;
import android.content.Context;

import com.draroren.corelibrary.socialmedia.facebook.FacebookConnector;
import com.draroren.corelibrary.socialmedia.facebook.FacebookPost;
import com.draroren.corelibrary.socialmedia.twitter.TwitterConnector;

class SocialMediaManager {

	private final FacebookConnector mFbConnection;
	private final TwitterConnector mTwConnection;

	/**
	 * Package-private, so outside the package it is reached only through SocialMediaFacade.
	 */
	SocialMediaManager() {
		mFbConnection = FacebookConnector.getInstance();
		mTwConnection = TwitterConnector.getInstance();
	}

	public int loginOnFacebook(Activity currentActivity) {
		return mFbConnection.login(currentActivity);
	}

	public int publishPhotoOnFacebook(FacebookPost facebookPost) {
		// PHOTO selects the photo variant of the shared connection call; publishFeedOnFacebook
		// passes FEED instead.
		return mFbConnection.connection(facebookPost, FacebookConnector.TYPE.PHOTO);
	}

	public int publishFeedOnFacebook(FacebookPost facebookPost) {
		return mFbConnection.connection(facebookPost, FacebookConnector.TYPE.FEED);
	}

	public int getListFriendsOnFacebook() {
		return mFbConnection.connectionFriendsList();
	}

	public String getTwitterAthorizationURL(String callBackURL) {
		return mTwConnection.getAuthorizationURL(callBackURL);
	}

	public boolean getTwitterAccessToken(String verifier) {
		return mTwConnection.getAccessToken(verifier);
	}

	public int publishOnTwitter(Context context, String tweet) {
		return mTwConnection.connection(context, tweet);
	}
}

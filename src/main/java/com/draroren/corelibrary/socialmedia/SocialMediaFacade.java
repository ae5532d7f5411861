/*
 * Lazily created singleton that passes each Facebook and Twitter request unchanged to a single
 * SocialMediaManager and returns its result.
 */
package com.draroren.corelibrary.socialmedia;

import android.app.Activity;
import android.content.Context;

import com.draroren.corelibrary.socialmedia.facebook.FacebookPost;

public class SocialMediaFacade {

	private final SocialMediaManager mSocialManager;
	private static SocialMediaFacade mSocialFacade;
	
	/**
	 * Synchronized so that concurrent first calls still create only one facade and one manager.
	 */
	public static synchronized SocialMediaFacade getInstance() {
		
		if (mSocialFacade == null){
			mSocialFacade = new SocialMediaFacade();
		}
		
		return mSocialFacade;
	}
	
	private SocialMediaFacade() {	
		// The manager is built once here and reused for every later call.
		mSocialManager = new SocialMediaManager();
	}
	
	public int loginOnFacebook(Activity currentActivity){
		return mSocialManager.loginOnFacebook(currentActivity);
	}
	
	public int publishPhotoOnFacebook(FacebookPost facebookPost){
		return mSocialManager.publishPhotoOnFacebook(facebookPost);
	}
	
	public int publishFeedOnFacebook(FacebookPost facebookPost){
		return mSocialManager.publishFeedOnFacebook(facebookPost);
	}
	
	public int getListFriendsOnFacebook(){
		return mSocialManager.getListFriendsOnFacebook();
	}
	
	/**
	 * Returns the manager's value as is, with no checks of its own.
	 */
	public String getTwitterAthorizationURL(String callBackURL){
		return mSocialManager.getTwitterAthorizationURL(callBackURL);
	}
	
	public boolean getTwitterAccessToken(String oauthVerifier){
		return mSocialManager.getTwitterAccessToken(oauthVerifier);
	}
	
	public int publishOnTwitter(Context context, String tweet){
		return mSocialManager.publishOnTwitter(context, tweet);
	}	
}

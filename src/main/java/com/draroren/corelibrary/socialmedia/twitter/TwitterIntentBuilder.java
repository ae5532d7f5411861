/*
 * Collects the text, OAuth credentials and dialog options for a Twitter post, then packs them as
 * string-keyed extras into an explicit Intent aimed at TwitterActivity. The constructor fills the
 * title, the message, the four OAuth values from a TwitterConfig and the confirming flag. Any add
 * method may later overwrite a field, and createTwitterIntent reads whatever the fields hold at
 * the moment it is called.
 */
package com.draroren.corelibrary.socialmedia.twitter;

import android.content.Context;
import android.content.Intent;

import com.draroren.corelibrary.socialmedia.twitter.model.TwitterConfig;

public class TwitterIntentBuilder {

	private String mTitle;
	private String mMessage;
	private String mConsumerKey;
	private String mCosumerSecret;
	private String mOathCallbakUrl;
	private String mOauthScheme;
	private boolean mIsConfirmingMessage;
	/**
	 * Starts true, so dialogs are shown unless addIsShowDialogs(false) is called; the four dialog
	 * message fields stay null unless they are set.
	 */
	private boolean mIsShowDialogs = true;
	private String mConfirmingMessage;
	private String mAlreadyPublishMessage;
	private String mCouldNotPublishMessage;
	private String mFinishPublishMessage;

	/**
	 * config must not be null, since its four getters are called here.
	 */
	public TwitterIntentBuilder(String title, String message, TwitterConfig config, boolean isConfirmingMessage) {
		addTitle(title);
		addMessage(message);
		addConsumerKey(config.getCosumerKey());
		addCosumerSecret(config.getCosumerSecret());
		addOathCallbakUrl(config.getOauthCallbackUrl());
		addOauthScheme(config.getOauthScheme());
		addIsConfirmingMessage(isConfirmingMessage);
	}

	public void addTitle(String title) {
		mTitle = title;
	}

	public void addMessage(String message) {
		mMessage = message;
	}

	public void addConfirmingMessage(String confirmingMsg) {
		mConfirmingMessage = confirmingMsg;
	}

	public void addAlreadyPublishMessage(String alreadyMessage) {
		mAlreadyPublishMessage = alreadyMessage;
	}

	public void addCouldNotPublishMessage(String couldNotPublishMessage) {
		mCouldNotPublishMessage = couldNotPublishMessage;
	}

	public void addFinishPublishMessage(String finishPublishMessage) {
		mFinishPublishMessage = finishPublishMessage;
	}

	public void addConsumerKey(String key) {
		mConsumerKey = key;
	}

	public void addCosumerSecret(String cosumerSecret) {
		mCosumerSecret = cosumerSecret;
	}

	public void addOathCallbakUrl(String oathCallbakUrl) {
		mOathCallbakUrl = oathCallbakUrl;
	}

	public void addOauthScheme(String twitterScheme) {
		mOauthScheme = twitterScheme;
	}

	public void addIsConfirmingMessage(boolean isConfirmingMessage) {
		mIsConfirmingMessage = isConfirmingMessage;
	}

	public void addIsShowDialogs(boolean isShowDialogs) {
		mIsShowDialogs = isShowDialogs;
	}

	/**
	 * TwitterActivity must read the same key strings used below. A null field is still put, so
	 * that extra is present with a null value. Each call builds a new Intent from the current
	 * field values.
	 */
	public Intent createTwitterIntent(Context context) {
		final Intent intent = new Intent(context, TwitterActivity.class);

		intent.putExtra("title", mTitle);
		intent.putExtra("message", mMessage);
		intent.putExtra("consumerKey", mConsumerKey);
		intent.putExtra("consumerSecret", mCosumerSecret);
		intent.putExtra("oauthCallbackUrl", mOathCallbakUrl);
		intent.putExtra("oauthScheme", mOauthScheme);
		intent.putExtra("isConfirming", mIsConfirmingMessage);
		intent.putExtra("isShowDialogs", mIsShowDialogs);
		intent.putExtra("confirmingMsg", mConfirmingMessage);
		intent.putExtra("alreadyMsg", mAlreadyPublishMessage);
		intent.putExtra("couldNotMsg", mCouldNotPublishMessage);
		intent.putExtra("finishMsg", mFinishPublishMessage);

		return intent;
	}
}

package com.draroren.corelibrary.socialmedia.facebook;

import android.content.Context;
import android.content.Intent;

public class FacebookIntentBuilder {

    private String mTitle;
    private String mImageUrl;
    private String mLink;
    private String mMessage;
    private String mConfirmingMessage;
    private String mFinishPublishMessage;
    private String mFinishPublishMessageError;
    private String mPostingMessage;
    private boolean mIsConfirmingMessage;
    private String mFacebookKey;
    /**
     * Post type is kept as a plain string here, not as FacebookConnector.TYPE.
     */
    private String mPostType;
    /**
     * Dialogs are shown unless addIsShowDialogs(false) is called.
     */
    private boolean mIsShowDialogs = true;



    /**
     * Only the post content, key, confirmation flag and post type are set here; the popup and
     * progress messages are added separately.
     */
    public FacebookIntentBuilder(String title, String imageUrl, String link, String message, String facebookKey, boolean isConfirming, String postType){
        addTitle(title);
        addImageUrl(imageUrl);
        addLink(link);
        addMessage(message);
        addFacebookKey(facebookKey);
        setConfirmingMessage(isConfirming);
        setPostType(postType);
    }

    /**
     * This is title message to appear in post
     * @param title
     */
    public void addTitle(String title){
        this.mTitle = title;
    }

    /**
     * This is url message for the image to appear
     * @param imageUrl
     */
    public void addImageUrl(String imageUrl){
        this.mImageUrl = imageUrl;
    }

    /**
     * This is link for media
     * @param link
     */
    public void addLink(String link){
        this.mLink = link;
    }

    /**
     * This is a description message for post the facebook wall
     * @param message
     */
    public void addMessage(String message){
        this.mMessage = message;
    }

    /**
     * Active the popup
     * @param isConfirming
     */
    public void setConfirmingMessage(boolean isConfirming){
        mIsConfirmingMessage = isConfirming;
    }

    /**
     * This is the description for the popup property is set
     * @param confirmingMessage
     */
    public void addConfirmingMessage(String confirmingMessage){
        this.mConfirmingMessage = confirmingMessage;
    }

    /**
     * If the post ended successfully a popup appears with this
     * @param finishPublishMessage
     */
    public void addFinishPublishingMessage(String finishPublishMessage){
        this.mFinishPublishMessage = finishPublishMessage;
    }

    /**
     * If the post unsuccessfully a popup appears with this
     * @param finishPublishMessageError
     */
    public void addFinishPublishingMessageError(String finishPublishMessageError){
        this.mFinishPublishMessageError = finishPublishMessageError;
    }

    /**
     * Loading message until the post
     * @param postingMessage
     */
    public void addPostingMessage(String postingMessage){
        this.mPostingMessage = postingMessage;
    }

    /**
     * Add Facebook Public key
     * @param facebookKey
     */
    public void addFacebookKey(String facebookKey){
        this.mFacebookKey = facebookKey;
    }

    public String getPostType() {
        return mPostType;
    }

    public void setPostType(String postType) {
        this.mPostType = postType;
    }

    public void addIsShowDialogs(boolean isShowDialogs) {
        this.mIsShowDialogs = isShowDialogs;
    }

    /**
     * Extra keys are the contract with FacebookActivity; renaming one needs the same change where
     * it is read. Messages not set through their add methods are put as null.
     */
    public Intent createFacebookIntent(Context context) {
        Intent intent = new Intent(context, FacebookActivity.class);
        intent.putExtra("title", mTitle);
        intent.putExtra("imageUrl", mImageUrl);
        intent.putExtra("link", mLink);
        intent.putExtra("message", mMessage);
        intent.putExtra("postType", mPostType);
        intent.putExtra("isShowDialogs", mIsShowDialogs);
        intent.putExtra("isConfirming", mIsConfirmingMessage);
        intent.putExtra("confirmingMessage", mConfirmingMessage);
        intent.putExtra("finishPublish", mFinishPublishMessage);
        intent.putExtra("finishPublishError", mFinishPublishMessageError);
        intent.putExtra("postingMessage", mPostingMessage);
        intent.putExtra("facebookKey", mFacebookKey);
        return intent;
    }
}

package com.draroren.corelibrary.socialmedia.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.draroren.corelibrary.socialmedia.facebook.model.FbObject;
import com.draroren.corelibrary.util.JSONUtil;
import com.draroren.corelibrary.util.VLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper around the Facebook SDK object. init must run before any other call, since
 * mFacebook and the preferences are only created there.
 */
public class FacebookConnector {

    /**
     * The user's decisions over the share popup.
     */
    public static final int PUBLISHING_CONFIRMATION = 0;
    public static final int PUBLISHING_DONE = 1;
    public static final int PUBLISHING_ERROR = 2;
    public static final int PUBLISHING_CANCELED = 3;

    private static final String TAG = "FacebookConnector";

    /**
     * Name of the file that is used in order to store all social media related setting.
     */
    private static final String SOCIAL_MEDIA_PREFERENCES_FILENAME = "social_media_preferences";

    /**
     * Singleton instance.
     */
    private static FacebookConnector INSTANCE;
    /**
     * The facebook application id.
     */
    private static String FACEBOOK_APP_ID;
    /**
     * Application name, used as the post caption.
     */
    private String mApplicationName;
    private Context mContext;
    private String mAccessToken;
    private long mExpires;
    /**
     * Facebook connection object.
     */
    private Facebook mFacebook;
    /**
     * "me/photos" url.
     */
    private static final String REQUEST_TYPE_PHOTO = "me/photos";
    /**
     * "me/feed" url.
     */
    private static final String REQUEST_TYPE_FEED = "me/feed";

    /**
     * Facebook posting preferences file.
     */
    private SharedPreferences mPrefs;
    /**
     * Facebook posting decisions.
     */
    private static final String ALLOW_PUBLISH = "facebook_allow_publish";
    private static final String ACCESS_TOKEN = "facebook_access_token";
    private static final String ACCESS_EXPIRES = "facebook_access_expires";

    /**
     * Response messages parameters.
     */
    private static final String MESSAGE_ERROR = "error";
    private static final String MESSAGE_ERROR_TYPE = "type";
    private static final String MESSAGE_AUTHORIZATION_ERROR = "OAuthException";
    private static final String POST = "POST";

    /**
     * JSON keys - fields.
     */
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String LINK = "link";
    private static final String PICTURE = "picture";
    private static final String APP_ID = "app_id";
    private static final String URL = "url";
    private static final String CAPTION = "caption";

    /**
     * Facebook permissions
     */
    private String[] facebookPermissions = {"publish_stream"};

    /**
     * Facebook posting post object.
     */
    private FacebookPost mPost;

    /**
     * Facebook posting type.
     */
    private TYPE mPostType;
    public enum TYPE {FEED, PHOTO, LIST_FRIENDS}

    /**
     * If "publishing" is enabled.
     */
    private volatile Boolean mAllowPublish = true;

    public static synchronized FacebookConnector getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FacebookConnector();
        }
        return INSTANCE;
    }

    /**
     * An all private properties initialization.
     *
     * @param context
     * @param applicationName
     * @param facebookAppID
     * @param facebookPermissions
     */
    public void init(Context context, String applicationName, String facebookAppID, String[] facebookPermissions ) {
        mContext = context;
        loadFacebookSharedPreferences(context);
        mApplicationName = applicationName;
        // Static, so it is shared by all callers; calling init again creates a new Facebook object
        // and drops its session.
        FACEBOOK_APP_ID = facebookAppID;
        // Null or empty permissions keep the default "publish_stream".
        if(facebookPermissions != null && facebookPermissions.length > 0){
            this.facebookPermissions = facebookPermissions;
        }
        mFacebook = new Facebook(FACEBOOK_APP_ID);
    }

    /**
     * Gets the shared preferences for social sharing.
     *
     * @param context Context from calling object.
     */
    public void loadFacebookSharedPreferences(Context context) {
        mPrefs = context.getSharedPreferences(SOCIAL_MEDIA_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefListener);
        // Publishing defaults to allowed until the user declines.
        mAllowPublish = mPrefs.getBoolean(ALLOW_PUBLISH, true);
        mAccessToken = mPrefs.getString(ACCESS_TOKEN, null);
        mExpires = mPrefs.getLong(ACCESS_EXPIRES, 0);
    }

    /**
     * Kept in a field because SharedPreferences holds change listeners weakly; an anonymous
     * listener passed inline could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (ALLOW_PUBLISH.equals(key)) {
                mAllowPublish = prefs.getBoolean(ALLOW_PUBLISH, true);
            } else if (ACCESS_TOKEN.equals(key)) {
                mAccessToken = prefs.getString(ACCESS_TOKEN, null);
            } else if (ACCESS_EXPIRES.equals(key)) {
                mExpires = prefs.getLong(ACCESS_EXPIRES, 0);
            }
        }

    };

    /**
     * Saves the facebook shared preferences.
     */
    public void saveFacebookSharedPreferences() {
        VLog.d(TAG, "Saving facebook preferences");
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(ACCESS_TOKEN, mFacebook.getAccessToken());
        editor.putLong(ACCESS_EXPIRES, mFacebook.getAccessExpires());
        editor.putBoolean(ALLOW_PUBLISH, mAllowPublish);
        // commit is synchronous and fires mPrefListener for each changed key, so mAccessToken and
        // mExpires are reloaded from whatever mFacebook held at this moment.
        editor.commit();
    }

    /**
     * Persists at once, together with the current token and expiry.
     */
    public void setPublishingPermission(boolean publishingFlag) {
        mAllowPublish = publishingFlag;
        saveFacebookSharedPreferences();
    }

    public boolean getPublishingPermission() {
        return mAllowPublish;
    }

    /**
     * If the user is authorized to publish.
     *
     * @return - if the user authorization is still valid.
     */
    public boolean isSessionValid() {
        // Unlike connection(), the stored token is not applied first.
        return mFacebook.isSessionValid();
    }

    /**
     * Posts content on user's facebook wall.
     *
     * @param aFacebookPost Content to be posted.
     *
     */
    public int connection(final FacebookPost aFacebookPost, final FacebookConnector.TYPE type) {
        // Stays PUBLISHING_CONFIRMATION when publishing is disabled or the session is not valid;
        // nothing is posted then.
        int result = PUBLISHING_CONFIRMATION;
        mPost = aFacebookPost;
        mPostType = type;
        //post document to wall if facebook is enabled
        if (mAllowPublish) {
            // A null stored token or a zero expiry (the defaults on load) is not applied, so
            // mFacebook keeps its own values.
            if (mAccessToken != null) {
                mFacebook.setAccessToken(mAccessToken);
            }
            if (mExpires != 0) {
                mFacebook.setAccessExpires(mExpires);
            }
            if (mFacebook.isSessionValid()) {
                result = postOnWall(mPostType);
            }
        }
        return result;
    }

    /**
     * Facebook Connector to get the list of friends.
     * Stores the list in the FriendsList singleton when the session is valid.
     * @return int depending the result: - PUBLISHING_CONFIRMATION, PUBLISHING_DONE
     */
    public int connectionFriendsList(){
        int result = PUBLISHING_CONFIRMATION;
        // No post type, so a login that this request starts fetches the list instead of posting.
        mPostType = null;
        if (mAllowPublish) {
            if (mAccessToken != null) {
                mFacebook.setAccessToken(mAccessToken);
            }
            if (mExpires != 0) {
                mFacebook.setAccessExpires(mExpires);
            }
            if (mFacebook.isSessionValid()) {
                //Get friends list
                FriendsList friendList = FriendsList.getInstance();
                friendList.setList(getListFriends());
                // PUBLISHING_DONE even if getListFriends returned null.
                result = PUBLISHING_DONE;
            }
        }
        return result;
    }

    /**
     * Facebook Connector to get list of friends
     * This method is necesary for get the list of friends directly
     * Returns null when publishing is disabled, the session is invalid or the request fails
     * @return list of friends
     */
    public ArrayList<FbObject> getListFriends(){
        if (mAllowPublish) {
            if (mAccessToken != null) {
                mFacebook.setAccessToken(mAccessToken);
            }
            if (mExpires != 0) {
                mFacebook.setAccessExpires(mExpires);
            }
            if (mFacebook.isSessionValid()) {
                try {
                    //Get friends list
                    ArrayList<FbObject> list = requestFriends(mContext);
                    FriendsList friendList = FriendsList.getInstance();
                    // May be null, which replaces any previously cached list.
                    friendList.setList(list);
                    return list;
                } catch (Exception e) {
                   e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Get friends list from the user
     * @param context Context
     * @return ArrayList of Facebook objects
     */
    private ArrayList<FbObject> requestFriends(Context context){
        String response = null;
        ArrayList<FbObject> list = null;
        Bundle parameters = new Bundle(); parameters.putString("method", "fql.query");
        parameters.putString("query","SELECT uid, name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) ORDER BY name ASC");

        try {
            response = mFacebook.request(response,parameters);
            // The FQL reply is a bare JSON array, e.g. [{"uid":1,"name":"A"}]; wrapping it as
            // {"data":[...]} lets friendsParser read it with getJSONArray("data").
            response = "{\"data\":"+response +"}";
            System.out.println("FRIENDS:"+response);
            // Throws FacebookError if the response carries an error
            Util.parseJson(response);
            list = friendsParser(response);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FacebookError e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Friends parser, receive response from Request Facebook and return friend list object
     * @param response base on JSON
     * @return the list of friends
     * @throws JSONException
     * @throws FacebookError
     */
    private ArrayList<FbObject> friendsParser(String response) throws JSONException, FacebookError{
        ArrayList<FbObject> list = null;
        if (response != null) {
            JSONObject jsonResp = new JSONObject(response);
            JSONArray jsonArray = jsonResp.getJSONArray("data");
            // An empty array yields null, not an empty list, so callers must handle null.
            if(jsonArray.length() > 0){
                list = new ArrayList<FbObject>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    FbObject fbObject = new FbObject(jsonArray.getJSONObject(i));
                    list.add(fbObject);
                    VLog.d(TAG, list.get(i).getName());
                }
            }
        }
        return list;
    }

    /**
     * Posts the current post on the user's wall or photos, depending on the post type.
     *
     * @return A proper answer, according Facebook's authorization issues.
     */
    private int postOnWall(FacebookConnector.TYPE postType) {
        VLog.d(TAG, "Start post on facebook wall");
        int finalAnswer = PUBLISHING_ERROR;
        String facebookResponse = null;
        try {
            if (postType == FacebookConnector.TYPE.PHOTO) {
                Bundle parameters = createParametersPhoto(mPost);
                facebookResponse = mFacebook.request(REQUEST_TYPE_PHOTO, parameters, POST);
            } else {
                Bundle parameters = createParameters(mPost);
                facebookResponse = mFacebook.request(REQUEST_TYPE_FEED, parameters, POST);
            }
            VLog.d(TAG, "Facebook JSON resonse: [" + facebookResponse + "]");
            //Checking facebook's response
            if (!TextUtils.isEmpty(facebookResponse)) {
                Map<String, Object> respMapping = JSONUtil.getMap(facebookResponse);
                //Checking if is a success message
                if (respMapping.containsKey(MESSAGE_ERROR) || MESSAGE_AUTHORIZATION_ERROR.equals(respMapping.get(MESSAGE_ERROR_TYPE))) {
                    mFacebook.logout(mContext);
                    saveFacebookSharedPreferences();
                    finalAnswer = PUBLISHING_ERROR;
                    VLog.d(TAG, "Facebook posting not authorized!");
                } else {
                    VLog.d(TAG, "Facebook posting done with success!");
                    finalAnswer = PUBLISHING_DONE;
                }
            }
        } catch (JSONException jsone) {
            Log.e(TAG, "DBG - Error getting Facebook response.", jsone);
        } catch (IOException ioe) {
            Log.e(TAG, "DBG - Could not post on Facebook's wall", ioe);
        }
        return finalAnswer;
    }


    /**
     * Create parameters to be sent to Facebook's server.
     *
     * @param aFacebookPost Data to be sent.
     * @return Bundle containing all parameters.
     */
    private Bundle createParameters(FacebookPost aFacebookPost) {
        // Parameters to be posted (name, description, image...)
        Bundle params = new Bundle();
        // Caption is always the application name given to init.
        params.putString(CAPTION, mApplicationName);
        params.putString(NAME, aFacebookPost.getTitle());
        params.putString(PICTURE, aFacebookPost.getImagePath());
        params.putString(DESCRIPTION, aFacebookPost.getDescription());
        params.putString(LINK, aFacebookPost.getLink());
        return params;
    }

    /**
     * Create parameters to be sent on a Facebook's photo request.
     *
     * @param aFacebookPost Data to be sent.
     * @return Bundle containing all parameters.
     */
    private Bundle createParametersPhoto(FacebookPost aFacebookPost ) {
        Bundle params = new Bundle();
        params.putString(APP_ID, FACEBOOK_APP_ID);
        // For photos the name carries the description, not the title, and the image is sent by
        // URL.
        params.putString(NAME, aFacebookPost.getDescription());
        params.putString(URL, aFacebookPost.getImagePath());
        return params;
    }

    /**
     * Logs in to a Facebook account and handles the authorization result.
     */
    public int login(Activity activity) {
        VLog.d(TAG, "Login and accept permissions on facebook");
        FacebookAuthorizationListener listener = new FacebookAuthorizationListener();
        VLog.d(TAG, "Starting authorization callback.");
        // The SDK authorization is started on the activity's UI thread even when login is called
        // from another thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mFacebook.authorize(activity, facebookPermissions, listener);
            }
        });
        return handleAuthorizationResult(listener.getAuthorizationResult());
    }

    /**
     * Forwards the activity result to the Facebook authorization flow.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be forwarded from the hosting activity's onActivityResult or the authorization flow
        // does not complete.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Maps the authorization result to a publishing result.
     *
     * @param authorizationResult
     */
    private int handleAuthorizationResult(int authorizationResult) {
        int result;
        switch (authorizationResult) {
            //Login completed
            case FacebookAuthorizationListener.AUTHORIZATION_DONE:
                // Also saves preferences, storing the freshly granted token before posting.
                setPublishingPermission(true);
                //Either posting or fetching the friends list
                if(mPostType != null) {
                    VLog.d(TAG, "handleAuthorizationResult, postOnWall()");
                    result = postOnWall(mPostType);
                }else{
                    // Reports PUBLISHING_DONE even when the fetch returned null.
                    getListFriends();
                    result = PUBLISHING_DONE;
                }
                break;

            //Authorized failed - don't ask again.
            case FacebookAuthorizationListener.AUTHORIZATION_ERROR:
            // Both errors disable publishing and log out; a cancel only disables publishing and keeps
            // the session.
            case FacebookAuthorizationListener.AUTHORIZATION_FACEBOOK_ERROR:
                result = PUBLISHING_ERROR;
                setPublishingPermission(false);
                try {
                    mFacebook.logout(mContext);
                    saveFacebookSharedPreferences();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            //User canceled the authorization.
            case FacebookAuthorizationListener.AUTHORIZATION_CANCEL:
                result = PUBLISHING_CANCELED;
                setPublishingPermission(false);
                break;

            default:
                result = PUBLISHING_ERROR;
                break;
        }

        VLog.d(TAG, "DBG - Answering with authorization result.");
        return result;
    }
}

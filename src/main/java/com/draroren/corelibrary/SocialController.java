/*
 * Queues Facebook and Twitter actions to run on the bound worker service through the shared
 * Controller singleton. init must run first: it stores the Context used by the Twitter post and
 * starts binding the Controller if it is not yet ready. Each public action checks readiness, then
 * wraps one SocialMediaFacade call in a Callable tagged with the caller's request code and a debug
 * description. When the Controller is not ready, the action is only logged and then dropped.
 */
package com.draroren.corelibrary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.draroren.corelibrary.socialmedia.SocialMediaFacade;
import com.draroren.corelibrary.socialmedia.facebook.FacebookPost;

import java.util.concurrent.Callable;

public final class SocialController {

    /**
     * Created lazily by getInstance, which is not synchronized.
     */
    private static SocialController INSTANCE;
    private static final String TAG = "SocialController";

    private Context mContext;

    private final SocialMediaFacade mSocialFacade;
    private final Controller mController;

    /**
     * Both collaborators are fetched once. After Controller.finish, this field still refers to
     * that finished instance, and a later init re-initializes it.
     */
    private SocialController() {
        mSocialFacade = SocialMediaFacade.getInstance();
        mController = Controller.getInstance();
    }

    public static SocialController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SocialController();
        }
        return INSTANCE;
    }

    /**
     * Constructor
     */
    public void init(Context context, InitializationListener listener) {
        mContext = context;

        // Skipped once the service is bound, so a repeated init only replaces the Context, and the
        // new listener is never stored or invoked.
        if (!mController.isControllerReady()) {
            mController.init(context, listener);
        }
    }

    /**
     * Returns false until the Controller's service connection has delivered the bound service.
     * Callers then queue nothing beyond this log line.
     */
    private boolean checkController() {
        boolean isReady = mController.isControllerReady();
        if (!isReady) {
            Log.e(TAG, "DBG - The controller is not ready");
        }

        return isReady;
    }

    /**
     * @param requestCode: the request code passed to the registered callbacks
     */
    public void loginFacebook(long requestCode, final Activity facebookActivity) {
        if (checkController()) {
            // The request is handed to the service together with Controller's forwarding callback,
            // which relays executionProgress and executionResult to every registered Callback. The
            // facade's Integer is the request's result.
            mController.addRequestWithCallback(requestCode, "loginFacebook", new Callable<Integer>() {
    
                @Override
                public Integer call() {
                    return mSocialFacade.loginOnFacebook(facebookActivity);
                }
            });
        }
    }

    /**
     * @param requestCode: the request code passed to the registered callbacks
     */
    public void publishPhotoOnFacebook(long requestCode, final FacebookPost facebookPost) {
        if (checkController()) {
            mController.addRequestWithCallback(requestCode, "publishPhotoOnFacebook", new Callable<Integer>() {
    
                @Override
                public Integer call() {
                    return mSocialFacade.publishPhotoOnFacebook(facebookPost);
                }
            });
        }
    }

    /**
     * @param requestCode: the request code passed to the registered callbacks
     */
    public void publishFeedOnFacebook(long requestCode, final FacebookPost facebookPost) {
        if (checkController()) {
            mController.addRequestWithCallback(requestCode, "publishFeedOnFacebook", new Callable<Integer>() {
    
                @Override
                public Integer call() {
                    return mSocialFacade.publishFeedOnFacebook(facebookPost);
                }
            });
        }
    }

    /**
     * @param requestCode: the request code passed to the registered callbacks
     */
    public void getListFriendsOnFacebook(long requestCode) {
        if (checkController()) {
            mController.addRequestWithCallback(requestCode, "getListFriendsOnFacebook", new Callable<Integer>() {
    
                @Override
                public Integer call() {
                    return mSocialFacade.getListFriendsOnFacebook();
                }
            });
        }
    }

    /**
     * @param requestCode: the request code passed to the registered callbacks
     */
    public void getTwitterAthorizationURL(long requestCode, final String oauthCallback) {
        if (checkController()) {
            // This result is a String rather than an Integer, so clients must cast
            // executionResult's Object according to the request code they passed.
            mController.addRequestWithCallback(requestCode, "getTwitterAthorizationURL", new Callable<String>() {
    
                @Override
                public String call() {
                    return mSocialFacade.getTwitterAthorizationURL(oauthCallback);
                }
            });
        }
    }

    public void getTwitterAccessToken(long requestCode, final String oauthVerifier) {
        if (checkController()) {
            // This result is a Boolean.
            mController.addRequestWithCallback(requestCode, "getTwitterAccessToken", new Callable<Boolean>() {
    
                @Override
                public Boolean call() {
                    return mSocialFacade.getTwitterAccessToken(oauthVerifier);
                }
            });
        }
    }

    /**
     * @param requestCode: the request code passed to the registered callbacks
     */
    public void publishOnTwitter(long requestCode, final String tweet) {
        if (checkController()) {
            mController.addRequestWithCallback(requestCode, "publishOnTwitter", new Callable<Integer>() {
    
                @Override
                public Integer call() {
                    // mContext is read when the Callable runs, not when it is queued, so it
                    // reflects the latest init call made before execution.
                    return mSocialFacade.publishOnTwitter(mContext, tweet);
                }
            });
        }
    }
}

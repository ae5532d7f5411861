/*
 * Wraps the library Controller and the app's Facade behind one process-wide object, turning each
 * app action into a named Callable that the Controller queues. init must run first: it stores the
 * Context and starts the SocialController. Once the Controller reports success, init queues a
 * request that initialises the Facade and registers the shared ResultHandlerQueue. Every action
 * method queues its work only while the Controller is ready and does nothing otherwise. Methods
 * taking an id pass it to addRequestWithCallback, and that id is the value TOSActivity's handler
 * compares incoming events against.
 */
package br.com.draroren.pics4date.activity;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import br.com.draroren.pics4date.listener.DownloadListener;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.Facade;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.TOS;
import br.com.draroren.pics4date.model.User;

import com.draroren.corelibrary.Controller;
import com.draroren.corelibrary.InitializationListener;
import com.draroren.corelibrary.SocialController;
import com.draroren.corelibrary.model.ResultHandlerQueue;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * This class will be the facade of controller, it will describe a bit loosely
 * related what kind of actions the client can make, hiding the things that must
 * be on async threads, like some configurations.
 */
public final class ThreePicsForDateController {

    private static final String TAG = "ThreePicsForDateController";

    private final Controller mController;
    private final Facade mFacade;

    /**
     * Created lazily, and within this class it is read and written only inside the synchronized
     * getInstance.
     */
    private static ThreePicsForDateController INSTANCE = null;

    /**
     * Set by init and read by the queued initFacade request, so init must be called before that
     * request runs.
     */
    private Context mContext;

    private ThreePicsForDateController() {
    	mController = Controller.getInstance();
    	mFacade = Facade.getInstance();
    }

    /**
     * @return the only instance of this class for multi-thread use.
     */
    public static synchronized ThreePicsForDateController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ThreePicsForDateController();
        }
        return INSTANCE;
    }

    public void init(final Context context, final InitializationListener listener) {
    	mContext = context;

        // Initialize the social controller.
        SocialController.getInstance().init(context, null);

    	// When the Controller is already ready, the listener is told success at once and no Facade
    	// request is queued here.
    	if (!mController.isControllerReady()) {
            // Initialize controller on first use.
    		mController.init(context, new InitializationListener() {

                @Override
                public void onInitializationDone(final boolean success) {
                    // Could only notify when initFacade() finishes.
                    if (success) {
                        initFacade(listener);
                    } else {
                        // On failure the listener gets false and the Facade is never initialised.
                        Log.e(TAG, "DBG - Error on Controller initialization.");
                        listener
                                .onInitializationDone(false);
                    }
                }
            });

		} else {
			listener.onInitializationDone(true);
		}

    }

    public void initFacade(final InitializationListener listener) {
    	// If the Controller is not ready, nothing is queued and the listener is never called.
    	if (mController.isControllerReady()) {
            mController.addRequest("initFacade", new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    mFacade.init(mContext);
                    // Registration comes after the Facade init and before the listener, so by the
                    // time the listener hears true the queue is already registered with the
                    // Controller.
                    mController.registerCallback(ResultHandlerQueue.getInstance());
                    listener.onInitializationDone(true);
                    return true;
                }
            });
        }
    }

    /**
     * Queued with addRequest and no id, unlike the methods below that take one, so no caller has
     * an id to match against.
     */
    public void registerInGcm() {
        if (mController.isControllerReady()) {
            mController.addRequest("registerInGcm", new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    return mFacade.registerInGcm();
                }
            });
        }
    }

    /**
     * Like registerInGcm, this carries no id; the Facade's Integer becomes the Callable's result.
     */
    public void getNextAds() {
        if (mController.isControllerReady()) {
            mController.addRequest("getNextAds", new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {
                    return mFacade.getNextAds();
                }
            });
        }
    }


	/**
	 * The id only tags the request; the returned value is the Facade's app owner, not a user
	 * looked up by id.
	 */
	public void getUser(final long id) {
        if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "getUser", new Callable<User>() {

                @Override
                public User call() throws Exception {
                    return mFacade.getAppOwner();
                }
            });
        }
    }

	/**
	 * Creating and updating an account both forward idTos alongside the Owner to the Facade, and
	 * the Integer it returns becomes the request's result.
	 */
	public void createNewUser(final long id, final Owner newUser, final String idTos) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "createNewUser", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.createUserAccount(newUser, idTos);
                }
            });
        }

	}

	public void updateUser(final long id, final Owner owner, final String idTos) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "updateUser", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.updateUserAccount(owner, idTos);
                }
            });
        }
	}

	public void deleteUser(final long id, final Owner owner) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "deleteUser", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.deleteUserAccount(owner);
                }
            });
        }
	}

    /**
     * Like every method here, a call made before the Controller is ready is dropped, so a caller
     * waiting on this id gets no event.
     */
    public void setUserLocation(final long id, final User user, final Location location) {
        if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "setUserLocation", new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {
                    return mFacade.setUserLocation(user, location);
                }
            });
        }
    }

	public void getGallery(final long id, final Contact contact, final Location location) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "getGallery", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.getGallery(contact, location);
                }
            });
        }
	}

	public void galleryAnswer(final long id, final Contact contact, final String answer) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "galleryAnswer", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.galleryAnswer(contact, answer);
                }
            });
        }
	}

	/**
	 * The StringBuilder reaches the Facade as the same object the caller holds, so any text the
	 * Facade appends is seen by the caller.
	 */
	public void getContact(final long id, final String contactId, final StringBuilder unreadCount) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "getContact", new Callable<Contact>() {
                @Override
                public Contact call() throws Exception {
                	return mFacade.getContact(contactId, unreadCount);
                }
            });
        }
	}

	/**
	 * The caller's own list is passed on, so whatever the Facade puts in it is in the caller's
	 * list once the request has run.
	 */
	public void getContactList(final long id, final List<Contact> contacts) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "getContactList", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.getContactList(contacts);
                }
            });
        }
	}

	public void blockUser(final long id, final Contact contactUser, final boolean blocked) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "blockUser", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.blockContact(contactUser, blocked);
                }
            });
        }
	}

	/**
	 * The DownloadListener goes to the Facade unchanged, together with the caller's list.
	 */
	public void getMatchList(final long id, final List<Contact> contacts, final DownloadListener listener) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "getMatchList", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.getMatchList(contacts, listener);
                }
            });
        }
	}

	public void sendMessage(final long id, final String contactUserId, final String message) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "sendMessage", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.sendMessage(contactUserId, message);
                }
            });
        }
	}

	/**
	 * The same TOS object the caller holds is passed to the Facade, and TOSActivity reads its URL
	 * and id from that object after DONE.
	 */
	public void getTos(final long id, final TOS tos) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "getTos", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.getTos(tos);
                }
            });
        }
	}

	public void galleryReport(final long id, final String profileId, final String image, final String justification) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "galleryReport", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.galleryReport(profileId, image, justification);
                }
            });
        }
	}

	/**
	 * users is passed as the caller's own list, as with the contact lists above.
	 */
	public void getMatchInfo(final long id, final String contactId, final List<User> users) {
		if (mController.isControllerReady()) {
            mController.addRequestWithCallback(id, "getMatchInfo", new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                	return mFacade.getMatchInfo(contactId, users);
                }
            });
        }
	}
}

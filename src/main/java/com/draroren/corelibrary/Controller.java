package com.draroren.corelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draroren.corelibrary.service.WorkerThread;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Singleton that binds the WorkerThread service, queues requests on it, and forwards every
 * progress and result event to all registered Callbacks.
 */
public class Controller {

    private static Controller INSTANCE;
    private static final String TAG = "Controller";

    private WorkerThread mService; // The bound service
    private Context mContext;
    private InitializationListener mInitListener;
    private final ArrayList<Callback> mCallbacks = new ArrayList<Callback>(); // Callbacks for the
                                                                              // clients
                                                                              // (activities,
                                                                              // fragments)

    /*
     * Singleton methods
     */
    public static synchronized Controller getInstance() {
        // getInstance is synchronized, so two threads calling it at once still get one shared
        // instance.
        if (INSTANCE == null) {
            INSTANCE = new Controller();
        }
        return INSTANCE;
    }

    private Controller() {
    }

    /**
     * Constructor
     */
    public void init(Context context, InitializationListener listener) {
        VLog.i(TAG, "Init Controller");
        mContext = context;
        mInitListener = listener;
        startService();
    }

    /**
     * Destructor
     */
    public void finish() {
        VLog.i(TAG, "finish Controller");
        // Unbind whenever init has bound the service, whether or not it is connected now.
        if (mContext != null) {
            mContext.unbindService(mConnection);
        }
        mService = null;
        // The next getInstance builds a new Controller. Callbacks registered on this one are not
        // carried over.
        INSTANCE = null;
    }

    /**
     * Start the WorkerThread service
     */
    private void startService() {
        Intent startIntent = new Intent(mContext, WorkerThread.class);
        VLog.d(TAG, "Connecting to the service... doing bindService.");
        // BIND_AUTO_CREATE creates the service if needed. The outcome arrives through mConnection,
        // not from this call.
        mContext.bindService(startIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    // The service connection
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The connection with the service has been established; cast its IBinder
            // to the concrete binder class to access the service directly.
            VLog.d(TAG, "The service is connected.");
            // The binder must be a WorkerThread.ClassesServicesBinder, otherwise this cast throws
            // ClassCastException.
            setService(((WorkerThread.ClassesServicesBinder)service).getService());
        }

        public void onServiceDisconnected(ComponentName className) {
            // The connection with the service has been unexpectedly lost.
            VLog.d(TAG, "The service was disconnected.");
            // The listener is told false here, so onInitializationDone can fire more than once per
            // init.
            setService(null);
        }
    };

    /**
     * Reports success as whether a service is now held. The listener is kept, so every later
     * connect or disconnect is reported too.
     */
    private void setService(WorkerThread classesService) {
        VLog.i(TAG, "setService Controller");
        mService = classesService;
        if (mInitListener != null) {
            mInitListener.onInitializationDone(mService != null);
        }
    }

    /*
     * All the public API, including the registering for callbacks
     */

    /**
     * Is the controller initialized
     * 
     * @return true if the service is bound
     */
    public boolean isControllerReady() {
        return (mService != null);
    }

    /**
     * Add request with callback
     * 
     * @param requestId - request ID
     * @param description - for debug
     * @param c - the callable
     */
    @SuppressWarnings("rawtypes")
    public <T> void addRequestWithCallback(long requestId, String description, Callable<T> c) {
        // When the service is not bound, the request is dropped and no callback ever fires for
        // requestId.
        if (mService != null) {
            // Events go through mControllerCb to every registered callback, not only the
            // requester's, so clients must filter by requestId.
            mService.put(requestId, description, c, mControllerCb);
        }
    }

    /**
     * Add request without callback
     * 
     * @param description - for debug
     * @param c - the callable
     */
    @SuppressWarnings("rawtypes")
    public <T> void addRequest(String description, Callable<T> c) {
        if (mService != null) {
            // Passes no callback, so the result of c never reaches any client.
            mService.put(description, c);
        }
    }

    /**
     * Register for callback
     * 
     * @param cb: the callback to register
     */
    public void registerCallback(Callback cb) {
        synchronized (mCallbacks) {
            // A repeated registration is ignored, so a client never receives each event twice.
            if (!mCallbacks.contains(cb)) {
                mCallbacks.add(cb);
                VLog.d(TAG, "Current registered callbacks: " + mCallbacks.size());
            }
        }
    }

    /**
     * Unregister all callbacks
     */
    public void unregisterCallbacks() {
        synchronized (mCallbacks) {
            // Removes every client's callback, not only the caller's.
            mCallbacks.clear();
        }
    }

    /**
     * Is the specified callback is already registered
     * 
     * @param cb: the callback to check
     * @return true if already registered
     */
    public boolean isCallbackRegistered(Callback cb) {
        return (mCallbacks.contains(cb));
    }

    /*
     * All internal implementation
     */

    /**
     * The callback to get the callbacks from the service/processors - Invoke the "executionX"
     * methods for all interested callbacks
     */
    private final Callback mControllerCb = new Callback() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void executionProgress(long requestId, int progress, int status) {

            // The lock stays held while delivering. The loop runs over a copy, so a callback that
            // calls unregisterCallbacks from inside it does not change the list under the iterator.
            synchronized (mCallbacks) {
                for (Callback cb : new ArrayList<Callback>(mCallbacks)) {
                    cb.executionProgress(requestId, progress, status);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void executionResult(long requestId, Object result) {
            synchronized (mCallbacks) {
                for (Callback cb : new ArrayList<Callback>(mCallbacks)) {
                    cb.executionResult(requestId, result);
                }
            }
        }
    };
}

package br.com.draroren.pics4date.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.com.draroren.pics4date.model.Facade;
import br.com.draroren.pics4date.model.Status;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;
import java.util.Observer;

/**
 * Runs a polling thread while observers are registered, and watches NetworkManager so that the
 * thread waits instead of polling while offline.
 */
public class PushManager extends Observable implements Runnable, Observer {

	private static final String TAG = "PushManager";
	
	/**
	 * Specific message Ids
	 */
	private static final int MESSAGE_ID_STOP_RUNNING = 0;	
	
	/**
	 * Interval (in ms.) between the removal of an {@code Observer} and
	 * the push manager being stopped (an observer added within this interval
	 * cancels the stop).
	 */
	private static final int TIME_STOP = 2000;
	
	/**
	 * Control variable to identify whether the thread should run or not.
	 */
	private volatile boolean mRunFlag;
	
	/**
	 * Push thread synchronization monitor (used for availability of network connectivity) 
	 */
	private volatile boolean mIsWaitingNotification = false;
	
	/**
	 * Control if network is currently available or not.
	 */
	private volatile boolean mIsNetworkAvailable;
	
	/**
	 * Singleton instance.
	 */
	private static PushManager INSTANCE;
	
	/**
	 * {@code Context} object reference.
	 */
	private Context mContext;
	
	/**
	 * {@code Facade} object reference.
	 */
	private Facade mFacade;
	
	/**
	 * Push notification thread reference.
	 */
	private Thread mPushThread;	
	
	/**
	 * Handler for specifics PushManager events.
	 */
	private final Handler mHandler;
	private SharedPreferencesUtil sharedUtil;
	
	private StringBuilder mLastNotification;
	
	/**
	 * Private constructor.
	 */
	private PushManager() {
		VLog.d(TAG, "PushManager() constructor");			
		// mHandlerCb is a field initializer, so it is already set here. The Handler binds to the
		// calling thread's Looper, so the first getInstance() call must come from a thread that
		// has one.
		mHandler = new Handler(mHandlerCb);		
	}
		
	/**
	 * Get the single <code>PushManager</code> instance.
	 * @return Single <code>PushManager</code> instance.
	 */
	public static synchronized PushManager getInstance() {
		VLog.d(TAG, "getInstance()");
		
		if (INSTANCE == null) {
			INSTANCE = new PushManager();
		}
		return INSTANCE;
	}
	
	/**
	 * Get all application needed references and objects.
	 * @param context Application or activity {@code Context} reference.
	 */
	public void init(Context context) {
		VLog.d(TAG, "init()");
		
		// init() must run before the first addObserver(), because the push thread uses mFacade,
		// sharedUtil and mLastNotification without null checks.
		mContext = context;
		mLastNotification = new StringBuilder();
		sharedUtil = SharedPreferencesUtil.getIntance(mContext);
		// Seeds the buffer with the last saved notification, so polling resumes from the value
		// persisted before.
		mLastNotification.append(sharedUtil.getLastNotification());
		this.mFacade = Facade.getInstance();
		
		mIsNetworkAvailable = NetworkUtil.isNetworkAvailable(mContext);
		NetworkManager.getInstance(mContext).addObserver(this);
		
	}
	
	/**
	 * Perform all final actions for the class owned objects and references.
	 */
	public void finish() {
		VLog.d(TAG, "PushManager() destructor.");
		NetworkManager.getInstance(mContext).deleteObserver(this);
	}
	
	/**
	 * Add a new {@code Observer} object to the {@code Observable} list.
	 * @param observer {@code Observer} object reference to be added.
	 */
	@Override
	public synchronized void addObserver(Observer observer) {
		if (observer == null) {
			throw new NullPointerException();
		}	
		
		VLog.d(TAG, "Adding PushManager observer: " + observer.getClass().getSimpleName());		
		super.addObserver(observer);
		
		// Cancels any stop queued by deleteObserver(), so an observer re-added within TIME_STOP
		// keeps the current thread alive.
		mHandler.removeMessages(MESSAGE_ID_STOP_RUNNING);
		
		// Must be set before start(); otherwise run() exits at once. It also keeps a thread alive
		// that was asked to stop but has not yet left its loop.
		mRunFlag = true;
		VLog.d(TAG, "Starting again PushManager.");

		// Start the push thread if an observer has been just added and no running thread is active.
		if ((mPushThread == null) || (!mPushThread.isAlive())) {			
			mPushThread = new Thread(this, TAG);
			mPushThread.start();
		}
	}
	
	/**
	 * Removes an {@code Observer} object from the Push Manager {@code Observable} list.
	 * @param observer {@code Observer} object reference to be removed.
	 */
	@Override 
	public synchronized void deleteObserver(Observer observer) {
		if (observer == null) {
			throw new NullPointerException();
		}
		
		VLog.d(TAG, "Removing PushManager observer: " + observer.getClass().getSimpleName());		
		
		super.deleteObserver(observer);
		
		// Delayed stop request once the last observer is gone; adding an observer before it fires
		// cancels it.
		if (countObservers() == 0) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_ID_STOP_RUNNING, TIME_STOP);
		}
		
	}
	
	/**
	 * Control method to stop the thread execution. This method is also used
	 * to synchronize the push manager thread termination.
	 * @param shouldWait Flag used to inform if the method should wait for the 
	 * 					 push manager thread termination.
	 */
	public void stop(boolean shouldWait) {				
		// The loop only checks this flag between iterations, so a getServerPush() call in progress
		// finishes first.
		mRunFlag = false;		
		// Request the push thread to stop if it exists (meaning that the manager is running).
		if (mPushThread != null) {
			VLog.d(TAG, "Calling stop from PushManager.");			
			// Interrupts only while the thread is parked in wait(); a server request is never
			// interrupted.
			if (mIsWaitingNotification) {
				VLog.d(TAG, "Interrupting PushManager.");
				mPushThread.interrupt();
			}
			
			//////NOTE//////////////////////////////////////////////////////////////////
			// since the stop method (this) can be called from the Android Main Thread, 
			// by default we are just setting a flag (mRunFlag) and interrupt the push thread.
			// When shouldWait is set, we also wait (up to 3 seconds) until the 
			// push thread finishes.
			/////////////////////////////////////////////////////////////////////////			
			
			if (shouldWait) {							
				// Wait for the push thread termination if it's really alive.
				if (mPushThread.isAlive()) {
					try {						
						VLog.d(TAG, "Waiting PushManager thread finish.");
						// The wait is capped at 3 seconds, so the caller is never blocked longer.
						// The thread may still be alive when this returns.
						mPushThread.join(3000);
					} catch (InterruptedException ie) {
						Log.e(TAG, "Interrupt during the join.", ie);
					}
				}
			}			
		}		
	}
	
	@Override
	public void run() {
		while (mRunFlag) {

			try {
				VLog.d(TAG, "run, while countObservers() > 0");
				
				if (! mIsNetworkAvailable) {
					
					// Wait on this instance's lock until update() reports a data connection.
					synchronized (this) {
						
						// When the network is not available.
						VLog.d(TAG, "Entering in waiting mode, now we should expect a data connection change.");
						mIsWaitingNotification = true;
						// The loop guards against spurious wakeups; only update() clears the flag.
						while (mIsWaitingNotification) {
							// wait() releases this monitor so the synchronized update() can enter.
							// An interrupt from stop() ends up in the catch below.
							wait();							
						}
					
					}					
				} else {
					
					int resultCode = mFacade.getServerPush(mLastNotification);
					// Only result code 0 persists the buffer. On any other code, the next
					// iteration retries with the unchanged value.
					if(resultCode == Status.SUCCESS){
						VLog.d(TAG, "getServerPush successfully, save last notification: "+mLastNotification.toString());
						sharedUtil.setLastNotification(mLastNotification.toString());
					}
										
				}
				
			} catch (InterruptedException e) {
				// After an interrupt, the loop condition decides. If mRunFlag is still true and
				// the network is still down, the thread waits again.
				Log.e(TAG, "Exception in PushManager.", e);
			}
		}		
	}
	/**
	 * Get the network availability changes from the {@code NetworkManager}.
	 * @param observable {@code NetworkManager} object reference.
	 * @param data A Boolean value indicating that network is available or not.
	 */
	@Override
	public synchronized void update(Observable observable, Object data) {
		// Synchronized so that notify() is called while holding the instance's lock
		// the push thread waits on.
		
		if (observable instanceof NetworkManager) {
			// Null or non-Boolean data is ignored and leaves the last known state.
			if (data != null) {
				if (data instanceof Boolean) {
					mIsNetworkAvailable = (Boolean)data;
					
					// Only wakes the thread when going online while it waits. Going offline just
					// records the state, and the thread sees it on its next iteration.
					if ((mIsNetworkAvailable) && (mIsWaitingNotification)) {
						VLog.d(TAG, "Notifying DonwloadManager that data connection is available.");
						mIsWaitingNotification = false;
						notify();						
					}					
				}
			}
		}		
	}
	
	private final Handler.Callback mHandlerCb = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			boolean handleFlag = false;
			
			switch (msg.what) {
				case MESSAGE_ID_STOP_RUNNING:
					handleFlag = true;					
					// Runs on the Handler's Looper thread, so it must not block by passing true.
					stop(false);
					break;
			}			
			// Returning false for other ids lets Handler fall through to its own handleMessage().
			return handleFlag;			
		}
	};
	

}

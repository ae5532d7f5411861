package com.draroren.corelibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.util.VLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The WorkerThread class is a Service that is responsible for background
 * processing. It holds a LinkedBlockingQueue of commands, and two worker
 * threads take the commands from it and run their FutureTask.
 * <p/>
 * Bind to the Service, get it from the binder and call put with a Callable
 * and, optionally, a Callback. When the task is done, the result is passed
 * to the given Callback.
 */
public class WorkerThread extends Service implements Runnable {
	private final static String TAG = "WorkerThread";

	private final IBinder mBinder = new ClassesServicesBinder();
	
	private final LinkedBlockingQueue<Command<?>> mServicesQueue;
	
	/**
	 * Default constructor
	 */
	public WorkerThread() {
		super();
		
		VLog.d(TAG, "Service constructor being called!!!");

		// Unbounded, so add always queues the command and never throws while both workers are
		// busy.
		mServicesQueue = new LinkedBlockingQueue<Command<?>>();

		// Both workers take from the same queue, so two commands can run at once and finish out of
		// queue order.
		Thread worker1 = new Thread(this, "WorkerThread"+"[1]");
		worker1.start();
		
		Thread worker2 = new Thread(this, "WorkerThread"+"[2]");
		worker2.start();
	}

	/**
	 * Retrieves the current binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// The binder is a ClassesServicesBinder, so clients must cast to that class, not
		// WorkerThreadBinder.
		return mBinder;
	}

	/**
	 * This method is called when the Service is created
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		VLog.d(TAG, "The service is waking up.");
	}

	/**
	 * Queues a stop command for each worker and destroys the service
	 */
	@Override
	public void onDestroy() {
		// The stop commands are queued before super.onDestroy. Each ends only the worker loop that
		// takes it, so there is one per worker.
		put("Stopping Service.", Command.CLASSESSERVICE_STOP);
		put("Stopping Service.", Command.CLASSESSERVICE_STOP);

		VLog.d(TAG, ">>>>>>>>[ The service is going down ]<<<<<<<");

		super.onDestroy();
	}

	/**
	 * Adding a request with unique id and a callback to receive the response.
	 * 
	 * @param callable
	 *            object to execute
	 * @param cb
	 *            callback to receive the result (a failed execution will
	 *            result NULL)
	 */
	public <T> void put(long id, String nameService, Callable<T> callable, Callback cb) {
		
		VLog.d(TAG, "Adding service request with callback into the queue. Request:" + nameService);
		
		mServicesQueue.add(new Command<T>(id, nameService, new FutureTask<T>(callable), cb, Command.CLASSESSERVICE_EXEC));
	}

	/**
	 * Adding no callback method. This method is responsible to send a command
	 * to the Queue; the result of the service is not reported.
	 * 
	 * @param callable
	 *            object to execute
	 * 
	 */
	public <T> void put(String nameService, Callable<T> callable) {

		VLog.d(TAG, "Adding service request to the queue. Request:" + nameService);
		
		// Uses id 0 and no callback, so the start, result and completion notifications are all
		// dropped.
		mServicesQueue.add(new Command<T>(0, nameService, new FutureTask<T>(callable), null, Command.CLASSESSERVICE_EXEC));
	}

	/**
	 * Does nothing. It only receives the completion progress that the finally block sends for stop
	 * commands.
	 */
	Callback stopServiceCb = new Callback() {

		@Override
		public void executionResult(long id, Object obj) {
		}
	

		@Override
		public void executionProgress(long id, int progress, int state) {
		}	

	};
	
	/**
	 * Adding a request to stop the thread
	 */
	// FIXME - make the stop gracefully without keep the thread waiting blocking on take()
	private void put(String nameService, int type) {
		
		VLog.d(TAG, "Adding service request to the queue.");
		
		mServicesQueue.add(new Command<Object>(0, nameService, null, stopServiceCb, type));
	}

	/**
	 * The thread's activity
	 */
	@Override
	public void run() {
		boolean bLoop = true;
		Command<?> tmp = null;

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		
		while (bLoop) {

			try {

				tmp = mServicesQueue.take();
				VLog.d (Thread.currentThread().getName(), "Inside service queue!");

				// Sequence for each command: progress (0, 0), run, result, then progress (100, 2)
				// in finally.
				if (tmp.getCmdFlag() == Command.CLASSESSERVICE_EXEC) {
					
					VLog.d (Thread.currentThread().getName(), "Running service: " + tmp.getCmdName());
					
					// notifying a new command: progress 0, status starting
					tmp.notifyProgress(tmp.getCmdId(), 0, Callback.STATUS_STARTING);
					// run completes the task on this thread, so get below returns at once. An
					// exception thrown by the callable surfaces from get as ExecutionException.
					tmp.getCmdFutureTask().run();

					// Notifying callback
					tmp.notifyResult(tmp.getCmdId(), tmp.getCmdFutureTask().get());
					
					VLog.d (Thread.currentThread().getName(), "Service answering: " + tmp.getCmdName());
		
				} else {
					bLoop = false;
				}
			} catch (ExecutionException eex) {
				
				Log.e(Thread.currentThread().getName(), "DBG - ExecutionException at ClassesServices.", eex);
				// A failed task reports a null result, as the put documentation states.
				tmp.notifyResult(tmp.getCmdId(), null);
				
			} catch (InterruptedException e) {
				
				Log.e(Thread.currentThread().getName(), "DBG - InterruptedException at ClassesServices.");
				tmp.notifyResult(tmp.getCmdId(), null);
				
			} finally {
				
				// completion notification: progress 100, status done
				VLog.d (Thread.currentThread().getName(), "Service sending command complition warning from: " + tmp.getCmdName());
				// Sent after success, failure and stop commands alike.
				tmp.notifyProgress(tmp.getCmdId(), 100, Callback.STATUS_DONE);
				
			}
		}
	}

	/**
	 * This class is the Binder for the Service
	 */
	public class WorkerThreadBinder extends Binder {
		public WorkerThread getService() {
			return WorkerThread.this;
		}
	}
	/**
	 * Returns the same service instance as WorkerThreadBinder.
	 */
	public class ClassesServicesBinder extends Binder {
		public WorkerThread getService() {
			return WorkerThread.this;
		}
	}
}

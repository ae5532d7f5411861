/*
 * Forwards progress and result calls to one registered Callback, or stores them in arrival order
 * while none is registered. When a callback is set later, setCallback replays the stored calls in
 * order and then empties the store. Every method that touches the store or the callback is
 * synchronized on the single instance, so a replay cannot interleave with new calls. The target
 * callback is therefore invoked while that lock is held.
 */
package com.draroren.corelibrary.model;

import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;

public class ResultHandlerQueue implements Callback {

	private final static String TAG = "ResultHandlerQueue";
	
	/**
	 * Created lazily by getInstance. Class-level synchronization there makes concurrent first
	 * calls share one instance.
	 */
	private static ResultHandlerQueue INSTANCE = null;

	/**
	 * Stack of results waiting for notification. 
	 */
	private final ArrayList<Object> mResultStack;
	
	/**
	 * While null, incoming calls are stored in mResultStack instead of delivered;
	 * setCallback(null) returns to storing.
	 */
	private Callback mActivityCallback;

	/**
	 * Get the instance of the class
	 */
	public static synchronized ResultHandlerQueue getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ResultHandlerQueue();
		}

		return INSTANCE;
	}

	/**
	 * Constructor
	 */
	private ResultHandlerQueue() {

		VLog.d(TAG, "ResultHandlerQueue constructor.");

		mResultStack = new ArrayList<Object>();
		mActivityCallback = null;
	}

	public synchronized void setCallback(Callback cb) {

		mActivityCallback = cb;
		
		if (mResultStack.isEmpty()) {
			VLog.d(TAG, "There is no callback invocation in queue.");
		}
		else {
			if (mActivityCallback != null) {
				VLog.d(TAG, "Firing callback calls stored in queue.");

				// Each stored item is dispatched by its wrapper type, so progress and result calls
				// keep their original relative order.
				for (Object obj : mResultStack) {
					
					if (obj instanceof ProgressStatus) {
						VLog.d(TAG, "Executing progress call...");
						mActivityCallback.executionProgress(((ProgressStatus) obj).getId(), ((ProgressStatus) obj).getProgress(), ((ProgressStatus) obj).getStatus());
					}
					else if (obj instanceof Result){
						VLog.d(TAG, "Executing result call...");
						mActivityCallback.executionResult(((Result) obj).getId(), ((Result) obj).getResult());
					}
					
				}
				
				// Clearing after the replay ensures no stored call is delivered twice.
				mResultStack.clear();				
			}
			else {
				VLog.d(TAG, "Start storing callback calls in queue.");
			}
		}		
	}
	@Override
	public synchronized void executionProgress(long id, int progress, int status) {
		// Once a callback is set the store is bypassed, so stored calls are only replayed by
		// setCallback.
		if (mActivityCallback != null) {
			VLog.d(TAG, "Calling the executionProgress directly.");
			mActivityCallback.executionProgress(id, progress, status);
		}
		else {
			VLog.d(TAG, "New Progress object added to the queue: progress: "+ "[" + progress +"]" + " status: "+ "[" + status + "]" );
			mResultStack.add(new ProgressStatus(id, progress, status));
		}
	}

	@Override
	public synchronized void executionResult(long id, Object obj) {
		if (mActivityCallback != null) {
			VLog.d(TAG, "Calling the executionResult directly.");
			mActivityCallback.executionResult(id, obj);
		}
		else {
			VLog.d(TAG, "New Result object added to the queue: result = [" + ((obj==null) ? "NULL" : "NOT NULL") +"]" );
			// A null result is stored too, so the later replay delivers it as null.
			mResultStack.add(new Result(id, obj));
		}
	}
	/**
	 * This class is used to store the status and the progress.
	 * @See class ResultHandlerQueue
	 */
	private class ProgressStatus {

		private final long id;
		private final int progress;
		private final int status;

		public ProgressStatus(long id, int progress, int status) {
			this.id = id;
			this.progress = progress;
			this.status = status;
		}

		public final long getId() {
			return id;
		}
		

		public final int getProgress() {
			return progress;
		}

		public final int getStatus() {
			return status;
		}
	}

	/**
	 * This class is used to store the result of the task.
	 * @See class ResultHandlerQueue
	 */
	private class Result {

		private final long id;
		private final Object result;

		public Result(long id, Object result) {
			this.id = id;
			this.result = result;
		}

		public final long getId() {
			return id;
		}
		
		public final Object getResult() {
			return result;
		}

	}

	
}

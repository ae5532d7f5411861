/*
 * Holds one queued unit of work: its id, name, the FutureTask to run, an optional callback and a
 * flag. The WorkerThread loop runs the task when the flag is CLASSESSERVICE_EXEC and ends its own
 * loop on any other flag. The notify methods forward to the callback and do nothing when it is
 * null.
 */
package com.draroren.corelibrary.service;

import com.draroren.corelibrary.Callback;

import java.util.concurrent.FutureTask;

class Command<T> {
	public final static int CLASSESSERVICE_EXEC = 0;
	public final static int CLASSESSERVICE_STOP = 1;

	private final long cmdId;
	private final String cmdName;
	private final FutureTask<T> cmdFutureTask;
	private final Callback cmdCallback;
	private final int cmdFlag;

	public Command(long cmdId, String cmdName, FutureTask<T> cmdFutureTask, Callback cmdCallback, int cmdFlag) {
		this.cmdId = cmdId;
		this.cmdName = cmdName;
		this.cmdFutureTask = cmdFutureTask;
		this.cmdCallback = cmdCallback;
		this.cmdFlag = cmdFlag;
	}

	public long getCmdId() {
		return cmdId;
	}

	public String getCmdName() {
		return cmdName;
	}

	public FutureTask<T> getCmdFutureTask() {
		return cmdFutureTask;
	}
	
	public Callback getCmdCallback() {
		return cmdCallback;
	}

	public int getCmdFlag() {
		return cmdFlag;
	}

	/**
	 * Safe to call for commands queued without a callback; the null check turns the call into a
	 * no-op.
	 */
	public void notifyProgress(long id, int progress, int state) {
		if (cmdCallback != null) {
			cmdCallback.executionProgress(id, progress, state);
		}
	}
	
	public void notifyResult(long id, Object obj) {
		if (cmdCallback != null) {
			cmdCallback.executionResult(id, obj);
		}		
	}
}

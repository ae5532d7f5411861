package com.draroren.corelibrary;

/**
 * Callback interface to send progress/response/error when executing a requested action (to the
 * controller)
 */
public interface Callback {
    /**
     * Values for the status argument of executionProgress. NONE is -1, outside the 0..2 range of
     * the STATUS values.
     */
    static final int NONE = -1;
    /**
     * The STATUS values rise 0, 1, 2 in the order a request moves through them: starting, in
     * progress, done.
     */
    static final int STATUS_STARTING = 0;
    static final int STATUS_INPROGRESS = 1;
    static final int STATUS_DONE = 2;

    /**
     * Provide the progress of the request
     * 
     * @param requestCode : The request code (as provided by the client)
     * @param progress : Progress of the task currently running
     * @param status : Status of the request (starting/running/done)
     */
    void executionProgress(long requestCode, int progress, int status);

    /**
     * Provide the result of the request to the caller
     * 
     * @param requestCode : The request code (as provided by the client)
     * @param result : The result of the request. type of the result is according to the request
     */
    void executionResult(long requestCode, Object result);
}

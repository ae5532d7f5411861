package br.com.draroren.pics4date.model;

/**
 * Reports a job's progress and final result by its long id; status takes the constant codes
 * declared here.
 */
public interface Callback {
    //DEFAULT CALLBACK STATUS
    public static final int STATUS_STARTING = 0;
    public static final int STATUS_INPROGRESS = 1;
    public static final int STATUS_DONE = 2;
    public static final int NONE = -1;

    void executionProgress(long id, int progress, int status);
    void executionResult(long id, Object result);
}

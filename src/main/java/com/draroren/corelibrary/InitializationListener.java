package com.draroren.corelibrary;

/**
 * Called on every service connect (true) and disconnect (false).
 */
public interface InitializationListener {

    /**
     * Initialization of controller done callback
     * 
     * @param success: true if succeeded, false if failed
     */
    void onInitializationDone(boolean success);
}

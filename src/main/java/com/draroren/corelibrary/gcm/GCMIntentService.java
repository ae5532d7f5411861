/*
 * Receives GCM events through GCMBaseIntentService and forwards registration, unregistration,
 * messages, deleted-message notices and errors to the listener held in GCMConfig. Recoverable
 * errors are logged and left to the base class.
 */
package com.draroren.corelibrary.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.draroren.corelibrary.util.VLog;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The key is read only at construction, so GCMConfig.setAppKey must have run before the
        // system creates this service.
        super(GCMConfig.getAppKey());
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // The listener is dereferenced without a check, so GCMConfig.setGCMListener must be called
        // before any event arrives.
        GCMConfig.getGCMListener().onRegistered(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        GCMConfig.getGCMListener().onUnregistered(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        GCMConfig.getGCMListener().onMessage(context, intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        VLog.d(TAG, "Received deleted messages notification");

        GCMConfig.getGCMListener().onDeletedMessages(context, total);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.e(TAG, "Received error: " + errorId);

        GCMConfig.getGCMListener().onError(context, errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.e(TAG, "Received recoverable error: " + errorId);

        // The retry decision is left to the base class.
        return super.onRecoverableError(context, errorId);
    }

}

/*
 * Receives Google Cloud Messaging callbacks under the sender id from GCMConfig. A non-empty
 * registration id is handed to the Facade singleton for server registration, and an incoming
 * message's "message" extra becomes a notification through NotificationUtil; the other callbacks
 * only log.
 */
package br.com.draroren.pics4date;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.pics4date.model.Facade;
import br.com.draroren.pics4date.util.GCMConfig;
import br.com.draroren.pics4date.util.NotificationUtil;

import com.google.android.gcm.GCMBaseIntentService;
import com.draroren.corelibrary.util.VLog;

/**
 * GCM Service.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";


	/**
	 * Constructor.
	 */
	public GCMIntentService(){
		// The base class registers and receives pushes for this sender id, so it must match the id
		// the server sends with.
		super(GCMConfig.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
	    VLog.d(TAG, "Device registered on push notification");
		// A null or empty id is ignored, so nothing is sent to the server for a failed
		// registration.
		if (!TextUtils.isEmpty(registrationId)) {
			// Only the length is logged, never the id itself.
			VLog.d(TAG, "Registration id, size: "+registrationId.length());
            Facade facade = Facade.getInstance();
            facade.registerGCMIdOnServer(registrationId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	    VLog.d(TAG, "Device unregistered on push notification");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
	    // Only the "message" extra is read; a missing or empty value shows no notification.
	    if (intent != null){
			String message = intent.getStringExtra("message");
			if(!TextUtils.isEmpty(message)) {
			    VLog.d(TAG, "CGM Received a message: " + message);
	            NotificationUtil.generateNotification(context, message);
			}
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	    VLog.d(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.e(TAG, "Received recoverable error: " + errorId);
		// The base class's answer decides whether the library retries, so this override adds
		// logging only.
		return super.onRecoverableError(context, errorId);
	}
}

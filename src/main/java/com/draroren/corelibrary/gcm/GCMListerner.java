/*
 * Contract an app registers through GCMConfig.setGCMListener. GCMIntentService calls one method
 * per GCM event and passes the service's Context.
 */
package com.draroren.corelibrary.gcm;

import android.content.Context;
import android.content.Intent;

public interface GCMListerner {
	
    void onError(Context context, String errorId);
	void onRegistered(Context context, String registrationId);
	void onUnregistered(Context context, String registrationId);
	void onMessage(Context context, Intent intent);
	void onDeletedMessages(Context context, int total);
	
}

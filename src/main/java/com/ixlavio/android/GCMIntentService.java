/*
 * Receives GCM registration events and push messages. The registration id goes into the static
 * regId, and each message has its extras logged and is then passed to the shared PushHandler.
 * Errors are only logged, and recoverable errors leave the retry decision to the base class.
 */
package com.ixlavio.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixlavio.android.util.UiUtils;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();
    public static String regId = "";
    boolean registered = false;
    Context context = this;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        // Static so other code can read the latest id without a service instance; each new
        // registration overwrites it.
        regId = registrationId;
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

    /**
     * Method called on receiving a new message from GCM server
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        UiUtils.printIntentBundle("PG: PUSH: GCM: ", intent);
        // PushReceiver sends Pushy messages to this same handler, so both push channels share one
        // handling path.
        PushHandler.getInstance().handleMessage(context, intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }
}

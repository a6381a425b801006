/*
 * Stand-in for the Google Cloud Messaging client library's service base class
 * (com.google.android.gcm.GCMBaseIntentService): it turns the broadcasts that
 * GCMBroadcastReceiver passes on into onRegistered / onUnregistered / onMessage /
 * onDeletedMessages / onError calls of the app's subclass.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    public abstract void onError(Context context, String errorId);

    /**
     * Called for errors GCM would retry; true lets the retry go ahead.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            String messageType = intent.getStringExtra(GCMConstants.EXTRA_SPECIAL_MESSAGE);
            if (GCMConstants.VALUE_DELETED_MESSAGES.equals(messageType)) {
                int total = 0;
                try {
                    total = Integer.parseInt(intent.getStringExtra(GCMConstants.EXTRA_TOTAL_DELETED));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "bad total_deleted extra", e);
                }
                onDeletedMessages(context, total);
            } else {
                onMessage(context, intent);
            }
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String regId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
        String unregistered = intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED);
        if (unregistered != null) {
            onUnregistered(context, unregistered);
        } else if (regId != null) {
            onRegistered(context, regId);
        } else if (error != null) {
            if (!onRecoverableError(context, error)) {
                onError(context, error);
            }
        }
    }

    /**
     * Starts the named service with the broadcast intent.
     */
    static void runIntentInService(Context context, Intent intent, String className) {
        intent.setComponent(new ComponentName(context.getPackageName(), className));
        context.startService(intent);
    }
}

/*
 * Receives Pushy pushes, logs their extras and hands them to the PushHandler that GCMIntentService
 * also uses.
 */
package com.ixlavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlavio.android.util.UiUtils;

/*
 * Receives Pushy push notifications and forwards them to the push handler.
 */
public class PushReceiver extends BroadcastReceiver {

    public PushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UiUtils.printIntentBundle("PG: PUSH: Pushy: ", intent);
        // A handler failure only prints a stack trace and does not escape onReceive.
        try {
            PushHandler.getInstance().handleMessage(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

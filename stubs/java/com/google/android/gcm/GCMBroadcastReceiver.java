/*
 * Stand-in for the Google Cloud Messaging client library's receiver
 * (com.google.android.gcm.GCMBroadcastReceiver), named in the manifest for the
 * com.google.android.c2dm.intent.RECEIVE and REGISTRATION actions: it hands each broadcast to the
 * app's GCMIntentService (the class <package>.GCMIntentService).
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        GCMBaseIntentService.runIntentInService(context, intent, className);
        setResult(android.app.Activity.RESULT_OK, null, null);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}

/*
 * Stand-in for the Google Cloud Messaging client library (com.google.android.gcm.GCMRegistrar),
 * which no registry serves. No GCM server can be reached here: register() hands out a
 * registration id made on the device, keeps it in the library's preferences and delivers it, as
 * GCM does, through a REGISTRATION broadcast to GCMBroadcastReceiver and so to the app's
 * GCMIntentService.onRegistered. Messages reach the app as RECEIVE broadcasts (see
 * GCMBroadcastReceiver).
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Throws when the device can't use GCM; every device can use this stand-in.
     */
    public static void checkDevice(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }

    /**
     * Throws when the manifest lacks the receiver that GCM broadcasts reach.
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_MESSAGE);
        intent.setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive "
                    + GCMConstants.INTENT_FROM_GCM_MESSAGE);
        }
    }

    /**
     * The stored registration id, or "" when the device isn't registered yet.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers the device for the given senders. The id comes back asynchronously through the
     * REGISTRATION broadcast, as from GCM.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String regId = getRegistrationId(context);
        if (regId.length() == 0) {
            regId = "GCM-" + UUID.randomUUID().toString().replace("-", "");
            getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
        }
        Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

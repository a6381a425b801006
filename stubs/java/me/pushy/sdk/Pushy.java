/*
 * Stand-in for the Pushy client library (me.pushy.sdk.Pushy), which no registry serves. No Pushy
 * server can be reached here: register() hands out a device token made on the device and keeps
 * it in the library's preferences. A push reaches the app, as from Pushy, as a broadcast with the
 * action "pushy.me" to the receiver the manifest names for it (the app's PushReceiver), with the
 * push data as string extras.
 */
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class Pushy {

    private static final String PREFERENCES = "pushy";
    private static final String PROPERTY_TOKEN = "pushyToken";

    private Pushy() {
    }

    /**
     * Registers the device and returns its token; the same token on every later call.
     */
    public static synchronized String register(Context context) throws Exception {
        if (context == null) {
            throw new Exception("Registration failed: no context");
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(PROPERTY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            preferences.edit().putString(PROPERTY_TOKEN, token).apply();
        }
        return token;
    }
}

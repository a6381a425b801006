/*
 * Stand-in for the Google Cloud Messaging client library (com.google.android.gcm.GCMRegistrar),
 * which no registry serves. No GCM server can be reached here: register() hands out a
 * registration id made on the device, keeps it in the library's preferences and delivers it, as
 * GCM does, through a REGISTRATION broadcast to GCMBroadcastReceiver and so to the app's
 * GCMIntentService.onRegistered. GCM's server is played by the backend stand-in (its /gcm/,
 * found through the system property gcm.server.url, by default on this machine): once the device
 * has a registration id, a receiver thread asks it for the pushes queued for that id and hands
 * each to the app, as GCM does, as a RECEIVE broadcast (see GCMBroadcastReceiver) whose string
 * extras are the push's data.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/gcm/";

    /** The device's push connection: the context and registration id it receives for. */
    private static Context receiverContext;
    private static String receiverRegId;
    private static Thread receiver;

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
        String regId = getPreferences(context).getString(PROPERTY_REG_ID, "");
        if (regId.length() > 0) {
            receive(context, regId);
        }
        return regId;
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
        receive(context, regId);
    }

    /**
     * Keeps one receiver thread asking GCM's server (gcm.server.url) every half second for the
     * pushes queued for the latest registration id; an unreachable server is asked again later.
     */
    private static synchronized void receive(Context context, String regId) {
        receiverContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        receiverRegId = regId;
        if (receiver != null) {
            return;
        }
        receiver = new Thread("GCM receiver") {
            @Override
            public void run() {
                while (true) {
                    Context context;
                    String regId;
                    synchronized (GCMRegistrar.class) {
                        context = receiverContext;
                        regId = receiverRegId;
                    }
                    try {
                        deliver(context, fetch(regId));
                    } catch (Exception e) {
                        // the server is not there (yet): ask again
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        receiver.setDaemon(true);
        receiver.start();
    }

    private static JSONArray fetch(String regId) throws Exception {
        String server = System.getProperty("gcm.server.url", DEFAULT_SERVER_URL);
        HttpURLConnection http = (HttpURLConnection) new URL(server + "receive?token="
                + URLEncoder.encode(regId, "UTF-8")).openConnection();
        http.setConnectTimeout(2000);
        http.setReadTimeout(5000);
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        } finally {
            http.disconnect();
        }
    }

    /** Each push reaches the app as a RECEIVE broadcast with its data as string extras. */
    private static void deliver(Context context, JSONArray pushes) throws Exception {
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject data = pushes.getJSONObject(i);
            Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_MESSAGE);
            intent.setPackage(context.getPackageName());
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, data.getString(key));
            }
            intent.putExtra("from", "YOUR_GCM_SENDER_ID");
            context.sendBroadcast(intent);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

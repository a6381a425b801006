/*
 * Stand-in for the Pushy client library (me.pushy.sdk.Pushy), which no registry serves. No Pushy
 * server can be reached here: register() hands out a device token made on the device and keeps
 * it in the library's preferences. A push reaches the app, as from Pushy, as a broadcast with the
 * action "pushy.me" to the receiver the manifest names for it (the app's PushReceiver), with the
 * push data as string extras. Pushy's server is played by the backend stand-in (its /pushy/, found
 * through the system property pushy.server.url, by default on this machine): once registered, a
 * receiver thread asks it every half second for the pushes queued for the device's token.
 */
package me.pushy.sdk;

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

public final class Pushy {

    private static final String PREFERENCES = "pushy";
    private static final String PROPERTY_TOKEN = "pushyToken";
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/pushy/";

    private static Context receiverContext;
    private static String receiverToken;
    private static Thread receiver;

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
        receiverContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        receiverToken = token;
        if (receiver == null) {
            receiver = new Thread("Pushy receiver") {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Context context;
                            String token;
                            synchronized (Pushy.class) {
                                context = receiverContext;
                                token = receiverToken;
                            }
                            deliver(context, fetch(token));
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
        return token;
    }

    private static JSONArray fetch(String token) throws Exception {
        String server = System.getProperty("pushy.server.url", DEFAULT_SERVER_URL);
        HttpURLConnection http = (HttpURLConnection) new URL(server + "receive?token="
                + URLEncoder.encode(token, "UTF-8")).openConnection();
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

    /** Each push reaches the app as a "pushy.me" broadcast with its data as string extras. */
    private static void deliver(Context context, JSONArray pushes) throws Exception {
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject data = pushes.getJSONObject(i);
            Intent intent = new Intent("pushy.me");
            intent.setPackage(context.getPackageName());
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, data.getString(key));
            }
            context.sendBroadcast(intent);
        }
    }
}

package com.ixlavio.android.util.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

/**
 * Started by CommandQueueManager once a queued command's waiting timer runs (status 1 -> 2 on
 * request code 4). It (re)builds the XMPP connection on the "_xmpp" network thread; the login in
 * OncamXmppConnection then moves the timer's status on (all 4 = done, the timer answers 6), or
 * queues CONNECT_EXCEPTION / LOGIN_EXCEPTION on failure. Binding is not allowed.
 */
public class XmppConService extends Service {

    private static final String TAG = XmppConService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.TRACE(TAG, "onStartCommand");
        AsyncNetworkThread.getInstance("_xmpp").post(new Runnable() {

            @Override
            public void run() {
                UiUtils.logLn("RTM: XmppConService : forceconnect");
                // A dropped or half-open socket may still look connected, so the old connection
                // is always torn down and a fresh one built.
                OncamXmppConnection.getInstance().forceconnect(getApplicationContext());
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}

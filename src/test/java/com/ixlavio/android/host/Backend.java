package com.ixlavio.android.host;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.xmpp.XmppConService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

import java.net.BindException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

/**
 * What the tests share around the app: the backend stand-in in-process (web on a free port, XMPP
 * on the app's fixed 5222), a user signed in through the bound service with the app's XMPP
 * connection up, a second person as a plain XMPP client, and the answer of a web-service call.
 */
public final class Backend {

    private Backend() {
    }

    /** Starts the web side on a free port, points the app at it, and the XMPP side on 5222. */
    public static BackendServer start() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
        HTTPServiceAPI.URL = server.getServiceUrl();
        HTTPServiceAPI.DOWNLOAD_URL = server.getDownloadUrl();
        // a server of the test class before may still be letting the port go
        for (int tries = 0; ; tries++) {
            try {
                return server.startXmpp(5222);
            } catch (BindException e) {
                if (tries == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    public static void stop(BackendServer server) {
        System.clearProperty("oncam.api.url");
        System.clearProperty("oncam.download.url");
        server.stop();
    }

    /**
     * Signs the user in through the bound service and brings the app's XMPP connection (a
     * process-wide singleton) up for that user, as XmppConService does.
     */
    public static UserInfo signIn(AppHost host, BackendState.User user, String password) throws Exception {
        host.app().bindService(new Intent("com.ixlavio.android.service.OncamService.BIND")
                .setPackage(host.app().getPackageName()), host.app().getServiceConnection(), Context.BIND_NOT_FOREGROUND);
        host.run(200);
        Answer login = new Answer();
        host.app().getService().login(user.email, password, login);
        UserInfo info = (UserInfo) login.await().obj;
        OncamApplication.getInstance().getSession().setUserInfo(info);
        final boolean[] connected = new boolean[1];
        host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected[0] = true;
            }
        }, new IntentFilter("xmppConnectedSuccess"));
        host.app().startService(new Intent(host.app(), XmppConService.class));
        for (int i = 0; i < 150 && !connected[0]; i++)
            host.run(200);
        assertTrue("not connected", connected[0]);
        return info;
    }

    /** Another person: a plain XMPP client that records each packet reaching it as XML. */
    public static XMPPConnection peer(BackendState.User user, final List<String> got) throws Exception {
        XMPPConnection other = new XMPPConnection(new ConnectionConfiguration(
                OncamXmppConnection.HOST, OncamXmppConnection.PORT, OncamXmppConnection.DOMAIN));
        other.connect();
        other.login(String.valueOf(user.id), user.jabberPassword, "test");
        other.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                synchronized (got) {
                    got.add(packet.toXML());
                }
            }
        }, null);
        return other;
    }

    /** Runs the app until a packet holding the text reached the peer; returns that packet. */
    public static String await(AppHost host, List<String> got, String text) {
        for (int i = 0; i < 100; i++) {
            synchronized (got) {
                for (String p : got)
                    if (p.contains(text))
                        return p;
            }
            host.run(100);
        }
        throw new AssertionError("no " + text + " in " + got);
    }

    /** The answer of one web-service call through the bound service. */
    public static class Answer extends IOncamHTTPResponse.Stub {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile boolean success;
        public volatile HTTPObject obj;
        public volatile HTTPObject[] objects;
        public volatile Bundle extra;
        public volatile Exception error;

        @Override
        public void onResult(boolean success, HTTPObject obj, Bundle extra) {
            this.success = success;
            this.obj = obj;
            this.extra = extra;
            done.countDown();
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extra) {
            this.success = success;
            this.objects = objects;
            this.extra = extra;
            done.countDown();
        }

        @Override
        public void onError(ParcelableException e) {
            error = e.getException();
            done.countDown();
        }

        /** Waits for the answer (the service works on its own threads). */
        public Answer await() throws InterruptedException {
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }
}

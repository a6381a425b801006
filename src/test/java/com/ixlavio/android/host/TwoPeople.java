package com.ixlavio.android.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.ui.v4.fragments.chat.AudioChatFragment;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.xmpp.XmppConService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;
import backend.XmppServer;

/**
 * The messaging tests' fixture: the backend stand-in in-process (web on a free port, XMPP on the
 * app's 5222), Ann Lee signed in in the app with its XMPP connection up, and Bob Stone (they
 * follow each other) as a plain XMPP client that records each packet reaching him as XML.
 * The static helpers (signIn, peer, await) serve any test.
 */
public abstract class TwoPeople {

    protected BackendServer server;
    protected AppHost host;
    protected BackendState.User me, pal;
    protected XMPPConnection other;
    protected final List<String> got = new ArrayList<String>();

    /** What a test class needs on the server before Ann signs in (a group, say). */
    protected void before(BackendState state) {
    }

    @Before
    public void startTwoPeople() throws Exception {
        server = startBackend();
        BackendState state = server.getState();
        me = state.createUser("ann", "ann@mail.test", "pw");
        pal = state.createUser("bob", "bob@mail.test", "pw");
        me.firstName = "Ann";
        me.lastName = "Lee";
        pal.firstName = "Bob";
        pal.lastName = "Stone";
        state.setFollow(me.id, pal.id, true);
        state.setFollow(pal.id, me.id, true);
        before(state);
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        host = signIn(me);
        other = peer(pal, got);
    }

    @After
    public void stopTwoPeople() {
        if (other != null)
            other.disconnect();
        // (the app's connection, a singleton, is closed before the next test: FreshApp)
        stopBackend(server);
    }

    /** The backend stand-in: web on a free port (the app pointed at it), XMPP on the app's 5222. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
        // the server of the test before may still be letting the port go
        for (int tries = 0; ; tries++) {
            try {
                server.startXmpp(5222);
                return server;
            } catch (java.net.BindException e) {
                if (tries == 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** The XMPP stand-in alone on the app's 5222, once the port is free. */
    public static XmppServer startXmpp(BackendServer server) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return XmppServer.start(5222, server.getState());
            } catch (java.net.BindException e) {
                if (tries == 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    public static void stopBackend(BackendServer server) {
        System.clearProperty("oncam.api.url");
        System.clearProperty("oncam.download.url");
        server.stop();
    }

    /** A private group of the owner with the members, on the server. */
    protected static BackendState.Group group(BackendState state, String name, BackendState.User owner,
            BackendState.User... members) {
        BackendState.Group group = new BackendState.Group();
        group.id = "g" + System.nanoTime();
        group.name = name;
        group.ownerId = owner.id;
        for (BackendState.User m : members)
            group.members.add(m.id);
        synchronized (state) {
            state.groups.put(group.id, group);
        }
        return group;
    }

    /** A service call's answer: done counts down on any outcome, obj holds a result. */
    public static class Answer extends IOncamHTTPResponse.Stub {
        public final CountDownLatch done = new CountDownLatch(1);
        public HTTPObject obj;

        public void onResult(boolean success, HTTPObject obj, Bundle extra) {
            this.obj = obj;
            done.countDown();
        }

        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extra) {
            done.countDown();
        }

        public void onError(ParcelableException e) {
            done.countDown();
        }

        public HTTPObject await() throws InterruptedException {
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return obj;
        }
    }

    /**
     * Signs the user in through the bound service and (re)connects the app's XMPP connection, a
     * process-wide singleton, for that user as XmppConService does.
     */
    public static AppHost signIn(BackendState.User user) throws Exception {
        HTTPServiceAPI.URL = System.getProperty("oncam.api.url", HTTPServiceAPI.URL);
        HTTPServiceAPI.DOWNLOAD_URL = System.getProperty("oncam.download.url", HTTPServiceAPI.DOWNLOAD_URL);
        AppHost host = new AppHost();
        host.app().bindService(new Intent("com.ixlavio.android.service.OncamService.BIND")
                .setPackage(host.app().getPackageName()), host.app().getServiceConnection(), Context.BIND_NOT_FOREGROUND);
        host.run(200);
        return connect(host, user);
    }

    /** Signs the user in through the app's bound service and connects XMPP for them. */
    public static AppHost connect(AppHost host, BackendState.User user) throws Exception {
        Answer login = new Answer();
        host.app().getService().login(user.email, user.password, login);
        assertTrue(login.done.await(20, TimeUnit.SECONDS));
        OncamApplication.getInstance().getSession().setUserInfo((UserInfo) login.obj);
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
        return host;
    }

    /** The other person: a plain XMPP client that records what reaches it. */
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

    /** Runs the app until a packet holding text reached the peer; returns it. */
    public static String await(AppHost host, List<String> got, String text) {
        for (int i = 0; i < 100; i++) {
            if (seen(got, text) != null)
                return seen(got, text);
            host.run(100);
        }
        throw new AssertionError("no " + text + " in " + got);
    }

    /**
     * Holds the chat's microphone button for three seconds and lets go. The device's recorder
     * writes what it heard to the file the app gave it.
     */
    public static void holdToRecord(AppHost host, FragmentActivity chat) throws Exception {
        View mic = chat.findViewById(R.id.v4_oncam_conversation_input_recording);
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Field recorder = AudioChatFragment.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        for (Fragment f : chat.getSupportFragmentManager().getFragments())
            if (f instanceof AudioChatFragment)
                Files.write(Paths.get(shadowOf((MediaRecorder) recorder.get(f)).getOutputPath()), new byte[4096]);
        host.run(3000);
        mic.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Runs the app until the list shows a row whose play button is there; taps it. */
    public static ImageView tapPlay(AppHost host, ListView list, int row) {
        for (int i = 0; i < 50; i++) {
            host.run(100);
            if (list.getAdapter().getCount() > row) {
                ImageView play = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.button_play);
                if (play.getVisibility() == View.VISIBLE) {
                    play.performClick();
                    return play;
                }
            }
        }
        throw new AssertionError("no audio to play in row " + row);
    }

    /** The first packet so far holding text, or null. */
    public static String seen(List<String> got, String text) {
        synchronized (got) {
            for (String p : got)
                if (p.contains(text))
                    return p;
        }
        return null;
    }
}

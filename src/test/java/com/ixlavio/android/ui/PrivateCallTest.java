package com.ixlavio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.IOncamService;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.ui.controls.IncomingCallPanel;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.xmpp.XmppConService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

/**
 * Jobs 15 and 21: a private 1:1 video call between the signed-in user (the app) and another user
 * (a plain XMPP client here). The call signalling (checkdropincall: call, acceptcall, rejectcall,
 * endcall) goes through the XMPP stand-in, the media through ClientConnection to the native
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateCallTest {

    static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
        for (int tries = 0; ; tries++) {
            try {
                server.startXmpp(5222);
                return;
            } catch (java.net.BindException e) {
                if (tries == 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("oncam.api.url");
        System.clearProperty("oncam.download.url");
        server.stop();
    }

    private static class Answer extends IOncamHTTPResponse.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        HTTPObject obj;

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
    }

    /**
     * Signs the user in through the bound service and (re)connects the app's XMPP connection, a
     * process-wide singleton, for that user as XmppConService does.
     */
    static AppHost signIn(BackendState.User user) throws Exception {
        HTTPServiceAPI.URL = server.getServiceUrl();
        HTTPServiceAPI.DOWNLOAD_URL = server.getDownloadUrl();
        AppHost host = new AppHost();
        // the app binds its service as it does when a call comes in (AppStateFlow.bindServiceOnlyState)
        host.app().bindService(new Intent("com.ixlavio.android.service.OncamService.BIND")
                .setPackage(host.app().getPackageName()), host.app().getServiceConnection(), Context.BIND_NOT_FOREGROUND);
        host.run(200);
        IOncamService service = host.app().getService();
        Answer login = new Answer();
        service.login(user.email, "pw", login);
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
    static XMPPConnection peer(BackendState.User user, final List<String> got) throws Exception {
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
    static String await(AppHost host, List<String> got, String text) {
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

    static String attr(String xml, String name) {
        int i = xml.indexOf(name + "=\"");
        return xml.substring(i + name.length() + 2, xml.indexOf('"', i + name.length() + 2));
    }

    /** The peer's call signal (type, call id, JSON value) to the app's user, as the app's controllers send it. */
    static void signal(XMPPConnection from, int to, final String type, final String callId, final String attrs,
            final String json) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
                        + "<x xmlns='jabber:x:data' type='submit'><field var='content' type='" + type + "' callid='"
                        + callId + "'" + attrs + "><value>" + json + "</value></field></x></command>";
            }
        };
        iq.setTo(to + "@forward.chatweb.example");
        iq.setType(IQ.Type.SET);
        from.sendPacket(iq);
    }

    private static boolean shows(View root, int id) {
        View v = root.findViewById(id);
        return v != null && v.isShown();
    }

    @Test
    public void job15_privateCallRingsThePeerConnectsOnAcceptAndEndsForBoth() throws Exception {
        BackendState state = server.getState();
        BackendState.User ann = state.createUser("ann", "ann@mail.test", "pw");
        BackendState.User bob = state.createUser("bob", "bob@mail.test", "pw");
        AppHost host = signIn(ann);
        List<String> got = new ArrayList<String>();
        XMPPConnection other = peer(bob, got);

        OncamLiveChat.startOneToOneCall(host.app(), 1, bob.id + "@" + OncamXmppConnection.DOMAIN, "bob",
                "Bob", "Brown", null, null, null, null);
        host.run(1000);
        OncamLiveChat call = (OncamLiveChat) host.top();
        View root = call.getWindow().getDecorView();
        assertTrue(host.describe(), shows(root, R.id.outgoing_call_layout));
        assertTrue(OncamApplication.getInstance().isInOncamLiveCall());
        assertEquals(bob.id, OncamApplication.getInstance().getPeerUserId());

        // the peer is rung once the media connection is up, and answers
        String ring = await(host, got, "type=\"call\"");
        String callId = attr(ring, "callid");
        assertEquals(call.callId, callId);
        other.sendPacket(IncomingCallPanel.buildAcceptIq(callId, ann.id + "@" + OncamXmppConnection.DOMAIN));
        for (int i = 0; i < 50 && !call.firstGuestEntered; i++)
            host.run(100);
        assertTrue(call.connected);
        assertTrue(call.firstGuestEntered);
        assertFalse(shows(root, R.id.outgoing_call_layout));

        // ending the call tells the peer and closes the screen
        assertTrue(host.describe(), host.tap("End"));
        await(host, got, "type=\"endcall\"");
        host.run(300);
        assertTrue(call.isFinishing());
        assertFalse(OncamApplication.getInstance().isInOncamLiveCall());
        other.disconnect();
    }

    private static final String CALLER_JSON = "{\"token\":\"onCalltoken\",\"callType\":\"private\",\"username\":\"cal\",\"firstname\":\"Cal\",\"lastname\":\"Cook\"}";

    /** The other user calls the app's user; the app opens its incoming call screen. */
    private OncamLiveChat ringFrom(AppHost host, XMPPConnection caller, int to, String callId) {
        signal(caller, to, "call", callId, " media='video'", CALLER_JSON);
        for (int i = 0; i < 50 && !(host.top() instanceof OncamLiveChat); i++)
            host.run(100);
        assertTrue(host.describe(), host.top() instanceof OncamLiveChat);
        return (OncamLiveChat) host.top();
    }

    @Test
    public void job21_incomingCallIsAnsweredAndTheCallerToldSo() throws Exception {
        BackendState state = server.getState();
        BackendState.User cal = state.createUser("cal", "cal@mail.test", "pw");
        BackendState.User dee = state.createUser("dee", "dee@mail.test", "pw");
        AppHost host = signIn(dee);
        List<String> got = new ArrayList<String>();
        XMPPConnection other = peer(cal, got);

        OncamLiveChat call = ringFrom(host, other, dee.id, cal.id + "1234567");
        View root = call.getWindow().getDecorView();
        String screen = host.describe();
        assertTrue(screen, screen.contains("Cal Cook"));
        assertTrue(screen, screen.contains("is calling you"));
        assertTrue(call.inIncomingCallScreen);

        assertTrue(host.tap("Answer"));
        String accept = await(host, got, "type=\"acceptcall\"");
        assertEquals(cal.id + "1234567", attr(accept, "callid"));
        for (int i = 0; i < 50 && !call.connected; i++)
            host.run(100);
        assertTrue(call.connected);
        assertFalse(shows(root, R.id.incoming_call_layout));
        assertEquals(cal.id, OncamApplication.getInstance().getPeerUserId());

        // the caller hangs up: the screen closes
        signal(other, dee.id, "endcall", cal.id + "1234567", " endaction='hostend'", "{}");
        for (int i = 0; i < 50 && !call.isFinishing(); i++)
            host.run(100);
        assertTrue(call.isFinishing());
        other.disconnect();
    }

    @Test
    public void job21_declinedCallTellsTheCallerAndCloses() throws Exception {
        BackendState state = server.getState();
        BackendState.User eli = state.createUser("eli", "eli@mail.test", "pw");
        BackendState.User fay = state.createUser("fay", "fay@mail.test", "pw");
        AppHost host = signIn(fay);
        List<String> got = new ArrayList<String>();
        XMPPConnection other = peer(eli, got);

        OncamLiveChat call = ringFrom(host, other, fay.id, eli.id + "7654321");
        assertTrue(host.tap("Decline"));
        String reject = await(host, got, "type=\"rejectcall\"");
        assertTrue(reject, reject.contains("endcall_decline"));
        host.run(300);
        assertTrue(call.isFinishing());
        assertFalse(call.connected);
        other.disconnect();
    }
}

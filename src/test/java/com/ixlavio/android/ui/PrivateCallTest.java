package com.ixlavio.android.ui;

import static com.ixlavio.android.host.TwoPeople.await;
import static com.ixlavio.android.host.TwoPeople.peer;
import static com.ixlavio.android.host.TwoPeople.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.ui.controls.IncomingCallPanel;
import com.ixlavio.android.util.OncamXmppConnection;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.BackendState;

/**
 * A private 1:1 video call between the signed-in user (the app) and another user
 * (a plain XMPP client here). The call signalling (checkdropincall: call, acceptcall, rejectcall,
 * endcall) goes through the XMPP stand-in, the media through ClientConnection to the native
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateCallTest {

    static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TwoPeople.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        TwoPeople.stopBackend(server);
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
    public void privateCallRingsThePeerConnectsOnAcceptAndEndsForBoth() throws Exception {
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

        // the answer ends the ringing: past its 60 s no-answer time the call is still up
        for (int i = 0; i < 13; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            host.run(100);
        }
        assertFalse(host.describe(), call.isFinishing());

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
    public void incomingCallIsAnsweredAndTheCallerToldSo() throws Exception {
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
    public void declinedCallTellsTheCallerAndCloses() throws Exception {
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

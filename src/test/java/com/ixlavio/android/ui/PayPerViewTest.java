package com.ixlavio.android.ui;

import static com.ixlavio.android.ui.PrivateCallTest.attr;
import static com.ixlavio.android.host.TwoPeople.await;
import static com.ixlavio.android.host.TwoPeople.peer;
import static com.ixlavio.android.host.TwoPeople.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.android.R;

import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.util.AppPreferences;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendState;

/**
 * A pay-per-view call, host and viewer. The billing stand-in answers unpaid, so a viewer
 * who has not paid gets the purchase panel, cannot buy, and is refused at the join.
 */
@RunWith(RobolectricTestRunner.class)
public class PayPerViewTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateCallTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PrivateCallTest.stopServer();
    }

    /** The host's start packet of a pay-per-view call, as OncamLiveChat sends it. */
    private static void startPpv(XMPPConnection host, int hostId, final String callId, final String topic, final int minutes) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
                        + "<x xmlns='jabber:x:data' type='submit'><field var='content' type='ppvpubliccall' callid='"
                        + callId + "' calltype='init' media='video'><value>{\"username\":\"mo\",\"callType\":\"ppvpubliccall\"}</value></field>"
                        + "<field var='description'><value>" + topic + "</value></field><field var='duration'><value>"
                        + minutes + "</value></field></x></command>";
            }
        };
        iq.setTo(hostId + "@forward.chatweb.example");
        iq.setType(IQ.Type.SET);
        host.sendPacket(iq);
    }

    private static EditText shownField(View v) {
        if (v instanceof EditText && v.isShown())
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shownField(((ViewGroup) v).getChildAt(i)) != null)
                return shownField(((ViewGroup) v).getChildAt(i));
        return null;
    }

    @Test
    public void payPerViewHostRingsFollowersWhoHaveNotPaid() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User ned = state.createUser("ned", "ned@mail.test", "pw");
        BackendState.User ola = state.createUser("ola", "ola@mail.test", "pw");
        state.setFollow(ola.id, ned.id, true);
        ned.verified = true; // the service's staff verified ned: he may host pay-per-view
        AppHost host = signIn(ned);
        List<String> got = new ArrayList<String>();
        XMPPConnection follower = peer(ola, got);

        // the main screen's call chooser: pay per call, a description, a duration
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(2000);
        assertTrue(host.tap("Call now"));
        host.run(500);
        assertTrue(host.tap("Search"));
        host.run(500);
        shownField(host.top().getWindow().getDecorView()).setText("pay"); // the chooser's search
        host.run(500);
        assertTrue(host.describe(), host.tap("pay per call"));
        host.run(500);
        ((EditText) host.dialog().findViewById(R.id.ppv_desc_txt)).setText("Cooking night");
        assertTrue(host.tap("Next"));
        host.run(500);
        assertTrue(host.describe(), host.tap("30 minutes"));
        for (int i = 0; i < 50 && !(host.top() instanceof OncamLiveChat); i++)
            host.run(100);
        OncamLiveChat call = (OncamLiveChat) host.top();
        String start = await(host, got, "\"content\" type=\"ppvpubliccall\"");
        assertEquals(call.callId, attr(start, "callid"));
        assertTrue(start, start.contains("Cooking night"));
        assertTrue(start, start.contains("<field var=\"duration\"><value>30</value>"));
        assertTrue(start, start.contains("<field var=\"grant_permission\"><value>inactive</value>"));
        follower.disconnect();
    }

    @Test
    public void unpaidViewerCannotBuyAndIsRefusedAtTheJoin() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User mo = state.createUser("mo", "mo@mail.test", "pw");
        BackendState.User pat = state.createUser("pat", "pat@mail.test", "pw");
        state.setFollow(pat.id, mo.id, true);
        AppHost host = signIn(pat);
        // the viewer is on the main screen when the call comes
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(2000);
        List<String> got = new ArrayList<String>();
        XMPPConnection ppvHost = peer(mo, got);
        String callId = mo.id + "4440001";

        startPpv(ppvHost, mo.id, callId, "Cooking night", 5);
        for (int i = 0; i < 50 && !(host.top() instanceof OncamLiveChat); i++)
            host.run(100);
        OncamLiveChat call = (OncamLiveChat) host.top();
        assertTrue(call.isPpvCall);
        String screen = host.describe();
        assertTrue(screen, screen.contains("Cooking night"));
        assertTrue(screen, screen.contains("Buy this call"));

        // the store answers unpaid: nothing is paid and the call is not joined
        assertTrue(host.tap("Buy this call"));
        host.run(1000);
        assertTrue(host.describe(), host.describe().contains("The purchase was not successful."));
        assertFalse(call.connected);
        synchronized (got) {
            for (String p : got)
                assertFalse(p, p.contains("callpayment"));
        }

        // joining the same call from the live list: the server asks for payment
        final List<Intent> answers = new ArrayList<Intent>();
        host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("joinPpvPaid"));
        OncamLiveChat.startLiveCall(host.app(), mo.id, "mo", "Mo", "key", callId, "ppvpubliccall");
        for (int i = 0; i < 50 && answers.isEmpty(); i++)
            host.run(100);
        assertEquals(1, answers.size());
        assertEquals(callId, answers.get(0).getStringExtra("call_id"));
        assertEquals("Cooking night", answers.get(0).getStringExtra("ppvDescription"));
        assertEquals(5, answers.get(0).getIntExtra("ppvDuration", 0));
        ppvHost.disconnect();
    }
}

package com.ixlavio.android.ui;

import static com.ixlavio.android.ui.PrivateCallTest.attr;
import static com.ixlavio.android.ui.PrivateCallTest.await;
import static com.ixlavio.android.ui.PrivateCallTest.peer;
import static com.ixlavio.android.ui.PrivateCallTest.signIn;
import static com.ixlavio.android.ui.PrivateCallTest.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendState;
import github.ankushsachdeva.emojicon.EmojiconEditText;

/**
 * Jobs 16, 14 and 24: going live to one's followers, a follower joining a call that is live, and
 * the call's chat and hearts.
 * The other person is a plain XMPP client; signalling goes through the XMPP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveCallTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateCallTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PrivateCallTest.stopServer();
    }

    @Test
    public void job16_goingLiveRingsTheFollowersAndEndsForThem() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User gus = state.createUser("gus", "gus@mail.test", "pw");
        BackendState.User hal = state.createUser("hal", "hal@mail.test", "pw");
        state.setFollow(hal.id, gus.id, true);
        AppHost host = signIn(gus);
        List<String> got = new ArrayList<String>();
        XMPPConnection follower = peer(hal, got);

        OncamLiveChat.startFollowersCall(host.app(), null, null);
        host.run(500);
        OncamLiveChat call = (OncamLiveChat) host.top();
        String start = await(host, got, "\"content\" type=\"publiccall\"");
        assertTrue(start, start.contains("calltype=\"init\""));
        assertEquals(call.callId, attr(start, "callid"));
        assertTrue(call.connected);
        assertTrue(call.isHostMode());
        assertEquals(2003, OncamApplication.getInstance().getLiveCallType());

        assertTrue(host.tap("End"));
        String end = await(host, got, "\"content\" type=\"publiccall\" callid=\"" + call.callId + "\" calltype=\"end\"");
        assertTrue(end, end.contains("endaction=\"hostend\""));
        host.run(300);
        assertTrue(call.isFinishing());
        follower.disconnect();
    }

    @Test
    public void job14_joiningALiveCallTellsTheHostAndConnectsAsGuest() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User ida = state.createUser("ida", "ida@mail.test", "pw");
        BackendState.User jon = state.createUser("jon", "jon@mail.test", "pw");
        state.setFollow(jon.id, ida.id, true);
        AppHost host = signIn(jon);
        List<String> got = new ArrayList<String>();
        XMPPConnection liveHost = peer(ida, got);
        String callId = ida.id + "5550001";

        // the calls list's live row: join now
        OncamLiveChat.joinLiveCall(host.app(), ida.id, "ida", null, callId, "publiccall", null);
        host.run(500);
        OncamLiveChat call = (OncamLiveChat) host.top();
        String join = await(host, got, "type=\"joincall\"");
        assertEquals(callId, attr(join, "callid"));
        for (int i = 0; i < 50 && !call.connected; i++)
            host.run(100);
        assertTrue(call.connected);
        assertFalse(call.isHostMode());
        assertFalse(call.inIncomingCallScreen);

        // the host ends the call: the guest's screen closes
        signal(liveHost, jon.id, "publiccall", callId, " calltype='end' endaction='hostend'", "");
        for (int i = 0; i < 50 && !call.isFinishing(); i++)
            host.run(100);
        assertTrue(call.isFinishing());
        liveHost.disconnect();
    }

    @Test
    public void job24_chatAndHeartsGoToTheCallsRoom() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User kim = state.createUser("kim", "kim@mail.test", "pw");
        BackendState.User lou = state.createUser("lou", "lou@mail.test", "pw");
        state.setFollow(lou.id, kim.id, true);
        AppHost host = signIn(kim);
        List<String> got = new ArrayList<String>();
        XMPPConnection viewer = peer(lou, got);
        OncamLiveChat.startFollowersCall(host.app(), null, null);
        host.run(500);
        OncamLiveChat call = (OncamLiveChat) host.top();
        await(host, got, "\"content\" type=\"publiccall\"");
        String room = call.getChatFragment().getRoomName() + "@conference.chatweb.example";
        MultiUserChat muc = new MultiUserChat(viewer, room);
        muc.join(String.valueOf(lou.id));

        // the host writes in the chat overlay
        assertTrue(host.tap("Chat"));
        host.run(300);
        EmojiconEditText input = (EmojiconEditText) call.findViewById(R.id.editTextOverlay);
        assertTrue(input.isShown());
        input.setText("hello viewers");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        String sent = await(host, got, "hello viewers");
        assertTrue(sent, sent.contains("groupchat"));

        // a heart goes to the room as a like
        assertTrue(host.tap("Heart"));
        String heart = await(host, got, "subtype=\"like\"");
        assertTrue(heart, heart.contains(room.split("@")[0]));
        viewer.disconnect();
    }
}

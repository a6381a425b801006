package com.ixlavio.android.ui;

import static com.ixlavio.android.ui.PrivateCallTest.attr;
import static com.ixlavio.android.host.TwoPeople.await;
import static com.ixlavio.android.host.TwoPeople.peer;
import static com.ixlavio.android.host.TwoPeople.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlavio.android.host.AppHost;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendState;

/**
 * Calling all favourites, the selected people, and a private group. The host
 * is the app; each called person is a plain XMPP client that gets the call's start.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateCallTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PrivateCallTest.stopServer();
    }

    /** The host starts the group call; returns the start packet that reached the called person. */
    private String callAndAwaitStart(BackendState.User host, BackendState.User called, String groupId, int[] ids,
            int callType, String startType) throws Exception {
        AppHost app = signIn(host);
        List<String> got = new ArrayList<String>();
        XMPPConnection other = peer(called, got);
        OncamLiveChat.startGroupCall(app.app(), groupId, ids, callType, null, null);
        app.run(500);
        OncamLiveChat call = (OncamLiveChat) app.top();
        String start = await(app, got, "\"content\" type=\"" + startType + "\"");
        assertEquals(call.callId, attr(start, "callid"));
        assertTrue(start, start.contains("calltype=\"init\""));
        assertTrue(call.connected);
        other.disconnect();
        return start;
    }

    @Test
    public void callingAllFavouritesRingsThem() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User quin = state.createUser("quin", "quin@mail.test", "pw");
        BackendState.User rae = state.createUser("rae", "rae@mail.test", "pw");
        String start = callAndAwaitStart(quin, rae, null, new int[] { rae.id }, 2004, "privategroupcallfav");
        assertTrue(start, start.contains("<members>" + rae.id + "</members>"));
        // the called app takes the content field's last text as the call's details
        assertTrue(start, start.indexOf("</members>") < start.indexOf("<value>"));
    }

    @Test
    public void aFavouritesCallRingsAsOne() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User kai = state.createUser("kai", "kai@mail.test", "pw");
        BackendState.User lea = state.createUser("lea", "lea@mail.test", "pw");
        AppHost app = signIn(lea);
        XMPPConnection caller = peer(kai, new ArrayList<String>());
        PrivateCallTest.signal(caller, lea.id, "privategroupcallfav", kai.id + "2220004", " calltype='init'",
                "{\"username\":\"kai\"}");
        for (int i = 0; i < 50 && !(app.top() instanceof OncamLiveChat); i++)
            app.run(100);
        String shown = app.describe();
        assertTrue(shown, shown.contains("is calling favorites"));
        caller.disconnect();
    }

    @Test
    public void callingSelectedPeopleRingsThem() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User sam = state.createUser("sam", "sam@mail.test", "pw");
        BackendState.User tia = state.createUser("tia", "tia@mail.test", "pw");
        BackendState.User uma = state.createUser("uma", "uma@mail.test", "pw");
        String start = callAndAwaitStart(sam, tia, null, new int[] { tia.id, uma.id }, 2005, "privategroupcall");
        assertTrue(start, start.contains("<members>" + tia.id + ", " + uma.id + "</members>"));
    }

    @Test
    public void callingAPrivateGroupRingsItsMembers() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User vic = state.createUser("vic", "vic@mail.test", "pw");
        BackendState.User wes = state.createUser("wes", "wes@mail.test", "pw");
        BackendState.Group group = new BackendState.Group();
        group.id = "g" + vic.id;
        group.name = "Band";
        group.ownerId = vic.id;
        group.members.add(wes.id);
        synchronized (state) {
            state.groups.put(group.id, group);
        }
        String start = callAndAwaitStart(vic, wes, group.id, null, 2002, "groupcall");
        assertTrue(start, start.contains(group.id));
    }
}

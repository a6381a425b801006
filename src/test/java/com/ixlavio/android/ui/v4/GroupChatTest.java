package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.xmpp.CommandQueueManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 36: a private group's chat room. Two signed-up members of one group; the first uses the
 * app's chat room screen, the second a plain XMPP client in the room.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private BackendServer server;
    private AppHost host;
    private BackendState.User me, pal;
    private BackendState.Group group;
    private XMPPConnection other;
    private MultiUserChat palRoom;
    private final List<Message> palGot = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
        for (int tries = 0; ; tries++) {
            try {
                server.startXmpp(5222);
                break;
            } catch (java.net.BindException e) {
                if (tries == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
        BackendState state = server.getState();
        me = state.createUser("ann", "ann@mail.test", "pw");
        pal = state.createUser("bob", "bob@mail.test", "pw");
        me.firstName = "Ann";
        me.lastName = "Lee";
        pal.firstName = "Bob";
        pal.lastName = "Stone";
        state.setFollow(me.id, pal.id, true);
        state.setFollow(pal.id, me.id, true);
        group = new BackendState.Group();
        group.id = "g" + System.nanoTime();
        group.name = "hikers";
        group.ownerId = me.id;
        group.members.add(me.id);
        group.members.add(pal.id);
        synchronized (state) {
            state.groups.put(group.id, group);
        }

        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        host = new AppHost();
        host.launch(2000);
        final CountDownLatch done = new CountDownLatch(1);
        final UserInfo[] user = new UserInfo[1];
        host.app().getService().login("ann@mail.test", "pw", new IOncamHTTPResponse.Stub() {
            public void onResult(boolean success, HTTPObject obj, Bundle extra) {
                user[0] = (UserInfo) obj;
                done.countDown();
            }
            public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extra) {
                done.countDown();
            }
            public void onError(ParcelableException e) {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        host.app().getSession().setUserInfo(user[0]);
        CommandQueueManager.getInstance2(host.app()).enqueueCommand(CommandQueueManager.MAIN_ACTIVITY);
        for (int i = 0; i < 150 && !OncamXmppConnection.getInstance().isConnectedAndAuthenticated(); i++)
            host.run(200);
        assertTrue("not connected", OncamXmppConnection.getInstance().isConnectedAndAuthenticated());

        other = new XMPPConnection(new ConnectionConfiguration(
                OncamXmppConnection.HOST, OncamXmppConnection.PORT, OncamXmppConnection.DOMAIN));
        other.connect();
        other.login(String.valueOf(pal.id), pal.jabberPassword, "test");
        other.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                synchronized (palGot) {
                    palGot.add((Message) packet);
                }
            }
        }, new MessageTypeFilter(Message.Type.groupchat));
        palRoom = new MultiUserChat(other, group.id + "@conference.messaging.example");
        palRoom.join(String.valueOf(pal.id));
    }

    @After
    public void tearDown() {
        if (other != null)
            other.disconnect();
        // the app's connection outlives the test (a singleton): it is closed and its last
        // callbacks run before the next test starts
        if (OncamXmppConnection.getInstance().getConnection() != null)
            OncamXmppConnection.getInstance().getConnection().disconnect();
        host.run(500);
        System.clearProperty("oncam.api.url");
        System.clearProperty("oncam.download.url");
        server.stop();
    }

    private Intent room() {
        return new Intent(host.app(), OncamChatRoomActivity.class)
                .putExtra("userid", group.id)
                .putExtra("username", group.name)
                .putExtra("roomavatar", "")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private Message palWaitsFor(String body) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (palGot) {
                for (Message m : palGot)
                    if (body.equals(m.getBody()))
                        return m;
            }
            host.run(100);
        }
        return null;
    }

    private List<String> shown(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((ConversationMessage) list.getAdapter().getItem(i)).getMessage());
        return texts;
    }

    @Test
    public void job36_membersTalkInTheRoomAndItsHistoryComesBack() throws Exception {
        host.app().startActivity(room());
        host.run(1500);
        OncamChatRoomActivity chat = (OncamChatRoomActivity) host.top();
        EditText input = (EditText) chat.findViewById(R.id.v4_oncam_conversation_input_text);
        input.setText("hello hikers");
        chat.findViewById(R.id.v4_oncam_conversation_input_send).performClick();
        assertTrue("bob got nothing", palWaitsFor("hello hikers") != null);

        Message answer = palRoom.createMessage();
        answer.setBody("hi ann");
        palRoom.sendMessage(answer);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        for (int i = 0; i < 50 && list.getAdapter().getCount() < 2; i++)
            host.run(100);
        assertEquals(host.describe(), Arrays.asList("hello hikers", "hi ann"), shown(list));

        // leaving and coming back fetches the room's stored history through grpstorage
        chat.finish();
        host.run(500);
        host.app().startActivity(room());
        host.run(2500);
        chat = (OncamChatRoomActivity) host.top();
        list = (ListView) chat.findViewById(android.R.id.list);
        assertEquals(host.describe(), Arrays.asList("hello hikers", "hi ann"), shown(list));
    }

    @Test
    public void job36_aNonMemberGetsNoneOfAPrivateGroupsTalk() throws Exception {
        synchronized (server.getState()) {
            group.members.remove(me.id);
            group.ownerId = pal.id;
        }
        host.app().startActivity(room());
        host.run(1500);
        OncamChatRoomActivity chat = (OncamChatRoomActivity) host.top();
        Message secret = palRoom.createMessage();
        secret.setBody("members only");
        palRoom.sendMessage(secret);
        EditText input = (EditText) chat.findViewById(R.id.v4_oncam_conversation_input_text);
        input.setText("let me in");
        chat.findViewById(R.id.v4_oncam_conversation_input_send).performClick();

        assertTrue(palWaitsFor("members only") != null);
        assertEquals(null, palWaitsFor("let me in"));
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        assertFalse(shown(list).contains("members only"));
    }
}

package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.PeopleInfo;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 34: one-to-one chat. Two signed-up users; the first uses the app's conversation screen,
 * the second a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private BackendServer server;
    private AppHost host;
    private BackendState.User me, pal;
    private XMPPConnection other;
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
        }, new MessageTypeFilter(Message.Type.chat));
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

    private Intent chatWith(BackendState.User u) {
        return new Intent(host.app(), OncamConversationActivity.class)
                .putExtra("userid", u.id + "@" + OncamXmppConnection.DOMAIN)
                .putExtra("username", u.userName)
                .putExtra("firstname", u.firstName)
                .putExtra("lastname", u.lastName)
                .putExtra("userimage2", "")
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

    @Test
    public void job34_textGoesBothWaysAndComesBackAsHistory() throws Exception {
        host.app().startActivity(chatWith(pal));
        host.run(1500);
        OncamConversationActivity chat = (OncamConversationActivity) host.top();
        EditText input = (EditText) chat.findViewById(R.id.v4_oncam_conversation_input_text);
        input.setText("hello bob");
        chat.findViewById(R.id.v4_oncam_conversation_input_send).performClick();
        assertTrue("bob got nothing", palWaitsFor("hello bob") != null);

        Message answer = new Message(me.id + "@" + OncamXmppConnection.DOMAIN, Message.Type.chat);
        answer.setBody("hi ann");
        other.sendPacket(answer);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        for (int i = 0; i < 50 && list.getAdapter().getCount() < 2; i++)
            host.run(100);
        List<ConversationMessage> shown = OncamXmppConnection.getInstance().getConversationList();
        assertEquals(2, shown.size());
        assertEquals("hi ann", shown.get(1).getMessage());

        // leaving and coming back fetches the stored history through 11storage
        chat.finish();
        host.run(500);
        OncamXmppConnection.getInstance().getConversationList().clear();
        host.app().startActivity(chatWith(pal));
        host.run(2000);
        shown = OncamXmppConnection.getInstance().getConversationList();
        assertEquals(host.describe(), 2, shown.size());
        assertEquals("hello bob", shown.get(0).getMessage());
    }

    /** Taps the row of the list that shows the user (as a person taps a name in a list). */
    private void tapRowOf(BackendState.User u) {
        ListView list = (ListView) host.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String id = item instanceof PeopleInfo ? ((PeopleInfo) item).userid
                    : item instanceof FollowerInfo ? String.valueOf(((FollowerInfo) item).user_id) : null;
            if (id != null && id.startsWith(String.valueOf(u.id))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + u.userName + " in " + host.describe());
    }

    @Test
    public void job35_aContactPickedForANewChatOpensTheConversation() throws Exception {
        host.app().startActivity(new Intent(host.app(), OncamContactsChatActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        tapRowOf(pal);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamConversationActivity);
        assertTrue(((OncamConversationActivity) host.top()).userId.startsWith(pal.id + "@"));

        // the people picker in private-chat mode opens a conversation the same way
        host.top().finish();
        host.app().getSession().getContactStore().addNewRecentContact(
                new UserInfo(pal.id, pal.userName, pal.firstName + " " + pal.lastName, ""));
        host.app().startActivity(new Intent(host.app(), OncamGroupAddMembersActivity.class)
                .putExtra(OncamGroupAddMembersActivity.IS_PRIVATE_CHAT_EXTRA, true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        tapRowOf(pal);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamConversationActivity);
        assertTrue(((OncamConversationActivity) host.top()).userId.startsWith(pal.id + "@"));
    }
}

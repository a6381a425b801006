package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.FollowerInfo;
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
import org.jivesoftware.smack.filter.PacketFilter;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 37-39: create a private group, manage it, list my groups. Two signed-up users who follow
 * each other; the first uses the app, the second a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private BackendServer server;
    private AppHost host;
    private BackendState.User me, pal;
    private BackendState.Group group;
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
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message;
            }
        });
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

    @Test
    public void job37_aNewGroupOfPickedPeopleOpensItsRoom() throws Exception {
        host.app().getSession().getContactStore().addNewRecentContact(
                new UserInfo(pal.id, pal.userName, pal.firstName + " " + pal.lastName, ""));
        host.app().startActivity(new Intent(host.app(), OncamGroupAddMembersActivity.class)
                .putExtra("creatingnewgroup", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        Activity picker = host.top();
        assertTrue(host.describe(), picker instanceof OncamGroupAddMembersActivity);
        ListView people = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < people.getAdapter().getCount(); i++)
            if (((FollowerInfo) people.getAdapter().getItem(i)).user_id == pal.id)
                people.performItemClick(people.getAdapter().getView(i, null, people), i, i);
        picker.findViewById(R.id.createNewGroupTextView).performClick();
        for (int i = 0; i < 100 && !(host.top() instanceof OncamChatRoomActivity); i++)
            host.run(100);
        assertTrue(host.describe(), host.top() instanceof OncamChatRoomActivity);

        // the group stands on the server, private, with both of us, and bob was invited
        String groupId = ((OncamChatRoomActivity) host.top()).groupId;
        BackendState.Group group = server.getState().groups.get(groupId);
        assertEquals(me.id, group.ownerId);
        assertTrue(group.members.contains(pal.id));
        boolean invited = false;
        synchronized (palGot) {
            for (Message m : palGot)
                invited |= m.toXML().contains("invite");
        }
        assertTrue(invited);
    }

    @Test
    public void job39_myGroupsAreListedAndOneOpensItsRoom() throws Exception {
        host.app().startActivity(new Intent(host.app(), OncamGroupListActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        Activity list = host.top();
        assertTrue(host.describe(), list instanceof OncamGroupListActivity);
        assertTrue(host.describe(), host.describe().contains("hikers"));
        ListView rooms = (ListView) list.findViewById(R.id.list);
        rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamChatRoomActivity);
        assertEquals(group.id, ((OncamChatRoomActivity) host.top()).groupId);
    }

    @Test
    public void job38_theOwnerRenamesAndMutesTheGroup() throws Exception {
        host.app().startActivity(new Intent(host.app(), OncamGroupConfigActivity.class)
                .putExtra("userid", group.id).putExtra("username", group.name).putExtra("photourl", "")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(2000);
        OncamGroupConfigActivity config = (OncamGroupConfigActivity) host.top();
        assertEquals(host.describe(), "2", ((TextView) config.findViewById(R.id.groupmember_count_txt)).getText().toString());
        assertTrue(config.isModerator());

        // mute for eight hours
        config.findViewById(R.id.v4_mute_group).performClick();
        host.run(300);
        Dialog mute = host.dialog();
        mute.findViewById(R.id.view_eight_hours).performClick();
        mute.findViewById(R.id.txt_ok).performClick();
        host.run(1000);
        assertTrue(host.describe(), ((TextView) config.findViewById(R.id.txt_mute_amount)).getText().length() > 0);

        // rename
        ((EditText) config.findViewById(R.id.v4_oncam_pgrouptitle_editor)).setText("summit crew");
        shadowOf(config).clickMenuItem(R.id.send_event);
        for (int i = 0; i < 50 && !config.isFinishing(); i++)
            host.run(100);
        assertTrue(host.describe(), config.isFinishing());
        assertEquals("summit crew", server.getState().groups.get(group.id).name);
    }

    @Test
    public void job41_fourDigitsOfAPassCodeShowTheirGroup() throws Exception {
        host.app().startActivity(new Intent(host.app(), JoinGroupByPassCodeStepOne.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        EditText code = (EditText) host.top().findViewById(R.id.dummy);
        for (char digit : "2468".toCharArray())
            code.append(String.valueOf(digit));
        assertEquals("8", ((EditText) host.top().findViewById(R.id.pass_code_textfield_digit4)).getText().toString());
        host.run(4000);
        assertTrue(host.describe(), host.top() instanceof JoinGroupByPassCodeStepTwo);
        assertEquals("2468", ((TextView) host.top().findViewById(R.id.pass_code)).getText().toString());
        assertTrue(host.describe(), host.describe().contains("Test Group"));
    }
}

package com.ixlavio.android.util.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamService;
import com.ixlavio.android.service.OncamService;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.usercache.SessionCacheHelper;
import com.ixlavio.android.util.OncamXmppConnection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;
import backend.XmppServer;

/**
 * The XMPP path: after sign-in the queued connect command starts XmppConService, which connects
 * to the XMPP stand-in, logs in, pages the roster and broadcasts "xmppConnectedSuccess"; a dropped
 * connection comes back through CommandQueueManager; a chat message from another user arrives.
 * The app's connection is a process-wide singleton, so the tests run in order and each later one
 * reconnects it for its own signed-in user and application.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(application = OncamApplication.class)
public class XmppPathTest {

    private static BackendServer server;
    private static XmppServer xmpp;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        xmpp = TwoPeople.startXmpp(server);
    }

    @AfterClass
    public static void stopServer() {
        xmpp.stop();
        server.stop();
    }

    /** Signs in through the bound service as the sign-in screen does, keeping the user in the session. */
    private UserInfo signIn(String email, String password) throws Exception {
        HTTPServiceAPI.URL = server.getServiceUrl();
        HTTPServiceAPI.DOWNLOAD_URL = server.getDownloadUrl();
        OncamService bound = Robolectric.setupService(OncamService.class);
        IOncamService service = IOncamService.Stub.asInterface(bound.onBind(
                new Intent("com.ixlavio.android.service.OncamService.BIND")));
        TwoPeople.Answer login = new TwoPeople.Answer();
        service.login(email, password, login);
        assertTrue(login.done.await(20, TimeUnit.SECONDS));
        OncamApplication.getInstance().getSession().setUserInfo((UserInfo) login.obj);
        return (UserInfo) login.obj;
    }

    /** Runs the main thread until the action was broadcast, starting XmppConService when asked. */
    private boolean runUntil(List<String> seen, String action, int seconds) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (XmppConService.class.getName().equals(started.getComponent().getClassName()))
                    Robolectric.buildService(XmppConService.class, started).create().startCommand(0, 1);
            }
            synchronized (seen) {
                if (seen.contains(action))
                    return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private List<String> listen(String... actions) {
        final List<String> seen = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions)
            filter.addAction(a);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (seen) {
                    seen.add(intent.getAction());
                }
            }
        }, filter);
        return seen;
    }

    @Test
    public void a_signedInUserConnectsPagesRosterAndIsAnnounced() throws Exception {
        BackendState state = server.getState();
        BackendState.User eve = state.createUser("eve", "eve@mail.test", "pw");
        for (int i = 0; i < 60; i++) {
            BackendState.User friend = state.createUser("pal" + i, "pal" + i + "@mail.test", "pw");
            state.setFollow(eve.id, friend.id, true);
        }
        signIn("eve@mail.test", "pw");
        List<String> seen = listen("xmppConnectedSuccess");

        CommandQueueManager.getInstance(RuntimeEnvironment.getApplication())
                .enqueueCommand(CommandQueueManager.MAIN_ACTIVITY);

        assertTrue("not announced", runUntil(seen, "xmppConnectedSuccess", 30));
        OncamXmppConnection xmpp = OncamXmppConnection.getInstance();
        assertTrue(xmpp.isConnectedAndAuthenticated());
        assertTrue(RosterPaginator.getInstance().isReady());
        assertEquals(60, xmpp.getConnection().getRoster().getEntries().size());

        // The queue's waiting timer ends the dispatch on the main thread a tick after the login
        // (the connect command leaves the queue); Robolectric drops what is still posted when the
        // test ends, which would leave the command active and hold up the next test's reconnect.
        CommandQueueManager queue = CommandQueueManager.getInstance(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 10000;
        while (queue.hasActiveCommand() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue("connect command still active", !queue.hasActiveCommand());
    }

    /** Signs in and (re)connects the app's connection for this test's user, as XmppConService does. */
    private List<String> connectAs(BackendState.User user) throws Exception {
        signIn(user.email, "pw");
        List<String> seen = listen("xmppConnectedSuccess");
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, XmppConService.class));
        assertTrue("not connected", runUntil(seen, "xmppConnectedSuccess", 30));
        synchronized (seen) {
            seen.clear();
        }
        return seen;
    }

    @Test
    public void b_droppedConnectionIsBroughtBackThroughTheQueue() throws Exception {
        BackendState.User fay = server.getState().createUser("fay", "fay@mail.test", "pw");
        List<String> seen = connectAs(fay);
        Object before = OncamXmppConnection.getInstance().getConnection();

        // The server goes away and comes back on the same port.
        xmpp.stop();
        xmpp = TwoPeople.startXmpp(server);

        assertTrue("not reconnected", runUntil(seen, "xmppConnectedSuccess", 30));
        OncamXmppConnection connection = OncamXmppConnection.getInstance();
        assertTrue(connection.isConnectedAndAuthenticated());
        assertTrue(before != connection.getConnection());
    }

    @Test
    public void c_chatMessageFromAnotherUserArrives() throws Exception {
        BackendState state = server.getState();
        BackendState.User gil = state.createUser("gil", "gil@mail.test", "pw");
        BackendState.User hal = state.createUser("hal", "hal@mail.test", "pw");
        state.setFollow(gil.id, hal.id, true);
        state.setFollow(hal.id, gil.id, true);
        connectAs(gil);

        XMPPConnection other = new XMPPConnection(new ConnectionConfiguration(
                OncamXmppConnection.HOST, OncamXmppConnection.PORT, OncamXmppConnection.DOMAIN));
        other.connect();
        other.login(String.valueOf(hal.id), hal.jabberPassword, "test");
        Message chat = new Message(gil.id + "@" + OncamXmppConnection.DOMAIN, Message.Type.chat);
        chat.setBody("hello gil");
        other.sendPacket(chat);

        SessionCacheHelper unread = OncamApplication.getInstance().getSession().getUnreadMessageStore();
        UnreadConversation got = null;
        long end = System.currentTimeMillis() + 20000;
        while (got == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            got = unread.getUnreadMessage(hal.id + "@" + OncamXmppConnection.DOMAIN);
            Thread.sleep(50);
        }
        other.disconnect();
        assertTrue("no message", got != null);
        assertEquals("hello gil", got.lastmessage);
    }
}

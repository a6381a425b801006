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
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.IOncamService;
import com.ixlavio.android.service.OncamService;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

/**
 * The XMPP path: after sign-in the queued connect command starts XmppConService, which connects
 * to the XMPP stand-in, logs in, pages the roster and broadcasts "xmppConnectedSuccess".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OncamApplication.class)
public class XmppPathTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        // The app's port is fixed; other test runs on this machine may hold it for a while.
        for (int tries = 0; ; tries++) {
            try {
                server.startXmpp(5222);
                break;
            } catch (java.net.BindException e) {
                if (tries == 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
        System.setProperty("oncam.api.url", server.getServiceUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Signs in through the bound service as the sign-in screen does, keeping the user in the session. */
    private UserInfo signIn(String email, String password) throws Exception {
        HTTPServiceAPI.URL = server.getServiceUrl();
        HTTPServiceAPI.DOWNLOAD_URL = server.getDownloadUrl();
        OncamService bound = Robolectric.setupService(OncamService.class);
        IOncamService service = IOncamService.Stub.asInterface(bound.onBind(
                new Intent("com.ixlavio.android.service.OncamService.BIND")));
        final UserInfo[] user = new UserInfo[1];
        final CountDownLatch done = new CountDownLatch(1);
        service.login(email, password, new IOncamHTTPResponse.Stub() {
            public void onResult(boolean success, HTTPObject obj, android.os.Bundle extra) {
                user[0] = (UserInfo) obj;
                done.countDown();
            }
            public void onBulkResult(boolean success, HTTPObject[] objects, android.os.Bundle extra) {
                done.countDown();
            }
            public void onError(ParcelableException e) {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        OncamApplication.getInstance().getSession().setUserInfo(user[0]);
        return user[0];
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
    public void signedInUserConnectsPagesRosterAndIsAnnounced() throws Exception {
        BackendState state = server.getState();
        BackendState.User eve = state.createUser("eve", "eve@mail.test", "pw");
        for (int i = 0; i < 60; i++) {
            BackendState.User friend = state.createUser("pal" + i, "pal" + i + "@mail.test", "pw");
            state.setFollow(eve.id, friend.id, true);
        }
        signIn("eve@mail.test", "pw");
        List<String> seen = listen("xmppConnectedSuccess");

        CommandQueueManager.getInstance2(RuntimeEnvironment.getApplication())
                .enqueueCommand(CommandQueueManager.MAIN_ACTIVITY);

        assertTrue("not announced", runUntil(seen, "xmppConnectedSuccess", 60));
        OncamXmppConnection xmpp = OncamXmppConnection.getInstance();
        assertTrue(xmpp.isConnectedAndAuthenticated());
        assertTrue(RosterPaginator.getInstance().isReady());
        assertEquals(60, xmpp.getConnection().getRoster().getEntries().size());
    }
}

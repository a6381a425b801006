package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.xmpp.RosterPaginator;
import com.ixlavio.android.util.xmpp.XmppConService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Drop-ins (jobs 27-32), each with two signed-up users: the one in the app, and a second one on a
 * plain XMPP connection of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OncamApplication.class)
public class DropinsTest {

    private static BackendServer server;
    private AppHost host;
    private XMPPConnection other;
    /** What the second user's connection received, as XML. */
    private final List<String> otherGot = new ArrayList<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
        // the app's XMPP port is fixed; other runs on this machine may hold it a while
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

    @After
    public void leave() {
        if (other != null)
            other.disconnect();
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

    /** Runs the app until the condition holds (or the time is up) and tells whether it does. */
    private boolean runUntil(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            host.run(200);
            if (condition.call())
                return true;
        }
        return false;
    }

    /**
     * Two users: "me" signs in to the app and connects its XMPP, the other logs in on a plain
     * connection whose packets are kept in otherGot. follow: 1 me -> other, 2 other -> me, 3 both.
     */
    private BackendState.User[] twoUsers(String mine, String theirs, int follow) throws Exception {
        BackendState state = server.getState();
        BackendState.User me = state.createUser(mine, mine + "@mail.test", "pw");
        BackendState.User pal = state.createUser(theirs, theirs + "@mail.test", "pw");
        pal.firstName = theirs.substring(0, 1).toUpperCase() + theirs.substring(1);
        pal.lastName = "Pal";
        state.setFollow(me.id, pal.id, (follow & 1) != 0);
        state.setFollow(pal.id, me.id, (follow & 2) != 0);

        host = new AppHost();
        CommonUtils.setUpConfig();
        Answer login = new Answer();
        host.app().getFSM().dispatchState(AppStateFlow.bindServiceOnlyState);
        assertTrue("no service", runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.app().getService() != null;
            }
        }, 10));
        host.app().getService().login(me.email, "pw", login);
        assertTrue("no login answer", login.done.await(20, TimeUnit.SECONDS));
        assertTrue("not signed in", login.obj instanceof UserInfo);
        OncamApplication.getInstance().getSession().setUserInfo((UserInfo) login.obj);
        host.app().startService(new Intent(host.app(), XmppConService.class));
        assertTrue("not connected", runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return OncamXmppConnection.getInstance().isConnectedAndAuthenticated()
                        && RosterPaginator.getInstance().isReady();
            }
        }, 30));
        other = new XMPPConnection(new ConnectionConfiguration(
                OncamXmppConnection.HOST, OncamXmppConnection.PORT, OncamXmppConnection.DOMAIN));
        other.connect();
        other.login(String.valueOf(pal.id), pal.jabberPassword, "test");
        other.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                synchronized (otherGot) {
                    otherGot.add(packet.toXML());
                }
            }
        }, null);

        return new BackendState.User[]{me, pal};
    }

    private boolean otherGot(final String text, int seconds) throws Exception {
        return runUntil(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (otherGot) {
                    for (String xml : otherGot)
                        if (xml.contains(text))
                            return true;
                }
                return false;
            }
        }, seconds);
    }

    /** The list row showing the given text, or null. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (shows(r, text))
                return r;
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    private ListView pageList() {
        return (ListView) host.top().findViewById(android.R.id.list) != null
                ? (ListView) host.top().findViewById(android.R.id.list)
                : (ListView) ((com.ixlavio.android.ui.v4.components.PullToRefreshListView)
                        host.top().findViewById(R.id.list)).getRefreshableView();
    }

    @Test
    public void job29_askAFriendForDropInPermission() throws Exception {
        BackendState.User[] users = twoUsers("asker", "olga", 3);
        host.app().startActivity(new Intent(host.app(), OncamDropinsActivity.class)
                .putExtra("start_in_dropin_on_them", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        assertTrue(host.describe(), host.top() instanceof OncamDropinsActivity);

        final ListView list = pageList();
        View olga = row(list, "@olga");
        assertTrue(host.describe(), olga != null);
        TextView request = (TextView) olga.findViewById(R.id.txt_request);
        assertEquals("REQUEST DROP-IN", request.getText().toString());
        request.performClick();

        assertTrue("olga was not asked", otherGot("perm_notf", 20));
        assertTrue(host.describe(), runUntil(new Callable<Boolean>() {
            public Boolean call() {
                View r = row(list, "@olga");
                return r != null && "PENDING".equals(((TextView) r.findViewById(R.id.txt_request)).getText().toString());
            }
        }, 10));
        assertEquals(users[0].userName + " asked to drop in on you.",
                server.getState().notifications.get(server.getState().notifications.size() - 1).text);
    }

    /** The second user sends an ad-hoc command of the app's to the given address. */
    private void otherSends(String to, final String node, final String field, final String value) {
        org.jivesoftware.smack.packet.IQ iq = new org.jivesoftware.smack.packet.IQ() {
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='" + node + "' action='execute'>"
                        + "<x xmlns='jabber:x:data' type='submit'><field var='" + field + "'><value>" + value
                        + "</value></field></x></command>";
            }
        };
        iq.setTo(to);
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        other.sendPacket(iq);
    }

    @Test
    public void job30_grantAPendingRequestThenTakeItBack() throws Exception {
        BackendState.User[] users = twoUsers("granter", "paul", 3);
        final BackendState.User me = users[0];
        final BackendState.User paul = users[1];
        otherSends(me.id + "@dropincall.chatweb.example", "dropincall", "dropval", "2");
        host.run(1000);

        host.app().startActivity(new Intent(host.app(), OncamDropinsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(500);
        final Activity control = host.top();
        assertTrue(host.describe(), runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(((TextView) control.findViewById(R.id.txt_cnt)).getText().toString());
            }
        }, 10));
        control.findViewById(R.id.view_request).performClick();
        host.run(1500);
        assertTrue(host.describe(), host.top() instanceof OncamDropInMeRequestListActivity);
        View request = row((ListView) host.top().findViewById(R.id.list), "@paul");
        assertTrue(host.describe(), request != null);
        request.findViewById(R.id.img_checkmark).performClick();
        assertTrue("not granted", runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return me.dropInOnMe.containsKey(paul.id);
            }
        }, 10));
        assertTrue("paul was not told", otherGot("type=\"p_dropin\"", 10));

        // back on the control screen paul is granted; the minus takes it back
        host.top().finish();
        final ListView list = pageList();
        assertTrue(host.describe(), runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return row(list, "@paul") != null && "0".equals(((TextView) control.findViewById(R.id.txt_cnt)).getText().toString());
            }
        }, 10));
        row(list, "@paul").findViewById(R.id.img_checkmark).performClick();
        assertTrue("not taken back", runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !me.dropInOnMe.containsKey(paul.id);
            }
        }, 10));
    }
}

package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.ui.v4.components.PullToRefreshListView;
import com.ixlavio.android.util.AppPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * With the XMPP stand-in: the notifications screen marks everything read and
 * groups new followers into one row that opens their list, where following one back reaches the
 * server; the public-call notification screen lists the people one follows, and turning one off
 * is kept by the server. The app's XMPP connection is process-wide, so each test connects it for
 * its own user, in order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OncamNotificationsListActivityTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TwoPeople.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        TwoPeople.stopBackend(server);
    }

    /** Starts the app, signs the user in and connects XMPP for it, as the sign-in and main screens do. */
    private AppHost signInAndConnect(BackendState.User user) throws Exception {
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        AppHost host = new AppHost();
        host.launch(2000);
        host.app().getService().requestSessionToken(0);
        return TwoPeople.connect(host, user);
    }

    private static void follow(int who, int whom) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.getServiceUrl() + "?method=setFollowState").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("userId=" + who + "&followId=" + whom + "&state=true").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }

    private int unread(int userId) {
        int n = 0;
        synchronized (server.getState()) {
            for (BackendState.Notification x : server.getState().notifications)
                if (x.userId == userId && !x.read)
                    n++;
        }
        return n;
    }

    private static ListView awaitRows(AppHost host, ListView list, int rows) {
        for (int i = 0; i < 75 && (list.getAdapter() == null || list.getAdapter().getCount() < rows); i++)
            host.run(200);
        assertEquals(host.describe(), rows, list.getAdapter().getCount());
        return list;
    }

    /** The row of the followed user with the given "@name". */
    private static View row(ListView list, String username) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (username.equals(((TextView) row.findViewById(R.id.list_item_text_username)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + username);
    }

    @Test
    public void newFollowersAreGroupedAndOneIsFollowedBack() throws Exception {
        BackendState state = server.getState();
        BackendState.User ida = state.createUser("ida", "ida@mail.test", "pw");
        BackendState.User jo = state.createUser("jo", "jo@mail.test", "pw");
        BackendState.User kim = state.createUser("kim", "kim@mail.test", "pw");
        jo.firstName = "Jo";
        follow(jo.id, ida.id);
        follow(kim.id, ida.id);
        assertEquals(2, unread(ida.id));
        AppHost host = signInAndConnect(ida);

        host.app().startActivity(new Intent(host.app(), OncamNotificationsListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(2000);
        Activity screen = host.top();
        assertTrue(host.describe(), screen instanceof OncamNotificationsListActivity);
        ListView list = awaitRows(host, (ListView) screen.findViewById(R.id.list), 1);
        assertEquals(0, unread(ida.id));
        View row = list.getAdapter().getView(0, null, list);
        String desc = ((TextView) row.findViewById(R.id.txt_desc)).getText().toString();
        assertTrue(desc, desc.equals(host.app().getString(R.string.notification_follow_multi, "Jo", 1))
                || desc.equals(host.app().getString(R.string.notification_follow_multi, kim.firstName, 1)));

        list.performItemClick(row, 0, 0);
        host.run(2000);
        Activity followers = host.top();
        assertTrue(host.describe(), followers instanceof OncamNotificationTypeListActivity);
        assertEquals(115, followers.getIntent().getIntExtra("aggregated_type", -1));
        ListView people = ((PullToRefreshListView) followers.findViewById(R.id.refresh_list)).getRefreshableView();
        awaitRows(host, people, 2);
        View first = people.getAdapter().getView(0, null, people);
        String name = ((TextView) first.findViewById(R.id.txt_username)).getText().toString();
        int followed = name.equals("@jo") ? jo.id : kim.id;
        assertTrue(!state.follows(ida.id, followed));
        first.findViewById(R.id.img_action).performClick();
        for (int i = 0; i < 25 && !state.follows(ida.id, followed); i++)
            host.run(200);
        assertTrue(state.follows(ida.id, followed));
    }

    @Test
    public void publicCallNotificationsPerFollowedUserAreKeptByTheServer() throws Exception {
        BackendState state = server.getState();
        BackendState.User lu = state.createUser("lu", "lu@mail.test", "pw");
        BackendState.User max = state.createUser("max", "max@mail.test", "pw");
        BackendState.User ned = state.createUser("ned", "ned@mail.test", "pw");
        state.setFollow(lu.id, max.id, true);
        state.setFollow(lu.id, ned.id, true);
        AppHost host = signInAndConnect(lu);

        host.app().startActivity(new Intent(host.app(), OncamPublicCallNotificationsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(2000);
        Activity screen = host.top();
        assertTrue(host.describe(), screen instanceof OncamPublicCallNotificationsActivity);
        ListView list = awaitRows(host, (ListView) screen.findViewById(android.R.id.list), 2);
        View toggle = row(list, "@max").findViewById(R.id.list_item_check_mark_2);
        assertTrue(toggle.isSelected());
        toggle.performClick();
        assertTrue(!toggle.isSelected());
        host.run(2000);
        screen.finish();
        host.run(500);

        // opened again, the list comes from the server: max's calls are no longer announced, ned's are
        host.app().startActivity(new Intent(host.app(), OncamPublicCallNotificationsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(2000);
        list = awaitRows(host, (ListView) host.top().findViewById(android.R.id.list), 2);
        assertTrue(!row(list, "@max").findViewById(R.id.list_item_check_mark_2).isSelected());
        assertTrue(row(list, "@ned").findViewById(R.id.list_item_check_mark_2).isSelected());
    }

    @Test
    public void publicCallNotificationsPageThroughEveryFollowedUser() throws Exception {
        BackendState state = server.getState();
        BackendState.User pia = state.createUser("pia", "pia@mail.test", "pw");
        for (int i = 0; i < 25; i++)
            state.setFollow(pia.id, state.createUser("pf" + i, "pf" + i + "@mail.test", "pw").id, true);
        AppHost host = signInAndConnect(pia);

        host.app().startActivity(new Intent(host.app(), OncamPublicCallNotificationsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(2000);
        // scrolled to the end until no more arrive: each page goes on where the loaded ones end
        ListView list = (ListView) host.top().findViewById(android.R.id.list);
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getCount() < 25); i++) {
            if (list.getAdapter() != null && list.getAdapter().getCount() > 0)
                list.setSelection(list.getAdapter().getCount() - 1);
            host.run(1500);
        }
        assertEquals(host.describe(), 25, list.getAdapter().getCount());
    }
}

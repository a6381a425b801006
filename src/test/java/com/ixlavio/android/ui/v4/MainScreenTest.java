package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.download.DownloadManager;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.IOncamService;
import com.ixlavio.android.ui.v4.view.ContactsView2;
import com.ixlavio.android.ui.v4.view.OncamCallsView;
import com.ixlavio.android.ui.v4.view.OncamCameraSpaceView;
import com.ixlavio.android.ui.v4.view.ProfileView;
import com.ixlavio.android.ui.v4.view.RecentChatsView;
import com.ixlavio.android.ui.v4.fragments.leaderboard.TopUsersListFragment;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.ServiceManager;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.controls.IncomingCallPanel;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.ChatHistory;
import com.ixlavio.android.usercache.DownloadDto;
import com.ixlavio.android.usercache.UserContact;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.BackendState;

import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in user gets the main screen; its pager holds the five pages, the bottom bar
 * moves between them and the camera page's shortcuts open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static BackendServer server;
    private static int users;
    private AppHost host;

    /** The one answer a request gets. */
    private static class Answer extends IOncamHTTPResponse.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        HTTPObject obj;
        String why;

        @Override
        public void onResult(boolean success, HTTPObject obj, Bundle extra) {
            this.obj = obj;
            this.why = success + " " + extra;
            done.countDown();
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extra) {
            done.countDown();
        }

        @Override
        public void onError(ParcelableException e) {
            why = String.valueOf(e.getException());
            done.countDown();
        }

        Answer await() throws InterruptedException {
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /** One server for the tests (each test its own users). */
    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        // the app reads its endpoints through CommonUtils.setUpConfig, which these override
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
        // The app's XMPP port is fixed and other runs on this machine may hold it a while; the
        // tabs don't wait on XMPP, so after half a minute the test goes on without it.
        for (int tries = 0; tries < 60; tries++) {
            try {
                server.startXmpp(5222);
                return;
            } catch (java.net.BindException e) {
                Thread.sleep(500);
            }
        }
    }

    @Before
    public void startApp() throws Exception {
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        // the app's cache outlives a test
        CacheHelper cache = CacheHelper.getInstance(OncamApplication.getInstance());
        cache.getCallHistoryDao().deleteAll();
        cache.getUserContactDao().deleteAll();
        cache.getChatHistoryDao().deleteAll();
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("oncam.api.url");
        System.clearProperty("oncam.download.url");
        server.stop();
    }

    /** A user of the server, with a full name and the password "pw". */
    private BackendState.User user(String name, String first, String last) {
        // each test its own users
        name = name + (++users);
        BackendState.User u = server.getState().createUser(name, name + "@mail.test", "pw");
        u.firstName = first;
        u.lastName = last;
        return u;
    }

    /** Signs the user in through the bound service and opens the main screen, XMPP connected. */
    private Activity openMainScreenAs(BackendState.User user) throws Exception {
        IOncamService service = host.app().getService();
        service.requestSessionToken(0);
        Answer login = new Answer();
        service.login(user.email, "pw", login);
        OncamApplication.getInstance().getSession().setUserInfo((UserInfo) login.await().obj);
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertTrue("XMPP not connected", runUntil(() -> OncamXmppConnection.getInstance().isConnectedAndAuthenticated()
                && OncamXmppConnection.getInstance().getConnection().getUser().startsWith(user.id + "@"), 60000));
        host.run(2000);
        assertTrue(host.describe(), host.top() instanceof OncamMainActivity);
        return host.top();
    }

    private boolean runUntil(BooleanSupplier done, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            host.run(200);
        }
        return true;
    }

    /** Another user's own XMPP connection (the app holds one user only). */
    private XMPPConnection connect(BackendState.User user) throws Exception {
        XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, OncamXmppConnection.DOMAIN));
        c.connect();
        c.login(String.valueOf(user.id), user.jabberPassword, "test");
        return c;
    }

    /** Rings the other user as the call screen does (a checkdropincall command of the given type). */
    private static void call(XMPPConnection from, final String type, final String callId, int to) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
                        + "<x xmlns='jabber:x:data' type='submit'><field var='content' type='" + type
                        + "' callid='" + callId + "'><value></value></field></x></command>";
            }
        };
        iq.setTo(to + "@forward.chatweb.example");
        iq.setType(IQ.Type.SET);
        from.sendPacket(iq);
    }

    private static View page(Activity main, int index) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        return ((OncamMainActivity.ViewPagerAdapter) pager.getAdapter()).views.get(index);
    }

    @Test
    public void signedInUserMovesThroughTheFiveTabs() throws Exception {
                host = new AppHost();
        host.launch(3000);

        // sign up and sign in through the bound service, as the email sign-in screens do
        IOncamService service = host.app().getService();
        Answer signup = new Answer();
        service.signupOncam("erin", "erin@mail.test", "pw", "Erin", "Doe", 1, 1, 1990, "0", "", "", "", signup);
        signup.await();
        service.requestSessionToken(0);
        Answer login = new Answer();
        service.login("erin@mail.test", "pw", login);
        UserInfo user = (UserInfo) login.await().obj;
        OncamApplication.getInstance().getSession().setUserInfo(user);
        assertFalse("not signed in: " + signup.why + " / " + login.why, host.app().isAppNullState());
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(3000);

        Activity main = host.top();
        assertTrue(host.describe(), main instanceof OncamMainActivity);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        int[] buttons = {R.id.bottomChatImageButton, R.id.bottomCameraImageButton,
                R.id.bottomContactsImageButton, R.id.bottomMeImageButton, R.id.bottomRecentCallImageButton};
        int[] pages = {1, 2, 3, 4, 0};
        Class<?>[] views = {RecentChatsView.class, OncamCameraSpaceView.class, ContactsView2.class,
                ProfileView.class, OncamCallsView.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            host.run(500);
            assertEquals(pages[i], pager.getCurrentItem());
            View page = ((OncamMainActivity.ViewPagerAdapter) pager.getAdapter()).views.get(pages[i]);
            assertTrue(views[i].isInstance(page));
            assertTrue(page.getParent() == pager);
            assertTrue(page.getHeight() > 0);
            assertTrue(main.findViewById(buttons[i]).isSelected());
        }

        // the camera page's shortcuts open their screens; "explore" jumps to the contacts page
        main.findViewById(R.id.bottomCameraImageButton).performClick();
        host.run(300);
        int[] shortcuts = {R.id.v4_control_panel_tab_contacts, R.id.v4_control_panel_tab_dropins,
                R.id.v4_control_panel_tab_publiccalls, R.id.v4_control_panel_tab_settings};
        Class<?>[] screens = {OncamContactsFavouritesActivity.class, OncamDropinsActivity.class,
                OncamPublicCallNotificationsActivity.class, OncamSettingsActivity.class};
        for (int i = 0; i < shortcuts.length; i++) {
            main.findViewById(shortcuts[i]).performClick();
            host.run(1000);
            assertTrue(host.describe(), screens[i].isInstance(host.top()));
            host.top().finish();
            host.run(300);
            assertTrue(host.top() == main);
        }
        main.findViewById(R.id.v4_goto_explore_btn).performClick();
        host.run(300);
        assertEquals(3, pager.getCurrentItem());
    }

    /** A finger on the screen from a point of the view (fractions of its size) by dy pixels. */
    private void swipe(View v, float fx, float fy, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() * fx, y = at[1] + v.getHeight() * fy;
        host.swipe(x, y, x, y + dy);
        host.run(500);
    }

    @Test
    public void afterLeavingTheCameraPageASwipeUpBringsItsPanelBack() throws Exception {
        host = new AppHost();
        host.launch(3000);
        Activity main = openMainScreenAs(user("gil", "Gil", "Ray"));
        host.holdBack(OncamContactsFavouritesActivity.class);
        main.findViewById(R.id.bottomCameraImageButton).performClick();
        host.run(500);
        View panel = main.findViewById(R.id.v4_control_panel);
        // shown as the page first shows, then by a swipe up, then hidden by a swipe down (beside
        // the names): over to Chats (then Calls) and back it is hidden, and a swipe up on its place
        // shows it
        for (int i = 0; i < 5; i++) {
            if (i == 2 || i == 4) {
                swipe(panel, 0.75f, 0.3f, 100);
                assertFalse(panel.isShown());
            }
            ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(i < 3 ? 1 : 0, false);
            host.run(500);
            main.findViewById(R.id.bottomCameraImageButton).performClick();
            host.run(500);
            assertFalse(panel.isShown());
            swipe(panel, 0.75f, 0.3f, -100);
            assertTrue(panel.isShown());
        }
        swipe(main.findViewById(R.id.v4_control_panel_tab_contacts), 0.5f, 0.5f, 0);
        assertEquals(OncamContactsFavouritesActivity.class.getName(),
                host.startedIntents().get(host.startedIntents().size() - 1).getComponent().getClassName());
    }

    @Test
    public void callHistoryByDayAndCallBack() throws Exception {
        BackendState.User ann = user("ann", "Ann", "Lee");
        BackendState.User bob = user("bob", "Bob", "Day");
        host = new AppHost();
        host.launch(3000);
        // Bob rang Ann and she did not answer
        XMPPConnection bobs = connect(bob);
        call(bobs, "call", "c13", ann.id);
        Thread.sleep(500);
        bobs.disconnect();

        Activity main = openMainScreenAs(ann);
        host.holdBack(OncamLiveChat.class);
        ExpandableListView list = (ExpandableListView) page(main, 0).findViewById(R.id.list);
        assertTrue("no history", runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1, 20000));
        assertEquals(View.GONE, page(main, 0).findViewById(R.id.noCallHistoryView).getVisibility());
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Bob Day", ((TextView) row.findViewById(R.id.txt_fullname)).getText().toString());

        // the info button opens Bob's calls under their day
        row.findViewById(R.id.tb_info).performClick();
        assertTrue(list.isGroupExpanded(0));
        View day = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals(main.getString(R.string.today), ((TextView) day.findViewById(R.id.tv_recent_sublist_title)).getText().toString());
        assertEquals(main.getString(R.string.missed_call), ((TextView) day.findViewById(R.id.tv_recent_sublist_time)).getText().toString());

        // a tap on the row calls Bob back
        row.findViewById(R.id.ll_call).performClick();
        host.run(500);
        Intent back = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(OncamLiveChat.class.getName(), back.getComponent().getClassName());
        assertEquals(bob.id + "@chat.server.example", back.getStringExtra("userid"));
        assertEquals(2001, back.getIntExtra("call_type", 0));
    }

    @Test
    public void myOwnCallNamesAndCallsBackTheOther() throws Exception {
        BackendState.User ann = user("ann", "Ann", "Lee");
        BackendState.User bob = user("bob", "Bob", "Day");
        host = new AppHost();
        host.launch(3000);
        Activity main = openMainScreenAs(ann);
        // Ann calls Bob, he answers, she hangs up
        List<String> got = new ArrayList<String>();
        XMPPConnection bobs = TwoPeople.peer(bob, got);
        OncamLiveChat.startOneToOneCall(host.app(), 1, bob.id + "@" + OncamXmppConnection.DOMAIN, bob.userName, "Bob", "Day",
                null, null, null, null);
        TwoPeople.await(host, got, "type=\"call\"");
        OncamLiveChat call = (OncamLiveChat) host.top();
        bobs.sendPacket(IncomingCallPanel.buildAcceptIq(call.callId, ann.id + "@" + OncamXmppConnection.DOMAIN));
        assertTrue(runUntil(() -> call.firstGuestEntered, 10000));
        assertTrue(host.describe(), host.tap("End"));
        assertTrue(runUntil(() -> host.top() == main, 10000));
        bobs.disconnect();

        host.holdBack(OncamLiveChat.class);
        ExpandableListView list = (ExpandableListView) page(main, 0).findViewById(R.id.list);
        assertTrue("no history", runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1, 20000));
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Bob Day", ((TextView) row.findViewById(R.id.txt_fullname)).getText().toString());
        row.findViewById(R.id.ll_call).performClick();
        host.run(500);
        Intent back = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(bob.id + "@chat.server.example", back.getStringExtra("userid"));
    }

    @Test
    public void aContactsSavedChatEntriesAreListedForIt() {
        CacheHelper cache = CacheHelper.getInstance(OncamApplication.getInstance());
        UserContact bob = new UserContact();
        cache.getUserContactDao().insert(bob);
        cache.getChatHistoryDao().insert(new ChatHistory(null, "text", "hello", null, "1", null, null, null, "" + bob.getId()));
        assertEquals(1, bob.getHistories().size());
    }

    @Test
    public void anEmptyHistoryIsNotAskedForAgainAndAgain() throws Exception {
        BackendState.User cat = user("cat", "Cat", "Poe");
        host = new AppHost();
        host.launch(3000);
        final int[] answers = new int[1];
        host.app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                answers[0]++;
            }
        }, new android.content.IntentFilter("VideoCallHistory"));
        Activity main = openMainScreenAs(cat);
        host.run(4000);
        assertEquals(View.VISIBLE, page(main, 0).findViewById(R.id.noCallHistoryView).getVisibility());
        assertTrue("asked " + answers[0] + " times", answers[0] > 0 && answers[0] <= 2);
    }

    @Test
    public void historyComesPageByPageUntilTheServerHasNoMore() throws Exception {
        BackendState.User cat = user("cat", "Cat", "Poe");
        BackendState.User dan = user("dan", "Dan", "Roe");
        host = new AppHost();
        host.launch(3000);
        XMPPConnection dans = connect(dan);
        for (int i = 0; i < 30; i++)
            call(dans, "call", "p" + i, cat.id);
        Thread.sleep(1000);
        dans.disconnect();
        final int[] answers = new int[1];
        host.app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                answers[0]++;
            }
        }, new android.content.IntentFilter("VideoCallHistory"));

        // a page holds 25 calls: all 30 take a second page, and then no more is asked
        Activity main = openMainScreenAs(cat);
        ExpandableListView list = (ExpandableListView) page(main, 0).findViewById(R.id.list);
        assertTrue(runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1
                && list.getExpandableListAdapter().getChildrenCount(0) == 30, 20000));
        int asked = answers[0];
        list.expandGroup(0);
        list.setSelection(list.getCount() - 1);
        host.run(4000);
        assertTrue("asked " + asked + " then " + answers[0], asked >= 2 && answers[0] <= asked + 1);
    }

    /** The names on the contact rows a people list shows now, in order. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View contact = row.findViewById(R.id.list_contact_parent);
            if (contact != null && contact.getVisibility() == View.VISIBLE)
                names.add(((TextView) row.findViewById(R.id.list_item_text)).getText().toString());
        }
        return names;
    }

    @Test
    public void recentChatsShowTheirPeopleAndSearchFindsThem() throws Exception {
        BackendState.User ann = user("ann", "Ann", "Lee");
        BackendState.User bob = user("bob", "Bob", "Day");
        server.getState().setFollow(ann.id, bob.id, true);
        server.getState().setFollow(bob.id, ann.id, true);
        host = new AppHost();
        host.launch(3000);
        Activity main = openMainScreenAs(ann);
        host.holdBack(OncamConversationActivity.class);
        host.holdBack(OncamContactsSearchActivity.class);
        main.findViewById(R.id.bottomChatImageButton).performClick();
        host.run(500);

        // Bob writes to Ann: he comes first among her recent chats, with his message
        XMPPConnection bobs = connect(bob);
        Message hello = new Message(ann.id + "@" + OncamXmppConnection.DOMAIN, Message.Type.chat);
        hello.setBody("hello ann");
        bobs.sendPacket(hello);
        View chats = page(main, 1);
        ListView list = (ListView) chats.findViewById(android.R.id.list);
        assertTrue("no recent chat", runUntil(() -> names(list).contains("Bob Day"), 20000));
        bobs.disconnect();

        // search: a part of his name keeps him, another name leaves none and offers the search
        // among all users
        chats.findViewById(R.id.img_search).performClick();
        assertEquals(View.VISIBLE, chats.findViewById(R.id.view_search_part).getVisibility());
        SearchView search = (SearchView) chats.findViewById(R.id.view_search);
        search.setQuery("Bo", false);
        host.run(300);
        assertEquals(Arrays.asList("Bob Day"), names(list));
        search.setQuery("Zed", false);
        host.run(300);
        assertEquals(0, names(list).size());
        View footer = chats.findViewById(R.id.searchTextView);
        assertTrue(footer.isShown());
        ((View) footer.getParent()).performClick();
        host.run(300);
        Intent find = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(OncamContactsSearchActivity.class.getName(), find.getComponent().getClassName());
        assertEquals("Zed", find.getStringExtra("search_string"));

        // cancelling the search shows all again; a tap on Bob opens the conversation with him
        chats.findViewById(R.id.img_search_cancel).performClick();
        host.run(300);
        assertEquals(View.VISIBLE, chats.findViewById(R.id.view_action_part).getVisibility());
        assertEquals(Arrays.asList("Bob Day"), names(list));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof PeopleInfo)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        assertTrue(runUntil(() -> host.startedIntents().get(host.startedIntents().size() - 1).getComponent()
                .getClassName().equals(OncamConversationActivity.class.getName()), 5000));
        Intent talk = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals("Bob", talk.getStringExtra("firstname"));
    }

    @Test
    public void contactsByNameWithIndexSearchAndCallButtons() throws Exception {
        BackendState.User ann = user("ann", "Ann", "Lee");
        BackendState.User cy = user("cy", "Cy", "Moss");
        BackendState.User bob = user("bob", "Bob", "Day");
        for (BackendState.User other : new BackendState.User[] {bob, cy}) {
            server.getState().setFollow(ann.id, other.id, true);
            server.getState().setFollow(other.id, ann.id, true);
        }
        host = new AppHost();
        host.launch(3000);
        Activity main = openMainScreenAs(ann);
        host.holdBack(OncamLiveChat.class);
        host.holdBack(OncamProfileActivity.class);
        host.holdBack(OncamContactsFavouritesActivity.class);
        main.findViewById(R.id.bottomContactsImageButton).performClick();
        host.run(500);

        // her friends by name, with their initials as the index beside them
        View contacts = page(main, 3);
        ListView list = (ListView) contacts.findViewById(android.R.id.list);
        ListView index = (ListView) contacts.findViewById(R.id.contactlist_view_section);
        assertTrue("no contacts: " + names(list), runUntil(() -> names(list).equals(Arrays.asList("Bob Day", "Cy Moss")), 20000));
        assertEquals(2, index.getAdapter().getCount());
        assertEquals("B", index.getAdapter().getItem(0));
        assertEquals("C", index.getAdapter().getItem(1));

        // a search keeps who matches and hides the index until it is cleared
        contacts.findViewById(R.id.img_search).performClick();
        SearchView search = (SearchView) contacts.findViewById(R.id.view_search);
        search.setQuery("Moss", false);
        host.run(300);
        assertEquals(Arrays.asList("Cy Moss"), names(list));
        assertEquals(View.GONE, index.getVisibility());
        contacts.findViewById(R.id.img_search_cancel).performClick();
        host.run(300);
        assertEquals(2, names(list).size());
        assertEquals(View.VISIBLE, index.getVisibility());

        // the video button calls the friend; the row opens the profile; the star the favourites
        View bobRow = list.getAdapter().getView(0, null, list);
        bobRow.findViewById(R.id.button_vedio).performClick();
        host.run(300);
        Intent call = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(OncamLiveChat.class.getName(), call.getComponent().getClassName());
        assertEquals(2001, call.getIntExtra("call_type", 0));
        assertEquals(bob.id, call.getIntArrayExtra("userids")[0]);
        list.performItemClick(bobRow, 0, 0);
        host.run(300);
        Intent profile = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(OncamProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.id, profile.getIntExtra("userid", 0));
        contacts.findViewById(R.id.img_calls).performClick();
        host.run(300);
        assertEquals(OncamContactsFavouritesActivity.class.getName(),
                host.startedIntents().get(host.startedIntents().size() - 1).getComponent().getClassName());
    }

    @Test
    public void streamScoreByDayAndTheLeaderboard() throws Exception {
        BackendState.User ann = user("ann", "Ann", "Lee");
        BackendState.User bob = user("bob", "Bob", "Day");
        bob.views = 40;
        ann.views = 5;
        // Bob watched Ann's stream today
        BackendState.PointsEntry watched = new BackendState.PointsEntry();
        watched.userId = ann.id;
        watched.points = 5;
        watched.externalUser = String.valueOf(bob.id);
        watched.date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        server.getState().points.add(watched);
        host = new AppHost();
        host.launch(3000);
        Activity main = openMainScreenAs(ann);
        host.holdBack(OncamProfileActivity.class);

        // the calls page asks the points every 30 s: its badge shows them, so does the Me page,
        // whose score opens the stream score: the total, then today's viewers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        View calls = page(main, 0);
        assertTrue(runUntil(() -> calls.findViewById(R.id.plusMenuStreamLayout).getVisibility() == View.VISIBLE, 20000));
        assertEquals("+5", ((TextView) calls.findViewById(R.id.plusMenuStreamTextView)).getText().toString());
        main.findViewById(R.id.bottomMeImageButton).performClick();
        View me = page(main, 4);
        assertTrue(runUntil(() -> "5".equals(((TextView) me.findViewById(R.id.noOfLiveViewsTextView)).getText().toString()), 20000));
        me.findViewById(R.id.streamScoreLayout).performClick();
        assertTrue(runUntil(() -> host.top() instanceof OncamStreamScoreActivity, 5000));
        Activity score = host.top();
        ListView days = (ListView) score.findViewById(R.id.streamListView);
        assertTrue(runUntil(() -> days.getAdapter().getCount() == 3, 20000));
        assertEquals(String.format(score.getString(R.string.newsfeed_views_counter), "5"),
                ((TextView) days.getAdapter().getView(0, null, days).findViewById(R.id.stream_points_txt)).getText().toString());
        assertEquals(String.format(score.getString(R.string.stream_view_new), "1", score.getString(R.string.today)),
                ((TextView) days.getAdapter().getView(1, null, days).findViewById(R.id.dayStreamViewTextView)).getText().toString());
        assertEquals("Bob Day", ((TextView) days.getAdapter().getView(2, null, days).findViewById(R.id.name_of_user_textView)).getText().toString());
        days.performItemClick(days.getAdapter().getView(2, null, days), 2, 2);
        host.run(300);
        Intent viewer = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(OncamProfileActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(bob.id, viewer.getIntExtra("userid", 0));

        // the leaderboard asks the top users (TopUsers IQ): Bob, most viewed, first; follow him
        TopUsersListFragment board = new TopUsersListFragment();
        ((FragmentActivity) score).getSupportFragmentManager().beginTransaction().add(android.R.id.content, board).commitNow();
        board.sendRequest();
        assertTrue(runUntil(() -> !OncamXmppConnection.getInstance().getTopUsersList().isEmpty(), 20000));
        board.load();
        ListView top = (ListView) board.getView().findViewById(R.id.list);
        View first = top.getAdapter().getView(0, null, top);
        assertEquals("Bob Day", ((TextView) first.findViewById(R.id.txt_fullname)).getText().toString());
        assertEquals("1", ((TextView) first.findViewById(R.id.txt_place)).getText().toString());
        TextView follow = (TextView) first.findViewById(R.id.follow_unfollow);
        assertEquals(score.getString(R.string.follow), follow.getText().toString());
        follow.performClick();
        assertTrue("not followed", runUntil(() -> server.getState().follows(ann.id, bob.id), 20000));
    }

    @Test
    public void aRecordingStillComingInThroughAPauseAndResumeIsFetchedOnce() throws Exception {
        // the file's second half waits until the test lets it go
        AtomicInteger requests = new AtomicInteger();
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.setExecutor(Executors.newCachedThreadPool());
        files.createContext("/rec.mp4", ex -> {
            requests.incrementAndGet();
            ex.sendResponseHeaders(200, 20000);
            ex.getResponseBody().write(new byte[10000]);
            ex.getResponseBody().flush();
            try {
                rest.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            ex.getResponseBody().write(new byte[10000]);
            ex.close();
        });
        files.start();
        DownloadManager downloads = DownloadManager.getInstance();
        DownloadDto row = new DownloadDto("rec1", "http://127.0.0.1:" + files.getAddress().getPort() + "/rec.mp4",
                File.createTempFile("rec", ".mp4").getPath(), 0L, "new", 3L, 0L, false, "auto",
                CommonUtils.getCurrentUserId(), System.currentTimeMillis());
        CacheHelper.getInstance(OncamApplication.getInstance()).getDownloadDao().insert(row);
        downloads.enqueue(row);
        for (int i = 0; i < 500 && requests.get() == 0; i++)
            Thread.sleep(20);

        // a call's service starts and stops (pause, resume) before the download has seen the pause
        ServiceManager.getInstance().start();
        ServiceManager.getInstance().stop();
        for (int i = 0; i < 100 && requests.get() == 1; i++)
            Thread.sleep(20);
        rest.countDown();
        for (int i = 0; i < 500 && !"success".equals(row.getDownloadStatus()); i++)
            Thread.sleep(20);
        files.stop(0);
        assertEquals("success", row.getDownloadStatus());
        assertEquals(1, requests.get());
    }
}

package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.xmpp.RosterPaginator;
import com.ixlavio.android.util.xmpp.XmppConService;

import org.jivesoftware.smack.XMPPConnection;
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
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Drop-ins, each with two signed-up users: the one in the app, and a second one on a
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
        server = TwoPeople.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        TwoPeople.stopBackend(server);
    }

    /** The person leaves the app: every screen closes (the app's state outlives a test). */
    @After
    public void leave() {
        if (other != null)
            other.disconnect();
        for (Activity a = host == null ? null : host.top(); a != null; a = host.top())
            a.finish();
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
        BackendState.User me = server.getState().createUser(mine, mine + "@mail.test", "pw");
        BackendState.User pal = pal(me, theirs, follow);
        signIn(me, pal);
        return new BackendState.User[]{me, pal};
    }

    /** Another user, "Theirs Pal", tied to me by follow as in twoUsers. */
    private BackendState.User pal(BackendState.User me, String theirs, int follow) {
        BackendState state = server.getState();
        BackendState.User pal = state.createUser(theirs, theirs + "@mail.test", "pw");
        pal.firstName = theirs.substring(0, 1).toUpperCase() + theirs.substring(1);
        pal.lastName = "Pal";
        state.setFollow(me.id, pal.id, (follow & 1) != 0);
        state.setFollow(pal.id, me.id, (follow & 2) != 0);
        return pal;
    }

    private void signIn(BackendState.User me, BackendState.User pal) throws Exception {
        host = new AppHost();
        CommonUtils.setUpConfig();
        TwoPeople.Answer login = new TwoPeople.Answer();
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
        other = TwoPeople.peer(pal, otherGot);
    }

    private boolean otherGot(final String text, int seconds) throws Exception {
        return runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TwoPeople.seen(otherGot, text) != null;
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

    /** The list of the drop-in control page on show, once the screen is up. */
    private ListView pageList0() throws Exception {
        host.run(500);
        return pageList();
    }

    private ListView pageList() {
        return (ListView) host.top().findViewById(android.R.id.list) != null
                ? (ListView) host.top().findViewById(android.R.id.list)
                : (ListView) ((com.ixlavio.android.ui.v4.components.PullToRefreshListView)
                        host.top().findViewById(R.id.list)).getRefreshableView();
    }

    @Test
    public void askAFriendForDropInPermission() throws Exception {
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

    @Test
    public void askingWhileTheConnectionIsDownLeavesTheDropInsGridUsable() throws Exception {
        new com.ixlavio.android.util.AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        twoUsers("hoper", "gil", 3);
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(2000);
        Activity main = host.top();
        main.findViewById(R.id.dropinImageButton).performClick();
        host.run(1000);
        android.widget.GridView grid = (android.widget.GridView) ((com.ixlavio.android.ui.v4.components.PullToRefreshGridView)
                main.findViewById(R.id.v4_dropins_popup).findViewById(R.id.dropins_people_grid)).getRefreshableView();
        View request = null;
        for (int i = 0; i < grid.getChildCount() && request == null; i++)
            if (shows(grid.getChildAt(i), "Gil"))
                request = grid.getChildAt(i).findViewById(R.id.people_cell_status);
        assertTrue(host.describe(), request != null && request.getVisibility() == View.VISIBLE);

        // the connection drops; asking gil then sends nothing, and the wait dialog must go
        OncamXmppConnection.getInstance().getConnection().disconnect();
        request.performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.describe(), runUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10));
    }

    /** The second user sends an ad-hoc command of the app's to the given address. */
    private void otherSends(String to, final String node, final String field, final String value) {
        otherSends(to, node, "<field var='" + field + "'><value>" + value + "</value></field>");
    }

    private void otherSends(String to, final String node, final String fields) {
        org.jivesoftware.smack.packet.IQ iq = new org.jivesoftware.smack.packet.IQ() {
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='" + node + "' action='execute'>"
                        + "<x xmlns='jabber:x:data' type='submit'>" + fields + "</x></command>";
            }
        };
        iq.setTo(to);
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        other.sendPacket(iq);
    }

    @Test
    public void askingFromTheDropInsScreenWhileTheConnectionIsDownLeavesItUsable() throws Exception {
        twoUsers("seeker", "ivan", 3);
        host.app().startActivity(new Intent(host.app(), OncamDropinsActivity.class)
                .putExtra("start_in_dropin_on_them", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        tapWhileTheConnectionIsDown(pageList0(), "@ivan", R.id.txt_request);
    }

    @Test
    public void grantingWhileTheConnectionIsDownLeavesTheDropInsScreenUsable() throws Exception {
        twoUsers("keeper", "jill", 3);
        host.app().startActivity(new Intent(host.app(), OncamDropinsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        tapWhileTheConnectionIsDown(pageList0(), "@jill", R.id.img_checkmark);
    }

    // the connection drops; the tap on the person's row then sends nothing, and the wait dialog must go
    private void tapWhileTheConnectionIsDown(final ListView list, final String name, int control) throws Exception {
        assertTrue(host.describe(), runUntil(() -> row(list, name) != null, 10));
        OncamXmppConnection.getInstance().getConnection().disconnect();
        row(list, name).findViewById(control).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.describe(), runUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10));
    }

    @Test
    public void searchingAgainShowsEachPersonFoundOnce() throws Exception {
        BackendState.User[] users = twoUsers("hunter", "quinn", 3);
        for (int i = 10; i < 35; i++)
            pal(users[0], "quarry" + i, 0);
        host.app().startActivity(new Intent(host.app(), OncamDropinsSearchActivity.class)
                .putExtra("search_string", "quarry").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        final ListView list = (ListView) host.top().findViewById(R.id.list);
        // two pages come while the list is at its top
        assertTrue(host.describe(), runUntil(() -> list.getAdapter().getCount() == 20, 10));
        host.run(1000);

        // the same search again, from the top of the list
        host.top().findViewById(R.id.search_menu_item).performClick();
        host.run(300);
        ((TextView) host.top().getWindow().getCurrentFocus()).setText("quarry");
        assertTrue(host.describe(), host.enter());
        host.run(3000);
        java.util.Set<String> names = new java.util.HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertTrue(host.describe(), names.add(((org.jivesoftware.smack.packet.OncamSearchPacket.Item) list.getAdapter().getItem(i)).getName()));
    }

    @Test
    public void aTappedSuggestionSearchesForWhatItSays() throws Exception {
        BackendState.User[] users = twoUsers("chooser", "rhea", 3);
        pal(users[0], "tobin", 3);
        android.widget.SearchView search = openSearchField();
        // two suggestions, both drawn in the drop-down (which leaves its cursor on the last)
        android.database.MatrixCursor suggestions = new android.database.MatrixCursor(
                new String[]{"_id", android.app.SearchManager.SUGGEST_COLUMN_INTENT_DATA});
        suggestions.addRow(new Object[]{0, "rhea"});
        suggestions.addRow(new Object[]{1, "tobin"});
        android.widget.SimpleCursorAdapter adapter = new android.widget.SimpleCursorAdapter(host.top(),
                android.R.layout.simple_list_item_1, suggestions,
                new String[]{android.app.SearchManager.SUGGEST_COLUMN_INTENT_DATA}, new int[]{android.R.id.text1}, 0);
        search.setSuggestionsAdapter(adapter);
        final ListView list = (ListView) host.top().findViewById(R.id.list);
        for (int i = 0; i < adapter.getCount(); i++)
            adapter.getView(i, null, list);

        // a tap on the first one
        android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) host.top().getWindow().getCurrentFocus();
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertTrue(host.describe(), runUntil(() -> row(list, "@rhea") != null, 10));
    }

    private android.widget.SearchView openSearchField() {
        host.app().startActivity(new Intent(host.app(), OncamDropinsSearchActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        host.top().findViewById(R.id.search_menu_item).performClick();
        host.run(300);
        View search = host.top().getWindow().getCurrentFocus();
        while (!(search instanceof android.widget.SearchView))
            search = (View) search.getParent();
        return (android.widget.SearchView) search;
    }

    @Test
    public void aSearchChangedAtOnceShowsOnlyWhatTheNewOneFinds() throws Exception {
        BackendState.User[] users = twoUsers("changer", "ursula", 3);
        pal(users[0], "victor", 3);
        android.widget.SearchView search = openSearchField();

        // "ursula", then at once "victor", before the first answer is in
        search.setQuery("ursula", true);
        search.setQuery("victor", true);
        final ListView list = (ListView) host.top().findViewById(R.id.list);
        assertTrue(host.describe(), runUntil(() -> row(list, "@victor") != null, 10));
        host.run(1000);
        assertEquals(host.describe(), 1, list.getAdapter().getCount());
    }

    @Test
    public void allowingAPersonFoundWhileTheConnectionIsDownShowsThemNotAllowed() throws Exception {
        twoUsers("allower", "wanda", 3);
        openSearchField().setQuery("wanda", true);
        final ListView list = (ListView) host.top().findViewById(R.id.list);
        assertTrue(host.describe(), runUntil(() -> row(list, "@wanda") != null, 10));
        org.jivesoftware.smack.packet.OncamSearchPacket.Item wanda =
                (org.jivesoftware.smack.packet.OncamSearchPacket.Item) list.getAdapter().getItem(0);
        assertEquals("0", wanda.getDropin());
        // the connection drops; the tap then sends nothing
        OncamXmppConnection.getInstance().getConnection().disconnect();
        row(list, "@wanda").findViewById(R.id.list_item_activity_mark).performClick();
        host.run(1000);
        assertEquals("0", wanda.getDropin());
    }

    @Test
    public void grantingARequestWhileTheConnectionIsDownLeavesTheRequestListUsable() throws Exception {
        BackendState.User[] users = twoUsers("lender", "petra", 3);
        otherSends(users[0].id + "@dropincall.chatweb.example", "dropincall", "dropval", "2");
        host.run(1000);
        host.app().startActivity(new Intent(host.app(), OncamDropInMeRequestListActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        final ListView list = (ListView) host.top().findViewById(R.id.list);
        tapWhileTheConnectionIsDown(list, "@petra", R.id.img_checkmark);
        // nothing was granted: petra's request is still listed
        assertTrue(host.describe(), runUntil(() -> row(list, "@petra") != null, 5));
    }

    @Test
    public void aSearchSubmittedAsTheOnMePageOpensLeavesTheDropInsScreenUp() throws Exception {
        twoUsers("looker", "nell", 3);
        host.app().startActivity(new Intent(host.app(), OncamDropinsActivity.class)
                .putExtra("start_in_dropin_on_them", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        host.top().findViewById(R.id.search_menu_item).performClick();
        host.run(300);
        ((TextView) host.top().getWindow().getCurrentFocus()).setText("nell");
        // the "On me" tab, then at once the search, before that page is built
        assertTrue(host.describe(), host.tap("On me"));
        assertTrue(host.describe(), host.enter());
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamDropinsActivity && !host.top().isFinishing());
    }

    @Test
    public void grantAPendingRequestThenTakeItBack() throws Exception {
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

    @Test
    public void dropInOnAFriendWhoAllowsIt() throws Exception {
        BackendState.User[] users = twoUsers("visitor", "dora", 3);
        otherSends(users[0].id + "@perm.chat.example", "perm",
                "<field var='perm'><value>p_dropin</value></field><field var='value'><value>1</value></field>");
        host.run(1000);
        host.app().startActivity(new Intent(host.app(), OncamDropinsActivity.class)
                .putExtra("start_in_dropin_on_them", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        final ListView list = pageList0();
        assertTrue(host.describe(), runUntil(new Callable<Boolean>() {
            public Boolean call() {
                View r = row(list, "@dora");
                return r != null && r.findViewById(R.id.img_mark).getVisibility() == View.VISIBLE;
            }
        }, 10));
        row(list, "@dora").findViewById(R.id.img_mark).performClick();
        host.run(2000);
        assertTrue(host.describe(), host.top() instanceof OncamDropinTransparentActivity);
        assertTrue("dora was not dropped in on", otherGot("type=\"dropin\"", 15));

        // dora's phone joins the call's media room: the host sees her in the room's people and
        // the drop-in stays up past its 60 s wait for her ("not available" before)
        OncamDropinTransparentActivity dropin = (OncamDropinTransparentActivity) host.top();
        new java.net.URL("http://127.0.0.1:" + server.getPort() + "/media/room?call=" + dropin.callId + "&user="
                + users[1].id + "&as=guest&kind=one2one").openStream().close();
        long start = android.os.SystemClock.uptimeMillis();
        while (android.os.SystemClock.uptimeMillis() - start < 65000)
            host.run(1000);
        assertTrue(host.describe(), host.top() == dropin && !dropin.isFinishing());
    }

    @Test
    public void inviteAFriendWhoAllowsItIntoADropIn() throws Exception {
        BackendState.User me = server.getState().createUser("inviter", "inviter@mail.test", "pw");
        BackendState.User quen = pal(me, "quen", 3);
        BackendState.User vera = pal(me, "vera", 3);
        quen.dropInOnMe.put(me.id, "1");
        vera.dropInOnMe.put(me.id, "1");
        signIn(me, quen);
        List<String> veraGot = new ArrayList<String>();
        XMPPConnection veraPhone = TwoPeople.peer(vera, veraGot);
        try {
            host.app().startActivity(new Intent(host.app(), OncamDropinsActivity.class)
                    .putExtra("start_in_dropin_on_them", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            final ListView list = pageList0();
            assertTrue(host.describe(), runUntil(() -> row(list, "@quen") != null
                    && row(list, "@quen").findViewById(R.id.img_mark).getVisibility() == View.VISIBLE, 10));
            row(list, "@quen").findViewById(R.id.img_mark).performClick();
            host.run(2000);
            assertTrue(host.describe(), host.top() instanceof OncamDropinTransparentActivity);
            final OncamDropinTransparentActivity dropin = (OncamDropinTransparentActivity) host.top();
            new java.net.URL("http://127.0.0.1:" + server.getPort() + "/media/room?call=" + dropin.callId + "&user="
                    + quen.id + "&as=guest&kind=one2one").openStream().close();
            host.run(3000);

            // Invite lists vera, who lets me drop in; the invitation reaches her phone
            assertTrue(host.describe(), host.tap("Invite"));
            host.run(500);
            assertTrue(host.describe(), host.tap("Vera Pal"));
            assertTrue(host.describe(), host.tap("Send invitation (1)"));
            assertTrue("vera was not invited", runUntil(() -> TwoPeople.seen(veraGot, "callinvite") != null, 15));
            assertTrue(TwoPeople.seen(veraGot, "callinvite").contains("invitetype=\"dropin\""));
        } finally {
            veraPhone.disconnect();
        }
    }

    @Test
    public void aDropInWhileTheAppIsInTheBackgroundThenMaximisedFromItsNotification() throws Exception {
        new com.ixlavio.android.util.AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        BackendState.User[] users = twoUsers("sleeper", "hank", 3);
        // Android (10 and up) opens no screen that an app in the background starts: the
        // microphone question the drop-in asks meanwhile does not show
        host.holdBack(com.ixlavio.android.ui.dialog.DialogDropInBgChatterPermission.class);
        // the person leaves the main screen with Home
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(2000);
        assertTrue(host.describe(), host.home());
        // hank drops in as the drop-in screen does
        otherSends(users[0].id + "@forward.chatweb.example", "checkdropincall",
                "<field var='content' type='dropin' callid='" + users[1].id + "777'><value>"
                + "{&quot;callType&quot;:&quot;dropin&quot;,&quot;username&quot;:&quot;hank&quot;,"
                + "&quot;firstname&quot;:&quot;Hank&quot;,&quot;lastname&quot;:&quot;Pal&quot;}</value></field>");
        assertTrue("no background drop-in", runUntil(() -> OncamApplication.getInstance().isInDropinService(), 10));
        assertTrue("hank was not answered", otherGot("acceptcall", 15));

        // a tap on its notification opens the app, which maximises the running drop-in
        assertTrue(host.describe(), runUntil(() -> host.openNotification("Drop-in in progress"), 15));
        assertTrue(host.describe(), runUntil(() -> host.top() instanceof OncamDropinTransparentActivity
                && ((OncamDropinTransparentActivity) host.top()).connected, 10));
        assertTrue(host.top().getIntent().getBooleanExtra("from_dropin_service", false));

        // hank ends it as the drop-in host does: the screen closes
        final Activity dropin = host.top();
        otherSends(users[0].id + "@forward.chatweb.example", "checkdropincall",
                "<field var='content' type='endcall' endaction='hostend' callid='" + users[1].id + "777'><value>{}</value></field>");
        assertTrue(host.describe(), runUntil(() -> dropin.isFinishing() || dropin.isDestroyed(), 10));
    }

    /** Touches a view as a finger does: down, then up. */
    private static void touch(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The drop-in values of fan's cells in the grid. */
    private static List<String> fans(android.widget.GridView grid) {
        List<String> dropins = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object cell = grid.getAdapter().getItem(i);
            if (cell instanceof PeopleInfo && "fan".equals(((PeopleInfo) cell).username))
                dropins.add(((PeopleInfo) cell).dropin);
        }
        return dropins;
    }

    @Test
    public void dropInOnAllFollowersFromTheMainScreen() throws Exception {
        new com.ixlavio.android.util.AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        BackendState.User[] users = twoUsers("star", "fan", 3);
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(2000);
        Activity main = host.top();
        assertTrue(host.describe(), main instanceof OncamMainActivity);
        main.findViewById(R.id.dropinImageButton).performClick();
        host.run(1000);
        View popup = main.findViewById(R.id.v4_dropins_popup);
        android.widget.GridView grid = (android.widget.GridView) ((com.ixlavio.android.ui.v4.components.PullToRefreshGridView)
                popup.findViewById(R.id.dropins_people_grid)).getRefreshableView();
        assertTrue(host.describe(), grid.getChildCount() > 1);

        // fan, the last friend not granting, grants: the open grid then holds fan once, as granted
        otherSends(users[0].id + "@perm.chat.example", "perm",
                "<field var='perm'><value>p_dropin</value></field><field var='value'><value>1</value></field>");
        assertTrue(host.describe(), runUntil(() -> fans(grid).contains("2"), 10));
        host.run(2000);
        assertEquals("[2]", fans(grid).toString());
        View av = grid.getChildAt(1).findViewById(R.id.people_cell_avatar);
        touch(av);
        host.run(300);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.bottombar_layout).getVisibility());
        popup.findViewById(R.id.v4_callnow_btn).performClick();
        host.run(2000);
        assertTrue(host.describe(), host.top() instanceof OncamDropinTransparentActivity);
        assertTrue("the follower was not dropped in on", otherGot("dropinfollowers", 15));
    }

    @Test
    public void guestFlagsTheHostAndBlocksHim() throws Exception {
        final BackendState.User[] users = twoUsers("watched", "rude", 3);
        users[0].dropInOnMe.put(users[1].id, "1");
        // the app is open on the drop-in control screen when rude drops in
        host.app().startActivity(new Intent(host.app(), OncamDropinsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        otherSends(users[0].id + "@forward.chatweb.example", "checkdropincall",
                "<field var='content' type='dropin' callid='" + users[1].id + "888'><value>"
                + "{&quot;callType&quot;:&quot;dropin&quot;,&quot;username&quot;:&quot;rude&quot;}</value></field>");
        assertTrue(host.describe(), runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.top() instanceof OncamDropinTransparentActivity;
            }
        }, 10));
        // past the screen's 30 s check for the host's video (about 35 s of the app's clock)
        host.run(7000);
        assertTrue(host.describe(), host.top() instanceof OncamDropinTransparentActivity);

        assertTrue(host.describe(), host.tap("Switch camera"));
        assertTrue(host.describe(), host.tap("Flag"));
        host.run(300);
        assertTrue(host.describe(), host.tap("Block user"));
        assertTrue("not blocked", runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.getState().blockedBy(users[0].id).contains(users[1].id)
                        && !users[0].dropInOnMe.containsKey(users[1].id);
            }
        }, 10));
        assertTrue(host.describe(), runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !(host.top() instanceof OncamDropinTransparentActivity);
            }
        }, 10));
    }
}

package com.ixlavio.android.ui;

import static com.ixlavio.android.ui.PrivateCallTest.attr;
import static com.ixlavio.android.host.TwoPeople.await;
import static com.ixlavio.android.host.TwoPeople.peer;
import static com.ixlavio.android.host.TwoPeople.signIn;
import static com.ixlavio.android.ui.PrivateCallTest.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.AppPreferences;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import backend.BackendState;
import github.ankushsachdeva.emojicon.EmojiconEditText;

/**
 * Going live to one's followers, a follower joining a call that is live, the
 * call's chat and hearts, a call forwarded by a third person, inviting
 * people into a call and following one from its people list, and gifts sent in a call.
 * The other person is a plain XMPP client; signalling goes through the XMPP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
// the class's tests share one sandbox (the native engine loads once a JVM); only the gift test buys
@Config(shadows = LiveCallTest.PaidStore.class, instrumentedPackages = "com.android.vending.billing")
public class LiveCallTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateCallTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PrivateCallTest.stopServer();
    }

    @Test
    public void goingLiveRingsTheFollowersAndEndsForThem() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User gus = state.createUser("gus", "gus@mail.test", "pw");
        BackendState.User hal = state.createUser("hal", "hal@mail.test", "pw");
        state.setFollow(hal.id, gus.id, true);
        AppHost host = signIn(gus);
        List<String> got = new ArrayList<String>();
        XMPPConnection follower = peer(hal, got);

        OncamLiveChat.startFollowersCall(host.app(), null, null);
        host.run(500);
        OncamLiveChat call = (OncamLiveChat) host.top();
        String start = await(host, got, "\"content\" type=\"publiccall\"");
        assertTrue(start, start.contains("calltype=\"init\""));
        assertEquals(call.callId, attr(start, "callid"));
        assertTrue(call.connected);
        assertTrue(call.isHostMode());
        assertEquals(2003, OncamApplication.getInstance().getLiveCallType());

        assertTrue(host.tap("End"));
        String end = await(host, got, "\"content\" type=\"publiccall\" callid=\"" + call.callId + "\" calltype=\"end\"");
        assertTrue(end, end.contains("endaction=\"hostend\""));
        host.run(300);
        assertTrue(call.isFinishing());
        follower.disconnect();
    }

    @Test
    public void joiningALiveCallTellsTheHostAndConnectsAsGuest() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User ida = state.createUser("ida", "ida@mail.test", "pw");
        BackendState.User jon = state.createUser("jon", "jon@mail.test", "pw");
        state.setFollow(jon.id, ida.id, true);
        AppHost host = signIn(jon);
        List<String> got = new ArrayList<String>();
        XMPPConnection liveHost = peer(ida, got);
        String callId = ida.id + "5550001";

        // the calls list's live row: join now
        OncamLiveChat.joinLiveCall(host.app(), ida.id, "ida", null, callId, "publiccall", null);
        host.run(500);
        OncamLiveChat call = (OncamLiveChat) host.top();
        String join = await(host, got, "type=\"joincall\"");
        assertEquals(callId, attr(join, "callid"));
        assertEquals("publiccall", attr(join, "calltype")); // the host's packet handling reads it
        for (int i = 0; i < 50 && !call.connected; i++)
            host.run(100);
        assertTrue(call.connected);
        assertFalse(call.isHostMode());
        assertFalse(call.inIncomingCallScreen);

        // the host ends the call: the guest's screen closes
        signal(liveHost, jon.id, "publiccall", callId, " calltype='end' endaction='hostend'", "");
        for (int i = 0; i < 50 && !call.isFinishing(); i++)
            host.run(100);
        assertTrue(call.isFinishing());
        liveHost.disconnect();
    }

    @Test
    public void chatAndHeartsGoToTheCallsRoom() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User kim = state.createUser("kim", "kim@mail.test", "pw");
        BackendState.User lou = state.createUser("lou", "lou@mail.test", "pw");
        state.setFollow(lou.id, kim.id, true);
        AppHost host = signIn(kim);
        List<String> got = new ArrayList<String>();
        XMPPConnection viewer = peer(lou, got);
        final List<String> likes = new ArrayList<String>();
        host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                likes.add(intent.getStringExtra("who_send"));
            }
        }, new IntentFilter("live_chatroom_heart_like"));
        OncamLiveChat.startFollowersCall(host.app(), null, null);
        host.run(500);
        OncamLiveChat call = (OncamLiveChat) host.top();
        await(host, got, "\"content\" type=\"publiccall\"");
        String room = call.getChatFragment().getRoomName() + "@conference.messaging.example";
        MultiUserChat muc = new MultiUserChat(viewer, room);
        muc.join(String.valueOf(lou.id));

        // the host writes in the chat overlay
        assertTrue(host.tap("Chat"));
        host.run(300);
        EmojiconEditText input = (EmojiconEditText) call.findViewById(R.id.editTextOverlay);
        assertTrue(input.isShown());
        input.requestFocus();
        input.setText("hello viewers");
        assertTrue(host.enter()); // the keyboard's send key
        String sent = await(host, got, "hello viewers");
        assertTrue(sent, sent.contains("groupchat"));
        host.run(300);
        assertTrue(host.describe(), host.describe().contains("  hello viewers\n")); // shown in the call's chat list

        // a viewer's line comes into the host's chat list
        Message line = muc.createMessage();
        line.setBody("hi kim");
        muc.sendMessage(line);
        for (int i = 0; i < 50 && !host.describe().contains("  hi kim\n"); i++)
            host.run(100);
        assertTrue(host.describe(), host.describe().contains("  hi kim\n"));

        // a heart goes to the room as a like
        assertTrue(host.tap("Heart"));
        String heart = await(host, got, "subtype=\"like\"");
        assertTrue(heart, heart.contains(room.split("@")[0]));

        // a viewer's heart comes to the call screen (the room is the app's current room)
        Message like = muc.createMessage();
        like.setSubtype("like");
        muc.sendMessage(like);
        for (int i = 0; i < 50 && !likes.contains(String.valueOf(lou.id)); i++)
            host.run(100);
        assertTrue(String.valueOf(likes), likes.contains(String.valueOf(lou.id)));
        viewer.disconnect();
    }

    @Test
    public void aForwardedCallIsAcceptedAndTheHostToldSo() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User xia = state.createUser("xia", "xia@mail.test", "pw");
        BackendState.User yan = state.createUser("yan", "yan@mail.test", "pw");
        BackendState.User zoe = state.createUser("zoe", "zoe@mail.test", "pw");
        AppHost host = signIn(zoe);
        // zoe is on the main screen when yan forwards xia's live call to her
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(2000);
        List<String> got = new ArrayList<String>();
        XMPPConnection liveHost = peer(xia, got);
        XMPPConnection forwarder = peer(yan, new ArrayList<String>());
        String callId = xia.id + "3330001";

        signal(forwarder, zoe.id, "forwardcall", callId, " hostid='" + xia.id + "'",
                "{\"value_hostUsername\":\"xia\",\"username\":\"yan\"}");
        for (int i = 0; i < 50 && !(host.top() instanceof OncamLiveChat); i++)
            host.run(100);
        OncamLiveChat call = (OncamLiveChat) host.top();
        assertTrue(call.isForwardedCall);
        String screen = host.describe();
        assertTrue(screen, screen.contains("is forwarding you a call by xia"));

        assertTrue(host.tap("Answer"));
        String accept = await(host, got, "type=\"acceptcall\"");
        assertEquals(callId, attr(accept, "callid"));
        for (int i = 0; i < 50 && !call.connected; i++)
            host.run(100);
        assertTrue(call.connected);
        assertFalse(call.isHostMode());
        liveHost.disconnect();
        forwarder.disconnect();
    }

    @Test
    public void theHostInvitesAFavouriteAndFollowsAGuestFromThePeopleList() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User ada = state.createUser("ada", "ada@mail.test", "pw");
        BackendState.User ben = state.createUser("ben", "ben@mail.test", "pw");
        AppHost host = signIn(ada);
        // ben is among ada's favourites in the app's contact cache (as the roster sync keeps it)
        UserContact fav = new UserContact();
        fav.setUserId(ben.id + "@" + OncamXmppConnection.DOMAIN);
        fav.setUserName("ben");
        fav.setFullName("Ben Bell");
        fav.setFirstName("Ben");
        fav.setLastName("Bell");
        fav.setIsOnline("1");
        fav.setSection("1");
        fav.setContactOwner(String.valueOf(ada.id));
        CacheHelper.getInstance(host.app()).getUserContactDao().insert(fav);
        List<String> got = new ArrayList<String>();
        XMPPConnection other = peer(ben, got);

        OncamLiveChat.startFollowersCall(host.app(), null, null);
        host.run(500);
        OncamLiveChat call = (OncamLiveChat) host.top();
        for (int i = 0; i < 50 && !call.connected; i++)
            host.run(100);
        assertTrue(host.tap("Invite"));
        host.run(300);
        String list = host.describe();
        assertTrue(list, list.contains("@ben"));
        ListView people = (ListView) call.findViewById(R.id.favoritesuserlist);
        people.getChildAt(0).performClick();
        call.findViewById(R.id.favoriteslistinvite).performClick();
        String invite = await(host, got, "\"content\" type=\"callinvite\"");
        assertEquals(call.callId, attr(invite, "callid"));
        assertTrue(invite, invite.contains("invitetype=\"publiccall\""));

        // ben (who follows ada) joins the call's media room: he shows in the people list, and
        // ada follows him from it
        state.setFollow(ben.id, ada.id, true);
        new java.net.URL("http://127.0.0.1:" + PrivateCallTest.server.getPort() + "/media/room?call=" + call.callId
                + "&user=" + ben.id + "&as=guest&kind=public").openStream().close();
        for (int i = 0; i < 50 && call.userListAdapter.getCount() < 2; i++)
            host.run(100);
        assertTrue(host.describe(), host.tap("#2 Avatar"));
        host.run(1000);
        String popup = host.describe();
        assertTrue(popup, popup.contains("@ben") && popup.contains("Add video"));
        assertTrue(host.tap("Follow"));
        for (int i = 0; i < 50 && !state.follows(ada.id, ben.id); i++)
            host.run(100);
        assertTrue("ada does not follow ben", state.follows(ada.id, ben.id));
        other.disconnect();
    }

    /** The store, set paid here (its stand-in answers unpaid): it sells each item asked for. */
    @Implements(InAppBillingService.class)
    public static class PaidStore {
        static String payload;

        @Implementation
        protected int isBillingSupported(int apiVersion, String packageName, String type) {
            return InAppBillingService.BILLING_RESPONSE_RESULT_OK;
        }

        @Implementation
        protected Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            payload = developerPayload;
            Bundle answer = new Bundle();
            answer.putInt(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
            answer.putParcelable(InAppBillingService.RESPONSE_BUY_INTENT, PendingIntent.getActivity(
                    RuntimeEnvironment.getApplication(), 0, new Intent("store.purchase"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    @Test
    public void pointsBoughtInACallPayForAGiftSentIntoItsChat() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User max = state.createUser("max", "max@mail.test", "pw");
        BackendState.User nia = state.createUser("nia", "nia@mail.test", "pw");
        state.setFollow(nia.id, max.id, true);
        AppHost host = signIn(max);
        List<String> got = new ArrayList<String>();
        XMPPConnection viewer = peer(nia, got);
        OncamLiveChat.startFollowersCall(host.app(), null, null);
        host.run(500);
        OncamLiveChat call = (OncamLiveChat) host.top();
        await(host, got, "\"content\" type=\"publiccall\"");
        new MultiUserChat(viewer, call.getChatFragment().getRoomName() + "@conference.messaging.example")
                .join(String.valueOf(nia.id));

        // the call's gift list: Buy points, 50 points from the store's purchase screen
        assertTrue(host.tap("Gift"));
        host.run(500);
        assertTrue(host.describe(), host.tap("Buy points"));
        host.run(500);
        assertTrue(host.tap("$0.99"));
        ShadowActivity.IntentSenderRequest purchase = shadowOf(call).getLastIntentSenderRequest();
        shadowOf(call).callOnActivityResult(purchase.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK)
                .putExtra(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA, "{\"orderId\":\"gpa.1\",\"purchaseTime\":1,"
                        + "\"productId\":\"gift_1dollar_50points\",\"developerPayload\":\"" + PaidStore.payload + "\"}"));
        for (int i = 0; i < 50 && state.user(max.id).giftBalance == 0; i++)
            host.run(100);
        assertEquals(50, state.user(max.id).giftBalance);

        // a 10 point gift: paid from the balance on the server, into the call's chat
        assertTrue(host.tap("Gift"));
        host.run(500);
        assertTrue(host.describe(), host.tap("10pts"));
        String gift = await(host, got, "subtype=\"gift\"");
        assertTrue(gift, gift.contains("groupchat"));
        assertEquals(40, state.user(max.id).giftBalance);
        viewer.disconnect();
    }
}

package com.ixlavio.android.Youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.Youtube.ui.YoutubeSearchActivity;
import com.ixlavio.android.Youtube.ui.YoutubeVideoList;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamService;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.usercache.YoutubeVideoDao;
import com.ixlavio.android.usercache.YoutubeVideoDto;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.xmpp.XmppConService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

/**
 * Watching YouTube together: a search on the YouTube screen lists what the YouTube stand-in
 * holds, the picked video comes back to the main screen (its invite popup) and into a call in
 * which it is shared through the call room's pubsub node: a second watcher subscribed to it gets the sync
 * payload, and what he publishes there the call screen's player follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OncamApplication.class)
public class WatchTogetherTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TwoPeople.startBackend();
        System.setProperty("oncam.youtube.url", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stopBackend() {
        System.clearProperty("oncam.youtube.url");
        TwoPeople.stopBackend(server);
    }

    /** Runs the app until the list shows the given number of rows. */
    private static void runUntilListed(AppHost host, ListView list, int rows) {
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < rows); i++)
            host.run(100);
    }

    @Test
    public void searchPickAndWatchTogether() throws Exception {
        BackendState state = server.getState();
        state.addYoutubeVideo("UCsurf", "Surfing at dawn", 1200);
        state.addYoutubeVideo("UCcook", "Cooking pasta", 50);
        state.addYoutubeVideo("UCsurf", "Big wave surfing", 90000);
        BackendState.User ann = state.createUser("ann", "ann@mail.test", "pw");
        final BackendState.User ben = state.createUser("ben", "ben@mail.test", "pw");
        state.setFollow(ben.id, ann.id, true);
        state.setFollow(ann.id, ben.id, true);

        // ann signs in and is connected, as after the sign-in screens
        HTTPServiceAPI.URL = server.getServiceUrl();
        HTTPServiceAPI.DOWNLOAD_URL = server.getDownloadUrl();
        AppHost host = new AppHost();
        // the video list is opened here, for its result to reach the search screen
        host.holdBack(YoutubeVideoList.class);
        host.app().getFSM().dispatchState(AppStateFlow.bindServiceOnlyState);
        host.run(500);
        IOncamService service = host.app().getService();
        TwoPeople.Answer login = new TwoPeople.Answer();
        service.login("ann@mail.test", "pw", login);
        assertTrue(login.done.await(20, TimeUnit.SECONDS));
        OncamApplication.getInstance().getSession().setUserInfo((UserInfo) login.obj);
        host.app().startService(new Intent(host.app(), XmppConService.class));
        for (int i = 0; i < 300 && !OncamXmppConnection.getInstance().isConnectedAndAuthenticated(); i++)
            host.run(100);
        assertTrue("not connected", OncamXmppConnection.getInstance().isConnectedAndAuthenticated());

        // the main screen; the calls page's plus menu opens the search screen for a result
        new AppPreferences().edit().putBoolean("firstOncamBtn", false)
                .putBoolean("showStarterKitTutorialOverlay", false).commit();
        host.holdBack(YoutubeSearchActivity.class);
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(2000);
        Activity main = host.top();
        assertTrue(host.describe(), main instanceof OncamMainActivity);
        main.findViewById(R.id.plusMenuImageView).performClick();
        host.run(500);
        ListView menu = (ListView) main.findViewById(R.id.plusMenuItemListView);
        menu.performItemClick(null, 4, 4); // "Watch videos with friends"
        host.run(300);
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        Intent searchIntent = forResult.intent;
        assertEquals(YoutubeSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        assertEquals(603, forResult.requestCode);

        // the search screen: typing searches as one types
        Activity search = Robolectric.buildActivity(YoutubeSearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.youtubesearch)).setText("surfing");
        ListView found = (ListView) search.findViewById(R.id.youtubevideolist);
        runUntilListed(host, found, 2);
        assertEquals(2, found.getAdapter().getCount());
        assertEquals("Surfing at dawn", ((VideoInfo3) found.getAdapter().getItem(0)).Title);
        assertEquals("Big wave surfing", ((VideoInfo3) found.getAdapter().getItem(1)).Title);

        // a suggestion opens the video list for its title; picking the video there returns it
        found.performItemClick(null, 1, 1);
        Intent listIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        Activity videoList = Robolectric.buildActivity(YoutubeVideoList.class, listIntent).setup().get();
        ListView videos = (ListView) videoList.findViewById(R.id.youtubevideoslist);
        runUntilListed(host, videos, 1);
        assertEquals(1, videos.getAdapter().getCount());
        videos.performItemClick(null, 0, 0);
        assertTrue(videoList.isFinishing());
        shadowOf(search).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(videoList).getResultIntent());
        assertTrue(search.isFinishing());
        Intent picked = shadowOf(search).getResultIntent();
        String videoId = picked.getStringExtra("selectedVideoRetKey");
        assertEquals(state.searchYoutube("big wave").get(0).videoId, videoId);
        assertEquals(0, picked.getIntExtra("requestfrom", -1));

        // the pick comes back to the main screen, which opens its invite popup; in the call to the
        // followers the call screen shares it (ann publishes it) once in the call's room
        shadowOf(main).receiveResult(searchIntent, Activity.RESULT_OK, picked);
        host.run(1500);
        assertTrue(((OncamMainActivity) main).hasYoutubeSelection());
        assertTrue(((OncamMainActivity) main).isPublicPopupShown());
        // (the popup's "all followers" row dispatches 10001, which starts the followers call)
        OncamLiveChat.startFollowersCall(main, videoId, picked.getStringExtra("selectedVideoTitleRetKey"));
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof OncamLiveChat);
        OncamLiveChat call = (OncamLiveChat) host.top();
        assertEquals(videoId, call.getIntent().getStringExtra("youtube_video_id"));
        for (int i = 0; i < 100 && (!call.connected || OncamXmppConnection.getInstance().getCurrentRoomId() == null); i++)
            host.run(100);
        assertTrue(call.connected);
        assertTrue(call.isVideoOwner());

        // ben, a second watcher, subscribes to the room's node: he gets what ann shares
        final String nodePath = "/home/" + call.getChatFragment().getRoomName();
        final List<String> payloads = new ArrayList<String>();
        XMPPConnection other = new XMPPConnection(new ConnectionConfiguration(
                OncamXmppConnection.HOST, OncamXmppConnection.PORT, OncamXmppConnection.DOMAIN));
        other.connect();
        other.login(String.valueOf(ben.id), ben.jabberPassword, "test");
        Node node = new Node(other, nodePath);
        node.addItemEventListener(new ItemEventListener<Item>() {
            public void handlePublishedItems(ItemPublishEvent<Item> items) {
                for (Item item : items.getItems())
                    synchronized (payloads) {
                        payloads.add(((PayloadItem<?>) item).getPayload().toXML());
                    }
            }
        });
        node.subscribe(other.getUser());
        for (int i = 0; i < 100 && payloads.isEmpty(); i++)
            host.run(100);
        assertTrue("no sync payload", !payloads.isEmpty());
        String payload = payloads.get(0);
        assertTrue(payload, payload.contains("<PlayerState>loading</PlayerState>"));
        assertTrue(payload, payload.contains("<VideoId>" + videoId + "</VideoId>"));
        assertTrue(payload, payload.contains("<from>" + ann.id + "</from>"));

        // ben shares a video of his own the same way: ann's player follows him
        final String bensVideo = state.searchYoutube("cooking").get(0).videoId;
        IQ publish = new IQ() {
            public String getChildElementXML() {
                return "<pubsub xmlns='http://jabber.org/protocol/pubsub'><publish node='" + nodePath
                        + "'><item><payload xmlns='oncam:youtube:sync'><PlayerState>loading</PlayerState><VideoId>"
                        + bensVideo + "</VideoId><from>" + ben.id + "</from></payload></item></publish></pubsub>";
            }
        };
        publish.setTo("pubsub." + OncamXmppConnection.DOMAIN);
        publish.setType(IQ.Type.SET);
        other.sendPacket(publish);
        for (int i = 0; i < 100 && !String.valueOf(ben.id).equals(call.getYoutubeManager().getCurrentPublisherId()); i++)
            host.run(100);
        other.disconnect();
        assertEquals(String.valueOf(ben.id), call.getYoutubeManager().getCurrentPublisherId());
        assertEquals(String.valueOf(ben.id), OncamXmppConnection.getInstance().getYtPublisherId());

        // ann ends the call
        assertTrue(host.tap("End"));
        host.run(300);
        assertTrue(call.isFinishing());
    }

    @Test
    public void pickedVideosStayListedAfterOneWithoutViewCount() throws Exception {
        final YoutubeVideoDao dao = YoutubeVideoDao.getInstance(RuntimeEnvironment.getApplication());
        VideoInfo3 noCount = new VideoInfo3();
        noCount.VideoId = "vidNoCount";
        noCount.Title = "Views hidden";
        dao.saveVideoMetadata(YoutubeVideoDto.generateDTO(4242, noCount));
        VideoInfo3 surf = new VideoInfo3();
        surf.VideoId = "vidSurf";
        surf.Title = "Surfing at dawn";
        surf.Count = BigInteger.TEN;
        dao.saveVideoMetadata(YoutubeVideoDto.generateDTO(4242, surf));

        // the saved list is read off the main thread, as the search screen's loader does
        Future<List<VideoInfo3>> saved = Executors.newSingleThreadExecutor().submit(() -> dao.getAllSavedVideoMetadata(4242));
        List<VideoInfo3> videos = saved.get(10, TimeUnit.SECONDS);
        assertTrue(videos.stream().anyMatch(v -> "vidSurf".equals(v.VideoId)));
    }
}

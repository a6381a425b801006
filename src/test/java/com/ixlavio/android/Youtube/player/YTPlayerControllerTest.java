package com.ixlavio.android.Youtube.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.ixlavio.android.OncamApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The player page's callbacks through jsInterface (the WebView runs no script here, so the test
 * calls them as the page does): a video loads its page from the assets, YouTube's or Youku's by
 * its id, and the states the page reports drive the playback listener and the playing window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OncamApplication.class)
public class YTPlayerControllerTest {

    @Test
    public void pageCallbacksDrivePlaybackState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        YTPlayerController player = new YTPlayerController(activity, webView);
        final List<String> heard = new ArrayList<String>();
        player.setPlaybackListener(new PlaybackListener() {
            public void onPlaying() { heard.add("playing"); }
            public void onPaused() { heard.add("paused"); }
            public void onStopped() { heard.add("stopped"); }
            public void onBuffering(boolean isBuffering) { heard.add("buffering"); }
            public void onSeek(int timeMillis) { heard.add("seek"); }
        });
        player.setStateListener(new PlayerStateListener() {
            public void onStateUpdate(int state, float seconds) { heard.add("state " + state); }
            public void onDuration(int seconds) { heard.add("duration " + seconds); }
            public void onPosition(int seconds) { heard.add("position " + seconds); }
            public void onRequestTime() { }
        });

        // an 11-character id is YouTube's: its page, with the id in the base URL
        player.loadVideo("yt000000042");
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl.endsWith("yt_id=yt000000042"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("jsInterface.onPlayerStateChange"));
        // another length is Youku's: its page, with the placeholders filled in
        player.loadVideo("XMTQ2NjA0MzIxMg==");
        String youku = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl.endsWith("yk_id=XMTQ2NjA0MzIxMg=="));
        assertTrue(youku.contains("YOUKU_CLIENT_ID") && !youku.contains("VERSION_TIMESTAMP_SIGNATURE"));

        // the page reports: ready with its duration, playing, a position, paused, ended
        player.setVideoDuration(125.9f);
        player.onPlayerStateChange(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        player.playerStateUpdate(2, 12.7f);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals(12, player.getCurrentSeconds());
        assertEquals(12000, player.getCurrentMillis());
        player.onPlayerStateChange(2);
        player.onPlayerStateChange(7); // not a state the app knows: kept, not told
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, player.playerState);
        assertEquals("[duration 125, playing, state 2, paused]", heard.toString());
    }
}

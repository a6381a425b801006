package com.ixlavio.android.Youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlavio.android.OncamApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.BackendState;

/**
 * A YouTube search lists the matching videos the server holds, with their view counts; the China
 * locale's Youku search asks the server its setting names, and finds one video by its id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OncamApplication.class)
public class VideoSearchTaskTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        BackendState state = new BackendState();
        state.addYoutubeVideo("UCsurf", "Surfing at dawn", 1200);
        state.addYoutubeVideo("UCcook", "Cooking pasta", 50);
        state.addYoutubeVideo("UCsurf", "Big wave surfing", 90000);
        server = BackendServer.start(0, state);
        System.setProperty("oncam.youtube.url", "http://127.0.0.1:" + server.getPort() + "/");
        System.setProperty("oncam.youku.url", "http://127.0.0.1:" + server.getPort() + "/youku/v2/");
    }

    @After
    public void stopBackend() {
        System.clearProperty("oncam.youtube.url");
        System.clearProperty("oncam.youku.url");
        server.stop();
    }

    @Test
    public void searchListsMatchingVideosWithViewCounts() throws Exception {
        final Object[] result = new Object[1];
        Map<String, String> filters = new HashMap<String, String>();
        filters.put("RELEVANCE_FILTER", "YOUTUBE_SEARCH_FILTER_RELEVANCE_VIEW_COUNT");
        new VideoSearchTask(RuntimeEnvironment.getApplication(), false, new ResultCallback() {
            @Override
            public void onResult(Object r) {
                result[0] = r;
            }
        }, "surfing", true, filters).execute();
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(result[0] instanceof List);
        @SuppressWarnings("unchecked")
        List<VideoInfo3> videos = (List<VideoInfo3>) result[0];
        assertEquals(2, videos.size());
        assertEquals("Big wave surfing", videos.get(0).Title);
        assertEquals(BigInteger.valueOf(90000), videos.get(0).Count);
        assertEquals("Surfing at dawn", videos.get(1).Title);
        assertEquals(BigInteger.valueOf(1200), videos.get(1).Count);
        assertTrue(videos.get(1).ThumbnailURL.endsWith(videos.get(1).VideoId + ".jpg"));
    }

    /** Runs a search task and waits for what it hands its callback. */
    private static Object run(VideoSearchTask task, final Object[] result) throws InterruptedException {
        task.execute();
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void youkuSearchOfTheChinaLocaleAsksTheSetServerAndFindsOneVideoById() throws Exception {
        Map<String, String> filters = new HashMap<String, String>();
        filters.put("RELEVANCE_FILTER", "YOUTUBE_SEARCH_FILTER_RELEVANCE_VIEW_COUNT");
        final Object[] found = new Object[1];
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(Object r) {
                found[0] = r;
            }
        };
        @SuppressWarnings("unchecked")
        List<VideoInfo3> videos = (List<VideoInfo3>) run(new YoutubeSearchTask(RuntimeEnvironment.getApplication(),
                false, callback, "surfing", true, filters), found);
        assertEquals(2, videos.size());
        assertEquals("Big wave surfing", videos.get(0).Title);
        assertEquals(BigInteger.valueOf(90000), videos.get(0).Count);

        // by id: the one video, or nothing for an id the catalogue lacks
        String id = videos.get(1).VideoId;
        found[0] = null;
        YoutubeSearchTask byId = new YoutubeSearchTask(RuntimeEnvironment.getApplication(), false, callback, id, true, filters);
        byId.setVideoIdMode(true);
        @SuppressWarnings("unchecked")
        List<VideoInfo3> one = (List<VideoInfo3>) run(byId, found);
        assertEquals(1, one.size());
        assertEquals("Surfing at dawn", one.get(0).Title);
        found[0] = null;
        YoutubeSearchTask unknown = new YoutubeSearchTask(RuntimeEnvironment.getApplication(), false, callback, "XNoSuchVideo", true, filters);
        unknown.setVideoIdMode(true);
        assertTrue(((List<?>) run(unknown, found)).isEmpty());
    }
}

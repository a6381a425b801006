package com.ixlavio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.network.WSCallback;
import com.ixlavio.android.network.WSConfig;
import com.ixlavio.android.network.WSManager;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.util.ParcelableException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

/**
 * The web service path: a call on the bound IOncamService goes through OncamService and the
 * session's MobileClientAPI to the web service stand-in, and its answer comes back on the
 * caller's IOncamHTTPResponse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OncamApplication.class)
public class WebServicePathTest {

    private static BackendServer server;
    private IOncamService service;

    /** Records the one answer a request gets. */
    private static class Answer extends IOncamHTTPResponse.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        boolean success;
        HTTPObject obj;
        HTTPObject[] objects;
        Bundle extra;
        ParcelableException error;

        @Override
        public void onResult(boolean success, HTTPObject obj, Bundle extra) {
            this.success = success;
            this.obj = obj;
            this.extra = extra;
            done.countDown();
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extra) {
            this.success = success;
            this.objects = objects;
            this.extra = extra;
            done.countDown();
        }

        @Override
        public void onError(ParcelableException e) {
            this.error = e;
            done.countDown();
        }

        Answer await() throws InterruptedException {
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void bind() {
        HTTPServiceAPI.URL = server.getServiceUrl();
        HTTPServiceAPI.DOWNLOAD_URL = server.getDownloadUrl();
        OncamService bound = Robolectric.setupService(OncamService.class);
        service = IOncamService.Stub.asInterface(bound.onBind(
                new Intent("com.ixlavio.android.service.OncamService.BIND")));
    }

    @Test
    public void loginReturnsTheUserWithIdAndJabberPassword() throws Exception {
        BackendState.User ann = server.getState().createUser("ann", "ann@mail.test", "secret");

        Answer answer = new Answer();
        service.login("ann@mail.test", "secret", answer);

        UserInfo user = (UserInfo) answer.await().obj;
        assertTrue(answer.success);
        assertEquals(ann.id, (int) user.getUserId());
        assertEquals("ann", user.getUserName());
        assertEquals(ann.jabberPassword, user.getJabberPassword());
    }

    @Test
    public void wrongPasswordReachesOnError() throws Exception {
        server.getState().createUser("bob", "bob@mail.test", "secret");

        Answer answer = new Answer();
        service.login("bob", "not-the-password", answer);

        assertNotNull(answer.await().error);
        assertTrue(answer.error.getException().getMessage().contains("Invalid username or password"));
    }

    @Test
    public void signupRefusesATakenName() throws Exception {
        Answer first = new Answer();
        service.signupOncam("carl", "carl@mail.test", "pw", "Carl", "Doe", 1, 1, 1990, "0", "", "", "", first);
        assertEquals("Successfully Registered.", first.await().extra.getString("response"));

        Answer second = new Answer();
        service.signupOncam("carl", "other@mail.test", "pw", "Carl", "Doe", 1, 1, 1990, "0", "", "", "", second);
        assertEquals("Username already taken.", second.await().extra.getString("response"));
    }

    @Test
    public void followersPageHoldsWhatTheServerHolds() throws Exception {
        BackendState state = server.getState();
        BackendState.User dana = state.createUser("dana", "dana@mail.test", "pw");
        Set<Integer> followers = new HashSet<Integer>();
        for (int i = 0; i < 12; i++) {
            BackendState.User fan = state.createUser("fan" + i, "fan" + i + "@mail.test", "pw");
            state.setFollow(fan.id, dana.id, true);
            followers.add(fan.id);
        }

        Answer page2 = new Answer();
        service.getFollowersList(true, dana.id, OncamApplication.getInstance().getSession(), 2, page2);

        List<HTTPObject> rows = java.util.Arrays.asList(page2.await().objects);
        assertEquals(2, rows.size());
        for (HTTPObject row : rows) {
            assertTrue(followers.contains(((FollowerInfo) row).user_id));
        }
    }

    @Test
    public void aRequestThatReachesNoServerAnswersNoReply() throws Exception {
        final String[] reply = {"none"};
        WSManager request = new WSManager(RuntimeEnvironment.getApplication(), new HashMap<String, Object>());
        request.updateDefaultConfig(new WSConfig("http://127.0.0.1:1", "/"));
        request.registerCallback(new WSCallback() {
            @Override
            public void onResponse(Context context, String serverData) {
                reply[0] = serverData;
            }
        });
        request.execute();
        for (int i = 0; i < 200 && "none".equals(reply[0]); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(reply[0]);
    }
}

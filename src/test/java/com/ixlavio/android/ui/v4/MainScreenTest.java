package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.IOncamService;
import com.ixlavio.android.ui.v4.view.ContactsView2;
import com.ixlavio.android.ui.v4.view.OncamCallsView;
import com.ixlavio.android.ui.v4.view.OncamCameraSpaceView;
import com.ixlavio.android.ui.v4.view.ProfileView;
import com.ixlavio.android.ui.v4.view.RecentChatsView;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.ParcelableException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 12: a signed-in user gets the main screen; its pager holds the five pages, the bottom bar
 * moves between them and the camera page's shortcuts open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private BackendServer server;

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

    @Before
    public void startServer() throws Exception {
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

    @After
    public void stopServer() {
        System.clearProperty("oncam.api.url");
        System.clearProperty("oncam.download.url");
        server.stop();
    }

    @Test
    public void job12_signedInUserMovesThroughTheFiveTabs() throws Exception {
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        AppHost host = new AppHost();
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
}

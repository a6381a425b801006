package com.ixlavio.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.view.Window;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamService;
import com.ixlavio.android.service.OncamService;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.test.AEC;
import com.ixlavio.android.ui.dialog.DialogActivity;
import com.ixlavio.android.ui.v4.OncamCallScreenActivity;
import com.ixlavio.android.ui.v4.OncamCanvasActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamMainCameraActivity;
import com.ixlavio.android.ui.v4.fragments.ComboFragment;
import com.ixlavio.android.ui.v4.fragments.FavoriteContactsFragment;
import com.ixlavio.android.ui.v4.fragments.FavouriteTabsFragment;
import com.ixlavio.android.ui.v4.fragments.FriendListFragment;
import com.ixlavio.android.ui.v4.fragments.HashtagSearchFragment;
import com.ixlavio.android.ui.v4.fragments.HeaderFragment;
import com.ixlavio.android.ui.v4.fragments.LiveCameraFragment;
import com.ixlavio.android.ui.v4.fragments.OncamCallScreenFragment;
import com.ixlavio.android.ui.v4.fragments.OncamCanvasFragment;
import com.ixlavio.android.ui.v4.fragments.OncamRecentsFragment;
import com.ixlavio.android.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;


import backend.BackendServer;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The older screens that no code in the tree opens: each activity opens when started and shows its
 * main view; each unhosted fragment, added to a screen, shows the view its layout gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OlderScreensTest.RealTabHost.class, OlderScreensTest.RealTabSpec.class,
        OlderScreensTest.RealTabActivity.class, OlderScreensTest.HostedActivityManager.class})
public class OlderScreensTest {

    /**
     * Robolectric's own TabHost and TabActivity shadows keep the tabs to themselves; these let
     * Android's code run (the tab widget, each tab's activity in the local activity manager).
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    /** Android's part in a tab: the tab's activity is created, as a child of the tab screen. */
    @Implements(LocalActivityManager.class)
    public static class HostedActivityManager {
        @RealObject
        private LocalActivityManager real;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> child = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            Shadows.shadowOf(child.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
            child.setup();
            return child.get().getWindow();
        }
    }

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("oncam.api.url");
        System.clearProperty("oncam.download.url");
        server.stop();
    }

    private static boolean shown(View v) {
        return v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
    }

    @Test
    public void eachOlderScreenOpensAndShowsItsMainView() throws Exception {
        AppHost host = new AppHost();
        HTTPServiceAPI.URL = server.getServiceUrl();
        HTTPServiceAPI.DOWNLOAD_URL = server.getDownloadUrl();
        // the app holds the bound service, as its screens (MainTabActivity's push registration) read it
        OncamApplication.getInstance().getServiceConnection().onServiceConnected(
                new ComponentName(OncamApplication.getInstance(), OncamService.class),
                Robolectric.setupService(OncamService.class).onBind(new Intent("com.ixlavio.android.service.OncamService.BIND")));
        IOncamService service = OncamApplication.getInstance().getService();
        service.signupOncam("olga", "olga@mail.test", "pw", "Olga", "Old", 1, 1, 1990, "0", "", "", "", new TwoPeople.Answer());
        service.requestSessionToken(0);
        TwoPeople.Answer login = new TwoPeople.Answer();
        service.login("olga@mail.test", "pw", login);
        UserInfo user = (UserInfo) login.await();
        assertNotNull("not signed in", user);
        OncamApplication.getInstance().getSession().setUserInfo(user);
        BackendState.User fay = server.getState().createUser("fay", "fay@mail.test", "pw");
        server.getState().setFollow(fay.id, user.getUserId(), true);
        server.getState().setFollow(user.getUserId(), fay.id, true);
        new AppPreferences().edit().putBoolean("showONButtonTutorialOverlay", false)
                .putBoolean("showStarterKitTutorialOverlay", false).commit();

        // activity, the extras it is started with, its main view (0: a dialog over it; a text: the tag
        // of its fragment)
        Object[][] screens = {
                {MainTabActivity.class, new Intent(), android.R.id.tabhost},
                {OncamOverlay.class, new Intent().putExtra("resource", R.layout.tutorial_oncam_main), R.id.main},
                {OncamVideos.class, new Intent(), R.id.viewContainer},
                {OncamPushnotificationAlert.class, new Intent().putExtra("push_msg", "Ann is on"), R.id.msg},
                {DialogActivity.class, new Intent().putExtra(DialogActivity.MESSAGE_EXTRA, "Hello"), 0},
                {OncamMainCameraActivity.class, new Intent(), R.id.videos},
                {OncamCallScreenActivity.class, new Intent(), "call_screen"},
                {OncamCanvasActivity.class, new Intent(), "canvas"},
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            Activity activity = Robolectric.buildActivity(type, (Intent) screen[1]).setup().get();
            host.run(300);
            String what = type.getSimpleName();
            assertTrue(what + " closed", !activity.isFinishing());
            if (screen[2] instanceof String) {
                Fragment shownFragment = ((FragmentActivity) activity).getSupportFragmentManager()
                        .findFragmentByTag((String) screen[2]);
                assertTrue(what + " hides its fragment", shownFragment != null && shown(shownFragment.getView()));
            } else if ((Integer) screen[2] == 0) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(what + " shows no dialog", dialog != null && dialog.isShowing());
            } else {
                assertTrue(what + " hides its main view", shown(activity.findViewById((Integer) screen[2])));
            }
            if (activity instanceof MainTabActivity) {
                // five tabs, the first one's activity group showing
                assertTrue(((MainTabActivity) activity).getTabWidget().getTabCount() == 5);
                assertTrue(shown(activity.findViewById(android.R.id.tabcontent)));
            }
        }

        // the unhosted fragments, each added to a main screen before it shows (as a layout's
        // fragment is), show the view of their layout
        Object[][] fragments = {
                {new LiveCameraFragment(), 0},
                {new HashtagSearchFragment(), android.R.id.list},
                {new FriendListFragment(), android.R.id.list},
                {new FavouriteTabsFragment(), R.id.v4_oncam_profile_fragment_tabhost},
                {new FavoriteContactsFragment(), android.R.id.list},
                {new ComboFragment(), R.id.spinner},
                {new HeaderFragment(), R.id.oncam_header_caption},
                {new OncamRecentsFragment(), R.id.view_search},
                {new OncamCallScreenFragment(), 0},
                {new OncamCanvasFragment(), 0},
        };
        for (Object[] entry : fragments) {
            Fragment fragment = (Fragment) entry[0];
            ActivityController<OncamMainActivity> screen = Robolectric.buildActivity(OncamMainActivity.class)
                    .create().start().postCreate(null);
            FragmentActivity main = screen.get();
            FrameLayout frame = new FrameLayout(main);
            frame.setId(View.generateViewId());
            ((ViewGroup) main.findViewById(android.R.id.content)).addView(frame, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            main.getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commitNow();
            screen.resume().visible();
            host.run(300);
            String what = fragment.getClass().getSimpleName();
            assertNotNull(what + " has no view", fragment.getView());
            View mainView = (Integer) entry[1] == 0 ? fragment.getView() : fragment.getView().findViewById((Integer) entry[1]);
            assertTrue(what + " hides its main view", shown(mainView));
        }

        // the friend list shows the signed-in user's friend
        ListView friends = ((FriendListFragment) fragments[2][0]).getListView();
        for (int i = 0; i < 50 && friends.getCount() == 0; i++)
            host.run(100);
        assertEquals(1, friends.getCount());
    }

    @Test
    public void platformEchoCancellationRunsWhenCaptureStartsWithItsBoxChecked() {
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                "b1d3a4c0-0000-0000-0000-000000000001", AudioEffect.EFFECT_PRE_PROCESSING, "AEC", "phone"));
        AEC screen = Robolectric.setupActivity(AEC.class);
        ((CheckBox) screen.findViewById(R.id.aec_test_platformAEC)).setChecked(true);
        screen.findViewById(R.id.aec_test_startstopbutton).performClick();
        AudioEffect echoCanceler = ReflectionHelpers.getField(screen, "echoCanceler");
        assertTrue(echoCanceler.getEnabled());
    }
}

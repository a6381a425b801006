package com.ixlavio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.dialog.IntroAgreeDialog;
import com.ixlavio.android.ui.v4.OncamIntroAgreementActivity;
import com.ixlavio.android.ui.v4.OncamIntroSlidesActivity;
import com.ixlavio.android.ui.v4.OncamLoginActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.fragments.FacebookLoginFragment;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.UserInfoPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start the app (first run, and with a stored user); the first-run intro and the
 * licence (read it, agree).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void firstRunShowsIntroThenLicenceThenSignIn() {
        AppHost host = new AppHost();
        host.launch(2000);
        Activity intro = host.top();
        assertTrue(intro instanceof OncamIntroSlidesActivity);
        // shown once: the flag is cleared as the slides open
        assertFalse(new AppPreferences().getBoolean("showStarterKitTutorialOverlay", true));

        ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        host.run(300);
        intro.findViewById(R.id.buttonLetsGetOn).performClick();
        host.run(300);
        assertTrue(host.dialog() instanceof IntroAgreeDialog);

        host.dialog().findViewById(R.id.txt_read).performClick();
        host.run(500);
        Activity licence = host.top();
        assertTrue(licence instanceof OncamIntroAgreementActivity);
        licence.finish();
        host.run(300);
        assertTrue(host.top() instanceof OncamIntroSlidesActivity);

        // agreeing binds the web service and opens the sign-in screen
        host.dialog().findViewById(R.id.txt_agree).performClick();
        host.run(3000);
        assertNotNull(host.app().getService());
        Activity login = host.top();
        assertTrue(host.describe(), login instanceof OncamLoginActivity);
        assertFalse(login.getIntent().getBooleanExtra("loggedIn", true));
        assertTrue(((OncamLoginActivity) login).getSupportFragmentManager().findFragmentByTag("login")
                instanceof FacebookLoginFragment);
    }

    @Test
    public void introSetupButtonStillWorksAfterTheDeviceTurns() {
        ActivityController<OncamIntroSlidesActivity> c = Robolectric.buildActivity(OncamIntroSlidesActivity.class).setup();
        ViewPager pager = (ViewPager) c.get().findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // turning the device rebuilds the screen around the restored setup page
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        c.get().findViewById(R.id.buttonLetsGetOn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof IntroAgreeDialog);
    }

    @Test
    public void laterRunWithoutStoredUserGoesStraightToSignIn() {
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        AppHost host = new AppHost();
        host.launch(3000);
        for (Intent i : host.startedIntents())
            assertFalse(OncamIntroSlidesActivity.class.getName().equals(i.getComponent().getClassName()));
        assertTrue(host.describe(), host.top() instanceof OncamLoginActivity);
        assertFalse(host.top().getIntent().getBooleanExtra("loggedIn", true));
    }

    @Test
    public void storedUserIsResumedOnTheExistingUserScreen() {
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        AppHost host = new AppHost();
        UserInfo stored = new UserInfo(42, "alice", "");
        stored.setRealname("Alice Liddell");
        new UserInfoPrefs(host.app()).saveUserInfo(stored);
        // the main screen after it is the account screens' part
        host.holdBack(OncamMainActivity.class);

        host.launch(3000);
        assertEquals(42, host.app().getSession().getUserId());
        Intent login = null;
        for (Intent i : host.startedIntents())
            if (OncamLoginActivity.class.getName().equals(i.getComponent().getClassName()))
                login = i;
        assertNotNull(login);
        assertTrue(login.getBooleanExtra("loggedIn", false));
    }
}

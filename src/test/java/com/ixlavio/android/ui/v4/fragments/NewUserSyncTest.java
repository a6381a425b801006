package com.ixlavio.android.ui.v4.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.ui.v4.OncamLoginActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamMobileRegistrationActivity;
import com.ixlavio.android.ui.v4.OncamNewUserSyncActivity;
import com.ixlavio.android.ui.v4.OncamSignupActivity;
import com.ixlavio.android.util.AppPreferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import backend.BackendServer;

/**
 * After signing up by email and declining the number at once, the new user chooses how to
 * find friends: Facebook (then on to the main screen) or a mobile number (whose Skip comes back).
 */
@RunWith(RobolectricTestRunner.class)
public class NewUserSyncTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("oncam.api.url");
        server.stop();
    }

    @After
    public void signOutOfFacebook() {
        LoginManager.getInstance().logOut();
    }

    private static void type(AppHost host, int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    private AppHost signUpAndDeclineTheNumber(String name) {
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        AppHost host = new AppHost();
        host.holdBack(OncamMainActivity.class);
        host.launch(3000);
        assertTrue(host.top() instanceof OncamLoginActivity);
        host.tap("Sign in with email");
        host.run(500);
        host.tap("Sign up now");
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof OncamSignupActivity);
        type(host, R.id.v4_oncam_signup_email, name + "@mail.test");
        type(host, R.id.v4_oncam_signup_password, "secret12");
        type(host, R.id.v4_oncam_signup_retype_password, "secret12");
        type(host, R.id.v4_oncam_signup_username, name);
        type(host, R.id.v4_oncam_signup_first_name, "Ivy");
        type(host, R.id.v4_oncam_signup_last_name, "Lee");
        host.tap("Sign up");
        host.run(3000);
        host.tap("OK");
        host.run(3000);
        assertNotNull(host.describe(), host.dialog().findViewById(R.id.dialog_sync_contact_text));
        host.tap("Cancel");
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamNewUserSyncActivity);
        return host;
    }

    @Test
    public void newUserSyncsWithFacebookAndGoesOnToTheMainScreen() {
        AppHost host = signUpAndDeclineTheNumber("ivy");
        assertTrue(host.tap("Sync with Facebook"));
        host.run(1000);
        Dialog d = host.dialog();
        assertNotNull(host.describe(), d);
        assertEquals(host.app().getString(R.string.fb_sync_contacts_success),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        host.tap("OK");
        host.run(500);
        Intent last = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(OncamMainActivity.class.getName(), last.getComponent().getClassName());
    }

    @Test
    public void mobileChoiceOpensRegistrationWhoseSkipComesBackToTheChoice() {
        AppHost host = signUpAndDeclineTheNumber("jon");
        assertTrue(host.tap("Sync with mobile number"));
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamMobileRegistrationActivity);
        assertTrue(shadowOf(host.top()).clickMenuItem(R.id.skip_mobile_registration));
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamNewUserSyncActivity);
    }
}

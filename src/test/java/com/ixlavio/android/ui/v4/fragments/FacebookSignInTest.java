package com.ixlavio.android.ui.v4.fragments;

import android.app.Dialog;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.ui.v4.OncamFacebookEmailActivity;
import com.ixlavio.android.ui.v4.OncamFacebookIntermediateActivity;
import com.ixlavio.android.ui.v4.OncamLoginActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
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

import backend.BackendServer;
import backend.BackendState;

/**
 * Sign in with Facebook. The SDK stand-in signs in its local account, the web stand-in
 * links it to an Oncam user, and a new user is asked to register a mobile number.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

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
    public void resetAccount() {
        System.clearProperty("facebook.account.id");
        System.clearProperty("facebook.account.email");
        LoginManager.getInstance().logOut();
    }

    private AppHost tapFacebook() {
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        AppHost host = new AppHost();
        host.holdBack(OncamMainActivity.class);
        host.launch(3000);
        assertTrue(host.describe(), host.top() instanceof OncamLoginActivity);
        assertTrue(host.tap("Sign in with Facebook"));
        host.run(4000);
        return host;
    }

    private static BackendState.User linkedTo(long facebookId) {
        for (BackendState.User u : server.getState().users.values())
            if (u.facebookId == facebookId)
                return u;
        return null;
    }

    @Test
    public void facebookAccountSignsInIsLinkedAndAskedForAMobileNumber() {
        System.setProperty("facebook.account.id", "100000000000031");
        AppHost host = tapFacebook();

        BackendState.User linked = linkedTo(100000000000031L);
        assertNotNull("the web service linked the Facebook account", linked);
        assertEquals(linked.id, host.app().getSession().getUserId());
        assertTrue(host.describe(), host.top() instanceof OncamFacebookIntermediateActivity);
        Dialog d = host.dialog();
        assertNotNull(host.describe(), d);
        // a new user is asked to register a mobile number (ForceSyncDialog)
        assertNotNull(d.findViewById(R.id.dialog_sync_contact_text));
    }

    @Test
    public void withoutAFacebookEmailTheUserTypesOneAndABadOneIsRefused() {
        System.setProperty("facebook.account.id", "100000000000032");
        System.setProperty("facebook.account.email", "");
        AppHost host = tapFacebook();
        assertTrue(host.describe(), host.top() instanceof OncamFacebookEmailActivity);

        host.top().<TextView>findViewById(R.id.v4_oncam_fb_email).setText("not-an-address");
        assertTrue(host.tap("OK"));
        host.run(300);
        Dialog refused = host.dialog();
        assertEquals(host.app().getString(R.string.email_client_length_zero_alert),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertTrue(host.tap("OK"));
        host.run(300);
        host.top().<TextView>findViewById(R.id.v4_oncam_fb_email).setText("dee@mail.test");
        assertTrue(host.tap("OK"));
        host.run(3000);
        BackendState.User linked = linkedTo(100000000000032L);
        assertNotNull(host.describe(), linked);
        assertEquals("dee@mail.test", linked.email);
        assertTrue(host.describe(), host.top() instanceof OncamFacebookIntermediateActivity);
    }
}

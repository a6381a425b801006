package com.ixlavio.android.ui.v4.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.ui.v4.OncamEmailLoginActivity;
import com.ixlavio.android.ui.v4.OncamForgotPassActivity;
import com.ixlavio.android.ui.v4.OncamLoginActivity;
import com.ixlavio.android.util.AppPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

/**
 * Reset a password. The reset screen (OncamForgotPassActivity, which no screen of the app
 * opens: the sign-in screen's link opens the recovery web page) asks the web service to send a
 * reminder; a malformed address and an unknown one are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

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

    private static String message(AppHost host) {
        Dialog d = host.dialog();
        assertNotNull(host.describe(), d);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void send(AppHost host, String address) {
        ((EditText) host.top().findViewById(R.id.v4_oncam_signin_password_reset_address)).setText(address);
        assertTrue(host.tap("Continue"));
        host.run(2000);
    }

    @Test
    public void resetIsSentForAKnownAddressAndRefusedOtherwise() {
        server.getState().createUser("kim", "kim@mail.test", "secret12");
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        AppHost host = new AppHost();
        host.launch(3000);
        assertTrue(host.top() instanceof OncamLoginActivity);
        host.tap("Sign in with email");
        host.run(500);
        // the sign-in screen's link goes to the recovery web page
        assertTrue(host.tap("Forgot password?"));
        host.run(300);
        Intent page = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());

        host.app().startActivity(new Intent(host.app(), OncamForgotPassActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof OncamForgotPassActivity);

        send(host, "kim@");
        assertEquals(host.app().getString(R.string.invalid_email_phone_alert), message(host));
        host.tap("OK");
        host.run(300);

        send(host, "nobody@mail.test");
        assertEquals(host.app().getString(R.string.email_id_not_in_db_alert), message(host));
        host.tap("OK");
        host.run(300);

        send(host, "kim@mail.test");
        assertEquals(host.app().getString(R.string.email_password_reset_alert), message(host));
        host.tap("OK");
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof OncamEmailLoginActivity);
    }
}

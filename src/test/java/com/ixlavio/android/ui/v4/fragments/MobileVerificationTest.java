package com.ixlavio.android.ui.v4.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.ui.v4.OncamEmailLoginActivity;
import com.ixlavio.android.ui.v4.OncamLoginActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamMobileRegistrationActivity;
import com.ixlavio.android.ui.v4.OncamVerificationCodeActivity;
import com.ixlavio.android.util.AppPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import backend.BackendState;

/**
 * A user signed in by email without a verified number registers one (country code and
 * number, confirmed) and verifies it with the code the stand-in sent; a wrong code and a number in
 * use by someone else are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileVerificationTest {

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

    private static void type(AppHost host, int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    /** Signs the user in by email and accepts the offer to register a number. */
    private AppHost openMobileRegistration(String email) {
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        AppHost host = new AppHost();
        host.holdBack(OncamMainActivity.class);
        host.launch(3000);
        assertTrue(host.describe(), host.top() instanceof OncamLoginActivity);
        host.tap("Sign in with email");
        host.run(500);
        assertTrue(host.top() instanceof OncamEmailLoginActivity);
        type(host, R.id.v4_oncam_signin_with_email_address, email);
        type(host, R.id.v4_oncam_signin_with_email_password, "secret12");
        host.tap("Continue");
        host.run(3000);
        assertNotNull(host.describe(), host.dialog().findViewById(R.id.dialog_sync_contact_text));
        host.tap("OK");
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamMobileRegistrationActivity);
        return host;
    }

    private void sendNumber(AppHost host, String number) {
        type(host, R.id.edit_phone_number, number);
        assertTrue(host.tap("Done"));
        host.run(300);
        assertEquals("1" + number, ((TextView) host.dialog().findViewById(R.id.text_number)).getText().toString());
        assertTrue(host.tap("Yes"));
        host.run(2000);
    }

    @Test
    public void numberIsVerifiedWithTheSentCodeAfterAWrongOne() {
        BackendState.User fay = server.getState().createUser("fay", "fay@mail.test", "secret12");
        AppHost host = openMobileRegistration("fay@mail.test");
        sendNumber(host, "5550101");
        assertTrue(host.describe(), host.top() instanceof OncamVerificationCodeActivity);
        String code = fay.pendingMobileToken;
        assertNotNull(code);

        type(host, R.id.verification_code, code.equals("0000") ? "1111" : "0000");
        assertTrue(host.tap("Verify code"));
        host.run(2000);
        assertEquals(host.app().getString(R.string.oncam_invalidmobiletoken), message(host));
        assertFalse(fay.phoneVerified);
        host.tap("OK");
        host.run(300);

        type(host, R.id.verification_code, code);
        assertTrue(host.tap("Verify code"));
        host.run(2000);
        assertEquals(host.app().getString(R.string.phone_reg_success), message(host));
        assertTrue(fay.phoneVerified);
        assertEquals("15550101", fay.phoneNumber);
        host.tap("OK");
        host.run(300);
        assertEquals(host.app().getString(R.string.contact_import_perm), message(host));
        host.tap("Cancel");
        host.run(500);
        Intent last = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(OncamMainActivity.class.getName(), last.getComponent().getClassName());
    }

    @Test
    public void emptyNumberAndANumberInUseAreRefused() {
        BackendState.User gus = server.getState().createUser("gus", "gus@mail.test", "secret12");
        server.getState().createUser("hal", "hal@mail.test", "secret12").phoneNumber = "15550202";
        AppHost host = openMobileRegistration("gus@mail.test");

        assertTrue(host.tap("Done"));
        host.run(300);
        assertEquals(host.app().getString(R.string.popup_please_enter_number), message(host));
        host.tap("OK");
        host.run(300);

        sendNumber(host, "5550202");
        assertEquals(host.app().getString(R.string.popup_number_in_use), message(host));
        assertTrue(host.top() instanceof OncamMobileRegistrationActivity);
        assertEquals(null, gus.pendingMobileToken);
    }
}

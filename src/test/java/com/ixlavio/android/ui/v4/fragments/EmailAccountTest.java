package com.ixlavio.android.ui.v4.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.ui.v4.OncamEmailLoginActivity;
import com.ixlavio.android.ui.v4.OncamLoginActivity;
import com.ixlavio.android.ui.v4.OncamSignupActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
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
import backend.BackendState;

/**
 * Resume a stored session ("continue as"), sign in by email (empty fields, a wrong password) and register by email (the
 * password typed twice, a name already taken), from the sign-in screen against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {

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

    private AppHost openEmailSignIn() {
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        AppHost host = new AppHost();
        host.launch(3000);
        assertTrue(host.describe(), host.top() instanceof OncamLoginActivity);
        assertTrue(host.tap("Sign in with email"));
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof OncamEmailLoginActivity);
        return host;
    }

    private static String message(AppHost host) {
        Dialog d = host.dialog();
        assertNotNull(host.describe(), d);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void type(AppHost host, int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        server.getState().createUser("ann", "ann@mail.test", "secret12");
        AppHost host = openEmailSignIn();

        assertTrue(host.tap("Continue"));
        host.run(300);
        assertEquals(host.app().getString(R.string.login_alert), message(host));
        host.tap("OK");

        type(host, R.id.v4_oncam_signin_with_email_address, "ann@mail.test");
        type(host, R.id.v4_oncam_signin_with_email_password, "wrongpass");
        assertTrue(host.tap("Continue"));
        host.run(3000);
        assertEquals("Invalid username or password.", message(host));
        assertTrue(host.top() instanceof OncamEmailLoginActivity);
    }

    @Test
    public void passwordsMustMatchAndATakenNameIsRefused() {
        server.getState().createUser("bob", "bob@mail.test", "secret12");
        AppHost host = openEmailSignIn();
        assertTrue(host.tap("Sign up now"));
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof OncamSignupActivity);

        type(host, R.id.v4_oncam_signup_email, "bob2@mail.test");
        type(host, R.id.v4_oncam_signup_password, "secret12");
        type(host, R.id.v4_oncam_signup_retype_password, "secret13");
        type(host, R.id.v4_oncam_signup_username, "bob");
        type(host, R.id.v4_oncam_signup_first_name, "Bob");
        type(host, R.id.v4_oncam_signup_last_name, "Lee");
        assertTrue(host.tap("Sign up"));
        host.run(300);
        assertEquals(host.app().getString(R.string.pass_not_equal), message(host));
        host.tap("OK");

        type(host, R.id.v4_oncam_signup_retype_password, "secret12");
        assertTrue(host.tap("Sign up"));
        host.run(3000);
        assertEquals("Username already taken.", message(host));
        assertTrue(host.top() instanceof OncamSignupActivity);
    }

    @Test
    public void userSignedInByEmailIsResumedOntoTheMainScreen() {
        BackendState.User cy = server.getState().createUser("cy", "cy@mail.test", "secret12");
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false)
                .putInt("signedInByEmailUserId", cy.id).putString("signedInByEmailName", "Cy Young").commit();
        AppHost host = new AppHost();
        // the main screen itself is the main screen's part
        host.holdBack(OncamMainActivity.class);
        host.launch(4000);

        assertTrue(host.describe(), host.top() instanceof OncamLoginActivity);
        assertTrue(host.top().getIntent().getBooleanExtra("loggedIn", false));
        TextView continueAs = (TextView) host.top().findViewById(R.id.v4_oncam_signin_existing_continue_as);
        assertEquals("Continue as Cy Young", continueAs.getText().toString());
        // continuing fetched the profile into the session, then opened the main screen
        assertEquals(cy.id, host.app().getSession().getUserId());
        Intent last = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(OncamMainActivity.class.getName(), last.getComponent().getClassName());
    }
}

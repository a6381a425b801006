package com.ixlavio.android.ui.v4.fragments;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.ui.OncamSplash;
import com.ixlavio.android.ui.v4.OncamEmailLoginActivity;
import com.ixlavio.android.ui.v4.OncamLoginActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamMobileRegistrationActivity;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.xmpp.XmppConService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import backend.BackendServer;
import backend.BackendState;
import backend.XmppServer;

/**
 * Sign out. The log-off state tells the web service (signOutWithGCM), unbinds, clears the
 * stored data and relaunches the app in a new process; in China a sign-in of the same user on
 * another device logs this one out through the XMPP logout headline.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private static BackendServer server;
    private static XmppServer xmpp;
    private static SecurityManager before;
    /** The process end the app asks for (System.exit) is held, so the test runs on. */
    private static volatile boolean exited;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        xmpp = TwoPeople.startXmpp(server);
        before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exited = true;
                throw new SecurityException("exit held by the test");
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        System.setSecurityManager(before);
        System.clearProperty("oncam.api.url");
        xmpp.stop();
        server.stop();
    }

    /** Runs the app until it asked to end its process. */
    private static boolean runUntilExit(AppHost host, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!exited && System.currentTimeMillis() < end) {
            try {
                host.run(200);
            } catch (SecurityException e) {
                // the exit, thrown on the main thread
            }
        }
        return exited;
    }

    private static void assertSignedOutAndRelaunched(AppHost host) {
        assertEquals(0, host.app().getSession().getUserId());
        AppPreferences prefs = new AppPreferences();
        assertEquals(-1, prefs.getInt("signedInByEmailUserId", -1));
        assertFalse(prefs.getBoolean("showStarterKitTutorialOverlay", true));
        assertFalse(shadowOf(host.app()).getUnboundServiceConnections().isEmpty());
        // asked for just before the process end
        Intent relaunch = null;
        for (Intent i; (i = shadowOf(host.app()).getNextStartedActivity()) != null; )
            relaunch = i;
        assertEquals(OncamSplash.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void signOutTellsTheServerClearsTheDataAndRelaunches() {
        BackendState.User max = server.getState().createUser("max", "max@mail.test", "secret12");
        BackendState.Device device = new BackendState.Device();
        device.userId = max.id;
        device.imei = "GCM-max";
        server.getState().devices.add(device);
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false)
                .putString("gcmRegisteredId", "GCM-max").commit();
        exited = false;
        AppHost host = new AppHost();
        host.holdBack(OncamMainActivity.class);
        host.launch(3000);
        assertTrue(host.top() instanceof OncamLoginActivity);
        host.tap("Sign in with email");
        host.run(500);
        assertTrue(host.top() instanceof OncamEmailLoginActivity);
        ((EditText) host.top().findViewById(R.id.v4_oncam_signin_with_email_address)).setText("max@mail.test");
        ((EditText) host.top().findViewById(R.id.v4_oncam_signin_with_email_password)).setText("secret12");
        host.tap("Continue");
        host.run(3000);
        host.tap("OK");
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamMobileRegistrationActivity);
        assertEquals(max.id, host.app().getSession().getUserId());

        assertTrue(host.tap("Log in with a different account"));
        assertTrue("no exit", runUntilExit(host, 15));
        assertFalse("the server was told", device.notificationsOn);
        assertSignedOutAndRelaunched(host);
    }

    @Test
    public void signingInOnAnotherDeviceLogsThisOneOutOnlyInChina() throws Exception {
        BackendState.User ned = server.getState().createUser("ned", "ned@mail.test", "secret12");
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false)
                .putInt("signedInByEmailUserId", ned.id).putString("signedInByEmailName", "Ned")
                .putString("signedInByEmailJabber", ned.jabberPassword).commit();
        exited = false;
        AppHost host = new AppHost();
        host.holdBack(OncamMainActivity.class);
        host.launch(4000);
        assertEquals(ned.id, host.app().getSession().getUserId());
        host.app().startService(new Intent(host.app(), XmppConService.class));
        for (int i = 0; i < 100 && !OncamXmppConnection.getInstance().isConnectedAndAuthenticated(); i++)
            host.run(200);
        assertTrue("not connected", OncamXmppConnection.getInstance().isConnectedAndAuthenticated());

        // outside China the headline is ignored
        XMPPConnection elsewhere = new XMPPConnection(new ConnectionConfiguration(
                OncamXmppConnection.HOST, OncamXmppConnection.PORT, OncamXmppConnection.DOMAIN));
        elsewhere.connect();
        elsewhere.login(String.valueOf(ned.id), ned.jabberPassword, "other-phone");
        assertFalse(runUntilExit(host, 3));
        assertEquals(ned.id, host.app().getSession().getUserId());
        elsewhere.disconnect();

        shadowOf((TelephonyManager) host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        elsewhere = new XMPPConnection(new ConnectionConfiguration(
                OncamXmppConnection.HOST, OncamXmppConnection.PORT, OncamXmppConnection.DOMAIN));
        elsewhere.connect();
        elsewhere.login(String.valueOf(ned.id), ned.jabberPassword, "other-phone");
        try {
            assertTrue("no exit", runUntilExit(host, 15));
        } finally {
            elsewhere.disconnect();
            OncamXmppConnection.getInstance().getConnection().disconnect();
        }
        assertSignedOutAndRelaunched(host);
    }
}

package com.ixlavio.android.ui.v4.people;

import android.app.Activity;
import android.content.Intent;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.xmpp.XmppConService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.XmppServer;

import static org.junit.Assert.assertTrue;

/**
 * What the people tests share: the backend stand-in in-process for each class, signing a user in
 * as the main screen does, opening a screen, and closing what a test opened.
 */
public abstract class PeopleTestBase {

    protected static BackendServer server;
    protected static XmppServer xmpp;
    protected AppHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
        xmpp = TwoPeople.startXmpp(server);
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("oncam.api.url");
        System.clearProperty("oncam.download.url");
        xmpp.stop();
        server.stop();
    }

    @After
    public void closeScreens() {
        closeAll(host);
    }

    /** Starts the app, signs in through the bound service and connects XMPP as the main screen does. */
    static AppHost signIn(String name) throws Exception {
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        AppHost host = new AppHost();
        host.launch(1000);
        for (int i = 0; i < 50 && host.app().getService() == null; i++)
            host.run(200);
        TwoPeople.Answer login = new TwoPeople.Answer();
        host.app().getService().requestSessionToken(0);
        host.app().getService().login(name + "@mail.test", "pw", login);
        assertTrue(login.done.await(20, TimeUnit.SECONDS));
        UserInfo user = (UserInfo) login.obj;
        OncamApplication.getInstance().getSession().setUserInfo(user);
        // (re)connects the process-wide connection for this user, as XmppConService does
        host.app().startService(new Intent(host.app(), XmppConService.class));
        for (int i = 0; i < 100 && !connectedAs(user.getUserId()); i++)
            host.run(300);
        assertTrue("no XMPP", connectedAs(user.getUserId()));
        return host;
    }

    private static boolean connectedAs(int userId) {
        OncamXmppConnection xmpp = OncamXmppConnection.getInstance();
        return xmpp.isConnectedAndAuthenticated() && xmpp.getConnection().getUser() != null
                && xmpp.getConnection().getUser().startsWith(userId + "@");
    }

    /** Closes the screens a test opened, so the app's singletons don't keep them for the next. */
    static void closeAll(AppHost host) {
        if (host == null)
            return;
        for (Activity top; (top = host.top()) != null; )
            top.finish();
    }

    static Activity open(AppHost host, Class<? extends Activity> screen, Intent extras, int millis) {
        host.app().startActivity(new Intent(extras).setClass(host.app(), screen)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(millis);
        return host.top();
    }
}

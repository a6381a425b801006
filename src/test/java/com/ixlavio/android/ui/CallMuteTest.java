package com.ixlavio.android.ui;

import static com.ixlavio.android.host.TwoPeople.await;
import static com.ixlavio.android.host.TwoPeople.peer;
import static com.ixlavio.android.host.TwoPeople.signIn;
import static com.ixlavio.android.ui.PrivateCallTest.signal;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.util.AppPreferences;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendState;

/**
 * Muting public calls for a while from one's profile (BlockCallDialog through
 * PublicCallMuteController): a followed host's going live then rings the other followers only.
 */
@RunWith(RobolectricTestRunner.class)
public class CallMuteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateCallTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PrivateCallTest.stopServer();
    }

    /** Signs in, opens the profile page of the main screen and taps a mute option: the dialog shows. */
    private static AppHost openMuteDialog(BackendState.User user, int option) throws Exception {
        AppHost host = signIn(user);
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(2000);
        Activity main = host.top();
        main.findViewById(R.id.bottomMeImageButton).performClick();
        host.run(500);
        main.findViewById(option).performClick();
        host.run(500);
        return host;
    }

    /** Drop-ins muted for ten minutes (OK's default): the server's answer keeps ten minutes left. */
    @Test
    public void dropinsMutedForTenMinutesShowTenMinutesLeft() throws Exception {
        AppHost host = openMuteDialog(PrivateCallTest.server.getState().createUser("dee", "dee@mail.test", "pw"),
                R.id.muteDropinsProfileOption);
        assertTrue(host.tap("OK"));
        host.run(2000);
        String shown = host.describe();
        assertTrue(shown, shown.contains("0H 09M"));
    }

    @Test
    public void publicCallsMutedForTenMinutesDoNotRing() throws Exception {
        BackendState state = PrivateCallTest.server.getState();
        BackendState.User abe = state.createUser("abe", "abe@mail.test", "pw");
        BackendState.User bea = state.createUser("bea", "bea@mail.test", "pw");
        BackendState.User cyd = state.createUser("cyd", "cyd@mail.test", "pw");
        state.setFollow(bea.id, abe.id, true);
        state.setFollow(cyd.id, abe.id, true);
        AppHost host = openMuteDialog(bea, R.id.mutePublicCallsProfileOption);
        String dialog = host.describe();
        assertTrue(dialog, dialog.contains("Mute public calls for"));
        assertTrue(dialog, dialog.contains("12 hours"));
        assertTrue(host.tap("OK"));
        host.run(1000);

        // abe goes live: cyd is rung, bea (muted) is not
        List<String> got = new ArrayList<String>();
        XMPPConnection other = peer(cyd, got);
        XMPPConnection liveHost = peer(abe, new ArrayList<String>());
        signal(liveHost, abe.id, "publiccall", abe.id + "2220001", " calltype='init'", "{\"username\":\"abe\"}");
        await(host, got, "\"content\" type=\"publiccall\"");
        host.run(1000);
        assertFalse(host.describe(), host.top() instanceof OncamLiveChat);
        other.disconnect();
        liveHost.disconnect();
    }
}

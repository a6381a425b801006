package com.ixlavio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.NotificationInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamService;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import backend.BackendServer;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen asks to turn push notifications on and registers the device's
 * GCM id with the stand-in (or, declined twice, stops asking); a push the stand-in sends (someone
 * follows the user) comes through the GCM stand-in to PushHandler, which posts a notification
 * whose tap opens the app on the follower's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private BackendServer server;
    private AppHost host;
    private UserInfo user;

    @Before
    public void openMainScreen() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
        System.setProperty("gcm.server.url", "http://127.0.0.1:" + server.getPort() + "/gcm/");
        for (int tries = 0; tries < 60; tries++) {
            try {
                server.startXmpp(5222);
                break;
            } catch (java.net.BindException e) {
                Thread.sleep(500);
            }
        }
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        host = new AppHost();
        host.launch(3000);
        IOncamService service = host.app().getService();
        service.signupOncam("pia", "pia@mail.test", "pw", "Pia", "Moss", 1, 1, 1990, "0", "", "", "", new TwoPeople.Answer());
        Thread.sleep(1000);
        service.requestSessionToken(0);
        TwoPeople.Answer login = new TwoPeople.Answer();
        service.login("pia@mail.test", "pw", login);
        user = (UserInfo) login.await();
        OncamApplication.getInstance().getSession().setUserInfo(user);
        new AppPreferences().edit().putInt("signedInByEmailUserId", user.getUserId())
                .putString("signedInByEmailName", "Pia Moss")
                .putString("signedInByEmailJabber", user.getJabberPassword()).commit();
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(3000);
        assertTrue(host.describe(), host.top() instanceof OncamMainActivity);
    }

    @After
    public void stopServer() {
        for (String key : new String[]{"oncam.api.url", "oncam.download.url", "gcm.server.url"})
            System.clearProperty(key);
        server.stop();
    }

    private BackendState.Device device() {
        synchronized (server.getState()) {
            for (BackendState.Device d : server.getState().devices)
                if (d.userId == user.getUserId() && d.deviceToken != null && !d.deviceToken.isEmpty())
                    return d;
        }
        return null;
    }

    /**
     * Answers the push alert showing the given message (other dialogs, e.g. the contact sync's,
     * may show over it): DialogInterface.BUTTON_POSITIVE turns push on, BUTTON_NEGATIVE declines.
     */
    private void answerPushAlert(int message, int button) {
        host.run(300);
        String text = host.app().getString(message);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            android.widget.TextView m = (android.widget.TextView) d.findViewById(android.R.id.message);
            if (d.isShowing() && d instanceof AlertDialog && m != null && text.equals(m.getText().toString())) {
                ((AlertDialog) d).getButton(button).performClick();
                return;
            }
        }
        throw new AssertionError("no push alert \"" + text + "\"\n" + host.describe());
    }

    /** A web service call as another user's app makes it; returns the answer. */
    private String web(String method, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.getServiceUrl() + "?method=" + method).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        return new java.util.Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private List<Notification> awaitNotifications() {
        NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        for (int i = 0; i < 50 && shown.isEmpty(); i++) {
            host.run(200);
            shown = shadowOf(manager).getAllNotifications();
        }
        return shown;
    }

    @Test
    public void aCallersNotificationCanBePassedOnInAParcel() {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        new NotificationInfo("7", "ned").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("ned", NotificationInfo.CREATOR.createFromParcel(parcel).username);
    }

    @Test
    public void whileTheAppIsOpenOnlyAMissedCallIsAnnounced() throws Exception {
        answerPushAlert(R.string.v4_pushnotification_alert1_msg, DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 30 && device() == null; i++)
            host.run(200);
        BackendState.User ned = server.getState().createUser("ned", "ned@mail.test", "pw");
        web("setFollowState", "userId=" + ned.id + "&followId=" + user.getUserId() + "&state=true");
        // the follow is pushed but not announced over the open app
        for (int i = 0; i < 10; i++)
            host.run(200);
        assertTrue(server.getState().pushes.isEmpty());
        String callId = web("startPrivateCall", "callerId=" + ned.id + "&receiverId=" + user.getUserId()).replaceAll("\\D", "");
        web("cancelPrivateCall", "privateCallId=" + callId + "&ownerUserId=" + ned.id);

        List<Notification> shown = awaitNotifications();
        assertEquals(1, shown.size());
        assertEquals("Missed call from ned", shadowOf(shown.get(0)).getContentText().toString());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(ned.id, tap.getIntArrayExtra("userids")[0]);
    }

    @Test
    public void turningPushOnRegistersTheDevice() throws Exception {
        answerPushAlert(R.string.v4_pushnotification_alert1_msg, DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 30 && !new AppPreferences().getBoolean("gcmRegistered", false); i++)
            host.run(200);
        assertTrue(new AppPreferences().getBoolean("gcmRegistered", false));
        String regId = GCMRegistrar.getRegistrationId(host.app());
        assertFalse(regId.isEmpty());
        assertEquals(regId, device().deviceToken);
        assertEquals("Android", device().osVersion);
        assertEquals(regId, new AppPreferences().getString("gcmRegisteredId", null));
    }

    @Test
    public void decliningTwiceStopsAsking() throws Exception {
        answerPushAlert(R.string.v4_pushnotification_alert1_msg, DialogInterface.BUTTON_NEGATIVE);
        answerPushAlert(R.string.v4_pushnotification_alert2_msg, DialogInterface.BUTTON_NEGATIVE);
        host.run(300);
        AppPreferences prefs = new AppPreferences();
        assertTrue(prefs.getBoolean("dontAskRegisterPush", false));
        assertFalse(prefs.getBoolean("pushActive", true));
        assertFalse(prefs.getBoolean("gcmRegistered", false));
    }

    @Test
    public void aFollowPushOpensTheAppOnTheFollowersProfile() throws Exception {
        answerPushAlert(R.string.v4_pushnotification_alert1_msg, DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 30 && device() == null; i++)
            host.run(200);
        // the app is closed: no screen of it is left
        while (host.top() != null)
            host.top().finish();
        host.run(500);

        // someone follows the user through the web service; the stand-in pushes it to the device
        BackendState.User ned = server.getState().createUser("ned", "ned@mail.test", "pw");
        web("setFollowState", "userId=" + ned.id + "&followId=" + user.getUserId() + "&state=true");

        List<Notification> shown = awaitNotifications();
        assertEquals(1, shown.size());
        assertEquals("ned follows you", shadowOf(shown.get(0)).getContentText().toString());

        // the tap opens the launcher with the push; the app signs the user back in and shows the follower
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("gcm_parameter", false));
        host.app().startActivity(tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity top = null;
        for (int i = 0; i < 100 && !(top instanceof OncamProfileActivity); i++) {
            host.run(200);
            top = host.top();
        }
        assertTrue(host.describe(), top instanceof OncamProfileActivity);
        assertEquals(ned.id, top.getIntent().getIntExtra("userid", -1));
    }

    @Test
    public void aDropinPushWithoutCallIdIsAnnouncedWhileTheAppIsClosed() throws Exception {
        answerPushAlert(R.string.v4_pushnotification_alert1_msg, DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 30 && device() == null; i++)
            host.run(200);
        while (host.top() != null)
            host.top().finish();
        host.run(500);

        BackendState.User ned = server.getState().createUser("ned", "ned@mail.test", "pw");
        server.getState().push(user.getUserId(), ned.id, "dropin", "ned drops in", null);
        List<Notification> shown = awaitNotifications();
        assertEquals(1, shown.size());
        assertEquals("ned drops in", shadowOf(shown.get(0)).getContentText().toString());
    }
}

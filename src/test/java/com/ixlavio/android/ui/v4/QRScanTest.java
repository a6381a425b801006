package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.xmpp.CommandQueueManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import backend.BackendServer;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 40: join a group or open a profile from a QR code. A signed-up user scans (here: picks an
 * image of) the code of a private group another user owns, or of a user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRScanTest {

    private BackendServer server;
    private AppHost host;
    private BackendState.User me, pal;
    private BackendState.Group group;
    private XMPPConnection other;
    private final List<Message> palGot = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
        System.setProperty("oncam.download.url", server.getDownloadUrl());
        for (int tries = 0; ; tries++) {
            try {
                server.startXmpp(5222);
                break;
            } catch (java.net.BindException e) {
                if (tries == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
        BackendState state = server.getState();
        me = state.createUser("ann", "ann@mail.test", "pw");
        pal = state.createUser("bob", "bob@mail.test", "pw");
        me.firstName = "Ann";
        me.lastName = "Lee";
        pal.firstName = "Bob";
        pal.lastName = "Stone";
        state.setFollow(me.id, pal.id, true);
        state.setFollow(pal.id, me.id, true);
        group = new BackendState.Group();
        group.id = "g" + System.nanoTime();
        group.name = "hikers";
        group.ownerId = pal.id;
        group.members.add(pal.id);
        synchronized (state) {
            state.groups.put(group.id, group);
        }

        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        host = new AppHost();
        host.launch(2000);
        final CountDownLatch done = new CountDownLatch(1);
        final UserInfo[] user = new UserInfo[1];
        host.app().getService().login("ann@mail.test", "pw", new IOncamHTTPResponse.Stub() {
            public void onResult(boolean success, HTTPObject obj, Bundle extra) {
                user[0] = (UserInfo) obj;
                done.countDown();
            }
            public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extra) {
                done.countDown();
            }
            public void onError(ParcelableException e) {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        host.app().getSession().setUserInfo(user[0]);
        CommandQueueManager.getInstance2(host.app()).enqueueCommand(CommandQueueManager.MAIN_ACTIVITY);
        for (int i = 0; i < 150 && !OncamXmppConnection.getInstance().isConnectedAndAuthenticated(); i++)
            host.run(200);
        assertTrue("not connected", OncamXmppConnection.getInstance().isConnectedAndAuthenticated());

        other = new XMPPConnection(new ConnectionConfiguration(
                OncamXmppConnection.HOST, OncamXmppConnection.PORT, OncamXmppConnection.DOMAIN));
        other.connect();
        other.login(String.valueOf(pal.id), pal.jabberPassword, "test");
        other.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                synchronized (palGot) {
                    palGot.add((Message) packet);
                }
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message;
            }
        });
    }

    @After
    public void tearDown() {
        if (other != null)
            other.disconnect();
        // the app's connection outlives the test (a singleton): it is closed and its last
        // callbacks run before the next test starts
        if (OncamXmppConnection.getInstance().getConnection() != null)
            OncamXmppConnection.getInstance().getConnection().disconnect();
        host.run(500);
        System.clearProperty("oncam.api.url");
        System.clearProperty("oncam.download.url");
        server.stop();
    }

    /** Picks, as the album does, an image of a QR code holding the text. */
    private void pickQrImageOf(Activity scanner, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++)
                image.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        File file = new File(host.app().getCacheDir(), "qr.png");
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Uri picked = Uri.parse("content://gallery.test/images/7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][] {{file.getPath()}});
        shadowOf(host.app().getContentResolver()).setCursor(picked, row);

        scanner.findViewById(R.id.album_button).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private Activity openScanner() {
        host.app().startActivity(new Intent(host.app(), QRScanActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        assertTrue(host.describe(), host.top() instanceof QRScanActivity);
        return host.top();
    }

    @Test
    public void job40_aGroupsCodeJoinsItAndOpensItsRoom() throws Exception {
        Activity scanner = openScanner();
        pickQrImageOf(scanner, group.id);
        for (int i = 0; i < 100 && !(host.top() instanceof OncamChatRoomActivity); i++)
            host.run(100);
        assertTrue(host.describe(), host.top() instanceof OncamChatRoomActivity);
        assertEquals(group.id, ((OncamChatRoomActivity) host.top()).groupId);
        assertTrue(group.members.contains(me.id));
    }

    @Test
    public void job40_aUsersCodeOpensTheProfile() throws Exception {
        host.holdBack(OncamProfileActivity.class);
        Activity scanner = openScanner();
        pickQrImageOf(scanner, String.valueOf(pal.id));
        host.run(1500);
        Intent opened = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(OncamProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(pal.id, opened.getIntExtra("userid", -1));
        assertTrue(scanner.isFinishing());
    }
}

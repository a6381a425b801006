package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import com.ixlavio.android.ui.v4.components.SharePopupView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.video.BaseVideoCapture;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.xmpp.CommandQueueManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 42: take a snap on the camera page and send it to a picked person. Two signed-up users who
 * follow each other; the first uses the app, the second a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapTest {

    private BackendServer server;
    private AppHost host;
    private BackendState.User me, pal;
    private XMPPConnection other;
    private final List<Packet> palGot = new ArrayList<Packet>();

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
                    palGot.add(packet);
                }
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet.toXML().contains("<body>");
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

    /** The device has a back and a front camera; the main screen opens on a given page. */
    private Activity openMainOn(int bottomButton) {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        host.app().startActivity(new Intent(host.app(), OncamMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.run(3000);
        Activity main = host.top();
        main.findViewById(bottomButton).performClick();
        host.run(2000);
        return main;
    }

    private static byte[] jpeg() {
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    @Test
    public void job42_aSnapTakenOnTheCameraPageReachesThePickedPerson() throws Exception {
        Activity main = openMainOn(R.id.bottomCameraImageButton);
        // a tap on the snap button takes a picture
        View snap = main.findViewById(R.id.recordCounter);
        long t = SystemClock.uptimeMillis();
        snap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        snap.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 10, 0));
        host.run(1000);
        // the camera hands over the picture it took
        BaseVideoCapture capture = find(main.getWindow().getDecorView(), BaseVideoCapture.class);
        capture.onPictureTaken(jpeg(), null);
        host.run(2000);

        // send it to bob, picked in the share popup
        main.findViewById(R.id.sendrecording_btn).performClick();
        host.run(1000);
        SharePopupView share = (SharePopupView) main.findViewById(R.id.v4_publiccall_popup_portrait);
        assertEquals(View.VISIBLE, share.getVisibility());
        ListView targets = share.cListView;
        boolean picked = false;
        for (int i = 0; i < targets.getAdapter().getCount() && !picked; i++) {
            Object item = targets.getAdapter().getItem(i);
            if (item instanceof PeopleInfo && ((PeopleInfo) item).userid.startsWith(pal.id + "@")) {
                targets.performItemClick(targets.getAdapter().getView(i, null, targets), i, i);
                picked = true;
            }
        }
        assertTrue("bob is no target", picked);
        host.run(300);
        share.shareButton.performClick();
        Packet got = null;
        for (int i = 0; i < 100 && got == null; i++) {
            synchronized (palGot) {
                for (Packet m : palGot)
                    if (m.toXML().contains("/downloads/"))
                        got = m;
            }
            host.run(100);
        }
        assertTrue("bob got no snap: " + palGot, got != null);
        // the picture went up to the web side's store and bob was told where it lies
        assertTrue(got.toXML(), got.toXML().contains("<members type='negroup'>" + pal.id + "@"));
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}

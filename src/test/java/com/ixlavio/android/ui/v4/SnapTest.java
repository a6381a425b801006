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
import android.widget.ListView;
import android.widget.TextView;
import com.ixlavio.android.ui.v4.view.MediaPlaybackView;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.SnapMessage;
import com.ixlavio.android.ui.v4.components.SharePopupView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.video.BaseVideoCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Take a snap on the camera page and send it to a picked person. Two signed-up users who
 * follow each other; the first uses the app, the second a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapTest extends TwoPeople {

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
    public void aSnapTakenOnTheCameraPageReachesThePickedPerson() throws Exception {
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
        // the targets are laid out as rows a person sees (all followers, all favorites, bob)
        assertTrue("no target rows", targets.getChildCount() > 2);
        // contacts loaded again, as a reopened share popup does, list each target once
        int targetCount = targets.getAdapter().getCount();
        share.loadContacts();
        assertEquals(targetCount, targets.getAdapter().getCount());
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
        String snapTold = await(host, got, "/downloads/");
        // the picture went up to the web side's store and bob was told where it lies
        assertTrue(snapTold, snapTold.contains("<members type='negroup'>" + pal.id + "@"));
    }

    @Test
    public void aSnapFromBobDownloadsOnHisRowAndPlaysOnATap() throws Exception {
        sendSnap(other, "bob-snap.jpg", SnapMessage.Type.negroup, me.id + "@im.example");
        playsOnTheRow();
    }

    @Test
    public void aFollowerNotFollowedBackSeesTheSnapsRowAndPlaysIt() throws Exception {
        // ann follows cy, who doesn't follow her back; cy sends a picture to all his followers
        BackendState.User cy = server.getState().createUser("cy", "cy@mail.test", "pw");
        cy.firstName = "Cy";
        server.getState().setFollow(me.id, cy.id, true);
        XMPPConnection third = peer(cy, new ArrayList<String>());
        sendSnap(third, "cy-snap.jpg", SnapMessage.Type.followers, null);
        playsOnTheRow();
        third.disconnect();
    }

    @Test
    public void aSnapPlayedThroughLeavesNoDownloadedFileBehind() throws Exception {
        sendSnap(other, "bob-snap.jpg", SnapMessage.Type.negroup, me.id + "@im.example");
        playsOnTheRow();
        // the only snap of the queue was played, so its downloaded picture is gone
        for (File f : new File(CommonUtils.getImageFileDirPath()).listFiles())
            assertTrue(f.getName(), !Arrays.equals(jpeg(), Files.readAllBytes(f.toPath())));
    }

    /** The sender's picture went up to the web side's store; he sends where it lies (to members). */
    private void sendSnap(XMPPConnection from, String file, SnapMessage.Type type, String members) {
        server.getState().storeFile(file, jpeg(), "image/jpeg");
        SnapMessage snap = new SnapMessage();
        snap.setTo("pictures.im.example");
        snap.setBody(server.getDownloadUrl().substring("http://".length()) + file);
        snap.setType(type);
        if (members != null)
            snap.setMembers(members);
        from.sendPacket(snap);
    }

    /** Ann's Chats page shows the sender's row with a snap to hold open; a tap plays it through. */
    private void playsOnTheRow() {
        Activity main = openMainOn(R.id.bottomChatImageButton);
        View duration = null;
        for (int i = 0; i < 100 && duration == null; i++) {
            host.run(100);
            TextView hint = find(main.getWindow().getDecorView(), TextView.class, "Press and hold to open");
            for (View row = hint; row != null && duration == null; row = (View) row.getParent())
                duration = row.findViewById(R.id.txt_duration);
        }
        assertTrue(host.describe(), duration != null);
        duration.performClick();
        host.run(300);
        ViewGroup media = (ViewGroup) main.findViewById(R.id.view_media_part);
        assertTrue(host.describe(), media.getChildAt(0) instanceof MediaPlaybackView);

        // the snap shows its time and goes: the row has nothing more to play
        for (int i = 0; i < 150 && media.getChildCount() > 0; i++)
            host.run(100);
        assertEquals(0, media.getChildCount());
        host.run(500);
        assertEquals(host.describe(), null, find(main.getWindow().getDecorView(), TextView.class, "Press and hold to open"));
    }

    private static <T extends TextView> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && text.contentEquals(((TextView) v).getText()) && v.isShown())
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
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

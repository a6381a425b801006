package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;

import com.ixlavio.android.R;
import com.ixlavio.android.host.TwoPeople;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Join a group or open a profile from a QR code. A signed-up user scans (the camera's
 * preview frame holds) the code of a private group another user owns, or of a user. The
 * More dialog of My QR code saves the code's picture.
 */
@RunWith(RobolectricTestRunner.class)
public class QRScanTest extends TwoPeople {

    private BackendState.Group group;

    @Override
    protected void before(BackendState state) {
        group = group(state, "hikers", pal, pal);
    }

    /** Holds a QR code with the text before the camera: the scanner gets its preview frame. */
    private void showCodeToCamera(Activity scanner, String text) throws Exception {
        int width = 320, height = 240;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (code.get(x, y))
                    frame[(y + 20) * width + x + 60] = 0;
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        CustomZXingScannerView view = (CustomZXingScannerView) scanner.findViewById(R.id.qr_scan_view);
        view.onPreviewFrame(frame, camera);
        camera.release();
    }

    private Activity openScanner() {
        host.app().startActivity(new Intent(host.app(), QRScanActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        assertTrue(host.describe(), host.top() instanceof QRScanActivity);
        return host.top();
    }

    @Test
    public void aGroupsCodeJoinsItAndOpensItsRoom() throws Exception {
        Activity scanner = openScanner();
        showCodeToCamera(scanner, group.id);
        for (int i = 0; i < 100 && !(host.top() instanceof OncamChatRoomActivity); i++)
            host.run(100);
        assertTrue(host.describe(), host.top() instanceof OncamChatRoomActivity);
        assertEquals(group.id, ((OncamChatRoomActivity) host.top()).groupId);
        assertTrue(group.members.contains(me.id));
    }

    @Test
    public void aUsersCodeOpensTheProfile() throws Exception {
        host.holdBack(OncamProfileActivity.class);
        Activity scanner = openScanner();
        showCodeToCamera(scanner, String.valueOf(pal.id));
        host.run(1500);
        Intent opened = host.startedIntents().get(host.startedIntents().size() - 1);
        assertEquals(OncamProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(pal.id, opened.getIntExtra("userid", -1));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void saveImageFromTheMoreDialogLeavesThePicture() throws Exception {
        host.app().startActivity(new Intent(host.app(), QRDetailsActivity.class).putExtra("UserId", me.id)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        assertTrue(host.tap("More"));
        host.run(300);
        assertTrue(host.tap("Save image"));
        host.run(500);
        assertNull(host.dialog());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "OncamQR/Captures/" + me.id + ".jpg").length() > 0);
    }
}

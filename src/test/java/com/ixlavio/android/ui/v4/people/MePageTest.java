package com.ixlavio.android.ui.v4.people;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.OncamEditProfileActivity;
import com.ixlavio.android.ui.v4.OncamFollowActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamProfilePostListActivity;
import com.ixlavio.android.ui.v4.QRDetailsActivity;
import com.ixlavio.android.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * On the main screen's Me page: my QR code is drawn from my user id and opens its own
 * screen; the page's entries open my followers, posts and profile editor.
 */
@RunWith(RobolectricTestRunner.class)
public class MePageTest extends PeopleTestBase {

    private Intent opened(Activity main, int option) {
        host.startedIntents().clear();
        main.findViewById(option).performClick();
        host.run(800);
        Intent started = host.startedIntents().get(0);
        if (host.top() != main)
            host.top().finish();
        host.run(300);
        return started;
    }

    @Test
    public void mePageShowsMyQrCodeAndOpensItsScreens() throws Exception {
        BackendState.User gia = server.getState().createUser("gia", "gia@mail.test", "pw");
        host = signIn("gia");
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false).commit();
        host.holdBack(QRDetailsActivity.class);
        Activity main = open(host, OncamMainActivity.class, new Intent(), 3000);
        main.findViewById(R.id.bottomMeImageButton).performClick();
        host.run(1500);

        Bitmap qr = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.myQrIconImageView)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        for (int i = 0; i < pixels.length; i++)
            if (pixels[i] == 0)
                pixels[i] = 0xffffffff;
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(String.valueOf(gia.id), decoded);

        Intent qrScreen = opened(main, R.id.qrCodeProfileOption);
        assertEquals(QRDetailsActivity.class.getName(), qrScreen.getComponent().getClassName());
        assertEquals(gia.id, qrScreen.getIntExtra("UserId", -1));

        assertEquals(OncamFollowActivity.class.getName(), opened(main, R.id.followersProfileOption).getComponent().getClassName());
        assertEquals(OncamProfilePostListActivity.class.getName(), opened(main, R.id.myPostProfileOption).getComponent().getClassName());
        assertEquals(OncamEditProfileActivity.class.getName(), opened(main, R.id.editProfileImageView).getComponent().getClassName());
        assertTrue(host.top() == main);
    }
}

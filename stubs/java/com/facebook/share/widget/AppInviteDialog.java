/*
 * Stand-in for the Facebook Android SDK's app invite dialog
 * (com.facebook.share.widget.AppInviteDialog): there is no Facebook app here, so the invite is
 * offered through the device's own share sheet (a text with the app link).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, content.getApplinkUrl());
        activity.startActivity(Intent.createChooser(send, null));
    }
}

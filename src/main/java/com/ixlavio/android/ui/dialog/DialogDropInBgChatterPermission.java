/*
 * Asks, through a three-button alert, whether to unmute the microphone, keep it muted, or quit the
 * background drop-in service. Every answer goes through handleChoice, which sets the mute state
 * with CommonUtils and finishes the activity. While the activity is alive, a
 * DROP_IN_BG_CHATTER_PERMISSION broadcast is handled like the No answer, so another component can
 * close the prompt and leave the mic muted. Back, outside touches and the back key are all
 * disabled, so only a button or that broadcast ends it.
 */
package com.ixlavio.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ixlavio.android.R;
import com.ixlavio.android.service.OncamBackgroundDropinService;
import com.ixlavio.android.util.CommonUtils;

public class DialogDropInBgChatterPermission extends Activity {
    /**
     * Choice codes used only inside this class to pass a button's meaning to handleChoice.
     */
    private static final int CHOICE_UNMUTE = 1;
    private static final int CHOICE_MUTE = 2;
    private static final int CHOICE_QUIT = 3;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it only hears broadcasts
     * while the activity exists.
     */
    private PermissionReceiver receiver = new PermissionReceiver();

    AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("msg");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        // Yes maps to unmute, No to mute, and Quit to mute plus stopping the service.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.cancel();
                } catch (Exception e) {
                }
                handleChoice(CHOICE_UNMUTE);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.cancel();
                } catch (Exception e) {
                }
                handleChoice(CHOICE_MUTE);
            }
        });
        builder.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.cancel();
                } catch (Exception e) {
                }
                handleChoice(CHOICE_QUIT);
            }
        });

        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        
        try {
            dialog.show();
        } catch (Exception e) {
        }

        // Only this action passes the filter.
        IntentFilter filter = new IntentFilter("DROP_IN_BG_CHATTER_PERMISSION");
        registerReceiver(receiver, filter);
    }

    private void handleChoice(int choice) {
        if (choice == CHOICE_UNMUTE) {
            CommonUtils.setMicMuteState(this, false);
        } else if (choice == CHOICE_MUTE) {
            CommonUtils.setMicMuteState(this, true);
        } else if (choice == CHOICE_QUIT) {
            CommonUtils.setMicMuteState(this, true);
            stopService(new Intent(this, OncamBackgroundDropinService.class));
        }

        // Finishes after every code, including an unknown one that changed nothing.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-showing alert before the activity goes away, so its window does not
        // outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private class PermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("DROP_IN_BG_CHATTER_PERMISSION")) {
                handleChoice(CHOICE_MUTE);
            }
        }
    }

    /**
     * Left empty so the back key does nothing and the user has to pick a button.
     */
    @Override
    public void onBackPressed() {
    }
}

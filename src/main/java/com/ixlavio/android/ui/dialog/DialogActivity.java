/*
 * Activity whose only job is to show a non-cancelable alert with a title and message taken from
 * the TITLE_EXTRA and MESSAGE_EXTRA intent extras. Its single OK button cancels the alert and
 * finishes the activity through UiUtils. If a new intent reaches the running activity, onNewIntent
 * rewrites the text of the existing alert instead of opening a second one.
 */
package com.ixlavio.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

public class DialogActivity extends Activity {
    public static final String TITLE_EXTRA = "Dialog_Title";
    public static final String MESSAGE_EXTRA = "Dialog_msg";

    private static final String TAG = DialogActivity.class.getSimpleName();

    /**
     * Kept after onCreate so onNewIntent can retitle the same alert.
     */
    AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String dialogTitle = getIntent().getStringExtra(TITLE_EXTRA);
        String dialogMsg = getIntent().getStringExtra(MESSAGE_EXTRA);
        UiUtils.logLn("PM: 3351 : DialogActivity " + dialogTitle + " : " + dialogMsg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is optional, but the message is set either way, even when its extra is absent.
        if (dialogTitle != null) {
            builder.setTitle(dialogTitle);
        }
        builder.setMessage(dialogMsg)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Log.TRACE(TAG, "User clicked OK in the dialog");
                    try {
                        dialogInterface.cancel();
                    } catch (Exception e) {
                    }

                    UiUtils.finishActivity(DialogActivity.this);
                }
            });

        dialog = builder.create();
        // Back and outside touches cannot close the alert, so OK is the only way out of the
        // activity.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newDialogTitle = intent.getStringExtra(TITLE_EXTRA);
        String newDialogMsg = intent.getStringExtra(MESSAGE_EXTRA);
        UiUtils.logLn("PM: 3351 : DialogActivity onNewIntent " + newDialogTitle + " : " + newDialogMsg);

        // Both extras must be present; if either is missing the alert keeps its old title and
        // message.
        if (dialog != null && newDialogTitle != null && newDialogMsg != null) {
            try {
                dialog.setTitle(newDialogTitle);
                dialog.setMessage(newDialogMsg);
            } catch (Exception e) {
            }
        }
    }
}

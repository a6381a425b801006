/*
 * Shows a titled list dialog of the dropins_list array items and reports the tapped item to the
 * target fragment through onActivityResult. The target request code is passed as the request code,
 * the item index as the result code and the activity's intent as data, so index 0 arrives as
 * result code 0.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

public class MuteDropinsDialogFragment extends DialogFragment {

    private static final String TAG = MuteDropinsDialogFragment.class.getSimpleName();

    public static MuteDropinsDialogFragment newInstance() {
        return new MuteDropinsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.mute_dropins_dialog_title);
        builder.setItems(R.array.dropins_list, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.TRACE(TAG, "User clicked option " + which + " in the mute dropin pop-up");
                // A target fragment must be set with setTargetFragment before showing, as it is
                // dereferenced without a check.
                MuteDropinsDialogFragment.this.getTargetFragment().onActivityResult(
                        MuteDropinsDialogFragment.this.getTargetRequestCode(), which,
                        MuteDropinsDialogFragment.this.getActivity().getIntent());
            }
        });

        return builder.create();
    }
}

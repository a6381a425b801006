/*
 * Shows the same dropins_list choices as the drop-in mute dialog under a public-call title, and
 * reports the tapped item to the target fragment through onActivityResult. The target request code
 * is the request code, the item index the result code, and the activity's intent the data.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

public class MutePublicCallDialogFragment extends DialogFragment {

    private static final String TAG = MutePublicCallDialogFragment.class.getSimpleName();

    public static MutePublicCallDialogFragment newInstance() {
        return new MutePublicCallDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.mute_publiccall_dialog_title);
        builder.setItems(R.array.dropins_list, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.TRACE(TAG, "User clicked option " + which + " in the mute dropin pop-up");
                // A target fragment must be set before showing, as getTargetFragment is
                // dereferenced without a null check.
                MutePublicCallDialogFragment.this.getTargetFragment().onActivityResult(
                        MutePublicCallDialogFragment.this.getTargetRequestCode(), which,
                        MutePublicCallDialogFragment.this.getActivity().getIntent());
            }
        });

        return builder.create();
    }
}

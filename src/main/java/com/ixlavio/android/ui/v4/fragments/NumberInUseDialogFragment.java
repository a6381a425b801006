/*
 * Shows a message that the number is in use, with a single OK button that cancels the dialog and
 * then calls the optional listener set through setOkListener.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

public class NumberInUseDialogFragment extends DialogFragment {

    private static final String TAG = NumberInUseDialogFragment.class.getSimpleName();
    /**
     * Optional; when it is null, OK only cancels the dialog.
     */
    private DialogInterface.OnClickListener okListener;

    public void setOkListener(DialogInterface.OnClickListener okListener) {
        this.okListener = okListener;
    }

    public static NumberInUseDialogFragment newInstance() {
        return new NumberInUseDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.popup_number_in_use);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                Log.TRACE(TAG, "User clicked OK");
                // The dialog is cancelled before the listener runs, so the listener sees it
                // already cancelled.
                NumberInUseDialogFragment.this.getDialog().cancel();
                if (okListener != null) {
                    okListener.onClick(dialog, id);
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}

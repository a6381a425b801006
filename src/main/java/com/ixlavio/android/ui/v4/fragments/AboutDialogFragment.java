package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.android.R;
import com.ixlavio.android.util.CommonUtils;

/**
 * The settings "About" entry: the app's name and version, in the same "v" + version form as the
 * settings screen's version text.
 */
public class AboutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.oncam_title)
                .setMessage(getString(R.string.app_name) + " v" + CommonUtils.getAppVersion(getActivity()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}

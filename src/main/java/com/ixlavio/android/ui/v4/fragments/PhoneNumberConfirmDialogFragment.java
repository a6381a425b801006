/*
 * Asks the user to confirm a phone number read from the phone_number and code arguments and shown
 * as the two strings joined. Yes stores the joined number as the session key and asks the service
 * for a mobile token. Its callback reports a single result to the target fragment with result code
 * 111, opens the verification-code screen on a bulk result, and sends errors to the application's
 * exception trap. Edit cancels the dialog, and onResume restyles both buttons black on white.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamVerificationCodeActivity;
import com.ixlavio.android.util.ParcelableException;

public class PhoneNumberConfirmDialogFragment extends DialogFragment {

    private AlertDialog dialog;

    private String phoneNumber;
    private String countryCode;

    private Context context;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments is dereferenced, so the fragment must be created with an arguments bundle.
        phoneNumber = getArguments().getString("phone_number");
        countryCode = getArguments().getString("code");

        // Kept because the callback needs a context to start the verification activity.
        context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.v4_oncam_dialog_number_confirmation, null);

        TextView number = (TextView) v.findViewById(R.id.text_number);

        number.setText(countryCode + phoneNumber);

        builder.setView(v)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        OncamSession session = OncamApplication.getInstance().getSession();
                        // No separator is added: code "+1" and number "5550100" give the key
                        // "+15550100".
                        session.setSessionKey(countryCode + phoneNumber);

                        // Exceptions from getService or getMobileToken are reported rather than
                        // rethrown, so the click handler does not crash on them.
                        try {
                            OncamApplication.getInstance().getService().getMobileToken(session, new MobileTokenCallback());
                        } catch (Exception e) {
                            OncamApplication.exceptionTrap(e);
                        }
                    }
                })
                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PhoneNumberConfirmDialogFragment.this.getDialog().cancel();
                    }
                });

        dialog = builder.create();

        return dialog;
    }

    @Override
    public void onResume() {
        // AlertDialog buttons exist only once the dialog is shown, which DialogFragment does in
        // onStart, so they are styled here and not in onCreateDialog.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.black));
        positiveButton.setBackgroundColor(getResources().getColor(R.color.white));

        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(getResources().getColor(R.color.black));
        negativeButton.setBackgroundColor(getResources().getColor(R.color.white));
        super.onResume();
    }

    private class MobileTokenCallback extends IOncamHTTPResponse.Stub {

        @Override
        public void onResult(boolean isSuccess, HTTPObject result, Bundle extras)
                throws RemoteException {

            Intent responseIntent = new Intent();
            // Whatever isSuccess says, the target fragment gets result code 111 with an empty
            // intent; a target fragment must be set.
            PhoneNumberConfirmDialogFragment.this.getTargetFragment().onActivityResult(
                    PhoneNumberConfirmDialogFragment.this.getTargetRequestCode(), 111, responseIntent);

        }

        @Override
        public void onBulkResult(boolean isSuccess, HTTPObject[] results, Bundle extras)
                throws RemoteException {
            // Uses the activity saved in onCreateDialog instead of calling getActivity() at
            // callback time.
            context.startActivity(new Intent(context, OncamVerificationCodeActivity.class));
        }

        @Override
        public void onError(ParcelableException ex) throws RemoteException {
            // The wrapped exception is both printed and handed to the application's exception
            // trap.
            ex.getException().printStackTrace();
            OncamApplication.exceptionTrap(ex.getException());
        }
    }
}

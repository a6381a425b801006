/*
 * Builds a chooser dialog of ways to invite a contact. collectContactOptions fills the option list
 * with a valid mobile phone, an email, or a valid home phone, and onAttach then appends a
 * localized cancel entry. collectContactOptions must run before the fragment is attached, because
 * the cancel item depends on the flag it sets. The list is saved as parallel label and code arrays
 * and rebuilt in onCreate. A click puts the chosen label into the activity's intent and hands the
 * option's code to the result listener if one is set, otherwise to the target fragment's
 * onActivityResult.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.android.R;
import com.ixlavio.android.model.ContactInfo;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class InviteContactDialog extends DialogFragment {

    private static final String TAG = InviteContactDialog.class.getSimpleName();

    /**
     * These values travel as the result code of the chosen option, not as request codes of
     * startActivityForResult.
     */
    public static final int REQUEST_CODE_PHONE = 10022;
    public static final int REQUEST_CODE_EMAIL = 10023;
    public static final int REQUEST_CODE_CANCEL = 10024;
    public static final String EXTRA_INVITE_USER_DATA = "InviteUserData";

    private OptionSelectedListener resultListener;
    /**
     * List order is display order: mobile, then email or home phone, then cancel last.
     */
    private List<InviteOption> options = new ArrayList<InviteContactDialog.InviteOption>();

    private boolean phoneAdded;
    private boolean emailAdded;
    private boolean cancelPending;

    private String phoneNumber;
    private String email;

    private int pendingRequestCode;

    private static final String STATE_OPTION_LABELS = "optionLabels";
    private static final String STATE_OPTION_CODES = "optionCodes";

    public void setResultListener(OptionSelectedListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Returns true when at least one contact option was added; a contact with no email and only
     * invalid numbers returns false and would show just the cancel item.
     */
    public boolean collectContactOptions(ContactInfo info) {

        boolean result = false;

        options.clear();
        phoneAdded = false;

        // A mobile number that exists but fails validation adds nothing.
        if (info.isMobilePhoneExist()) {
            if (CommonUtils.isValidPhoneNumber(info.mobilePhone1)) {
                addPhoneOption(info.mobilePhone1);
                result = true;
            }
        } else {
            phoneAdded = false;
        }

        // The literal string "(null)" counts as a missing email, as do null and empty.
        if (info.email != null && !info.email.equals("(null)") && info.email.length() > 0) {

            emailAdded = true;
            email = info.email;
            InviteOption item = new InviteOption(email, REQUEST_CODE_EMAIL);
            options.add(item);
            result = true;

        } else {
            emailAdded = false;

            // Home phone is a fallback only when there is no email and no valid mobile was added.
            // For example, no mobile, no email and a valid home number give the list home phone,
            // cancel.
            if (!phoneAdded && info.isHomePhoneExist()) {

                if (CommonUtils.isValidPhoneNumber(info.homePhone1)) {
                    addPhoneOption(info.homePhone1);
                    result = true;
                }
            }
        }

        // The cancel item is deferred to onAttach, where the fragment's resources supply its
        // label.
        cancelPending = true;
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Clearing the flag keeps a later attach from adding a second cancel item.
        if (cancelPending) {
            InviteOption item = new InviteOption(getResources().getString(R.string.invite_contact_cancel), REQUEST_CODE_CANCEL);
            options.add(item);
            cancelPending = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String[] labels = savedInstanceState.getStringArray(STATE_OPTION_LABELS);
            int[] codes = savedInstanceState.getIntArray(STATE_OPTION_CODES);
            // Restored arrays replace the current list only when both exist and have equal length;
            // otherwise the list is kept as it is.
            if (labels != null && codes != null && labels.length == codes.length) {
                options.clear();
                for (int i = 0; i < labels.length; i++) {
                    options.add(new InviteOption(labels[i], codes[i]));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Labels and codes are saved index by index, so restoring by the same index rebuilds each
        // option.
        String[] labels = new String[options.size()];
        int[] codes = new int[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = options.get(i).label;
            codes[i] = options.get(i).requestCode;
        }
        outState.putStringArray(STATE_OPTION_LABELS, labels);
        outState.putIntArray(STATE_OPTION_CODES, codes);
    }

    private void addPhoneOption(String number) {
        phoneAdded = true;
        phoneNumber = number;
        InviteOption item = new InviteOption(phoneNumber, REQUEST_CODE_PHONE);
        options.add(item);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.invite_contact_dialog_title);

        CharSequence optionLables[] = new CharSequence[options.size()];

        for (int i = 0; i < optionLables.length; i++) {
            optionLables[i] = options.get(i).label;
        }

        // which is the index into options, in the same order as the labels array built above.
        builder.setItems(optionLables, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.TRACE(TAG, "User clicked option " + which + " in the pop-up");

                // The label is written into the activity's own intent object, which is then passed
                // on as the result data.
                Intent intent = getActivity().getIntent();
                intent.putExtra(EXTRA_INVITE_USER_DATA, options.get(which).label);

                // Without a listener, a target fragment must have been set, as getTargetFragment
                // is dereferenced directly.
                if (resultListener == null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                                options.get(which).requestCode, intent);
                } else {
                    resultListener.onOptionSelected(options.get(which).requestCode, intent);
                }

            }
        });

        return builder.create();
    }

    class InviteOption {
        public String label;
        public int requestCode;
        public InviteOption(String label, int requestCode) {
            this.label = label;
            this.requestCode = requestCode;
        }

    }

    public static interface OptionSelectedListener {
        void onOptionSelected(int optionRequestCode, Intent data);
    }
}

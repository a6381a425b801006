/*
 * Shows a prompt asking the user to sync contacts, with two ways out. OK opens mobile
 * registration. Cancel closes the dialog and opens either the new-user sync screen or the main
 * screen, depending on the boolean passed to newInstance. Every choice starts its activity in a
 * fresh task, so the screens behind the dialog are gone afterwards.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamMobileRegistrationActivity;
import com.ixlavio.android.ui.v4.OncamNewUserSyncActivity;

public class ForceSyncDialog extends DialogFragment {

	private AlertDialog dialog;

	/**
	 * Bundle key under which newInstance stores the flag that the cancel button reads back.
	 */
	private static String forceSyncKey = "forceSync";

	/**
	 * Use this factory rather than the constructor, because the flag travels in the fragment
	 * arguments. Those arguments are kept when the system re-creates the fragment.
	 */
	public static ForceSyncDialog newInstance(boolean forceSync) {
		ForceSyncDialog dialog = new ForceSyncDialog();
		Bundle args = new Bundle();
		args.putBoolean(forceSyncKey, forceSync);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		builder.setView(inflater.inflate(R.layout.dialog_sync_contact, null))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// NEW_TASK together with CLEAR_TASK makes registration the root of a new task,
					// so Back cannot return to the screens behind this dialog.
					startActivity(new Intent(getActivity(), OncamMobileRegistrationActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					getDialog().cancel();
					// A missing argument bundle or missing key counts as true. For example,
					// newInstance(false) leads to the main screen, while a dialog built without
					// arguments leads to the new-user sync screen.
					if (getArguments() == null || getArguments().getBoolean(forceSyncKey, true)) {
						startActivity(new Intent(getActivity(), OncamNewUserSyncActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
					} else {
						startActivity(new Intent(getActivity(), OncamMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
					}
				}
			});
		dialog = builder.create();
		return dialog;
	}

	@Override
	public void onResume() {
		// DialogFragment shows its dialog in onStart, which runs before onResume, so the buttons
		// already exist here and getButton returns them.
		Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		// 正面
		positiveButton.setTextColor(getResources().getColor(R.color.black));
		positiveButton.setBackgroundColor(getResources().getColor(R.color.white));
		Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
		// 负面
		negativeButton.setTextColor(getResources().getColor(R.color.black));
		negativeButton.setBackgroundColor(getResources().getColor(R.color.white));
		super.onResume();
	}
}

/*
 * Shows a one-button alert about a connection problem. Its OK button only logs the tap and cancels
 * the dialog, and newInstance passes no arguments, so the fragment holds no state.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

public class ConnectionProblemDialogFragment extends DialogFragment {

	private static final String TAG = ConnectionProblemDialogFragment.class.getSimpleName();

	public static ConnectionProblemDialogFragment newInstance() {
		return new ConnectionProblemDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.popup_connection_problem)
		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
        	   Log.TRACE(TAG, "User clicked OK");
        	   // Calling cancel rather than dismiss lets the DialogFragment's onCancel run before
        	   // the dialog closes.
        	   ConnectionProblemDialogFragment.this.getDialog().cancel();
           }
       });
		// Create the AlertDialog object and return it
		return builder.create();
	}
}

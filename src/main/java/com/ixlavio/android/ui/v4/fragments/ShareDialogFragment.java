/*
 * Shows a list dialog of share options, using one of two string arrays depending on the isOwnUser
 * flag. The flag is saved in the instance state and restored when the dialog is recreated, but the
 * listener is held only in a field and is lost on recreation.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlavio.android.R;

public class ShareDialogFragment extends DialogFragment {
	
	public interface ShareListener {
        public void onShare();
    }
	
	private boolean isOwnUser = false;
	/**
	 * Not saved in the instance state, so after recreation this is null until setListener is
	 * called again, and taps then only dismiss the dialog.
	 */
	private ShareListener listener;
	
	public void setOwnUser(boolean ownUser) {
		this.isOwnUser = ownUser;
	}
	
	public void setListener(ShareListener listener) {
		this.listener = listener; 
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isOwnUser", this.isOwnUser);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Falls back to the current field value if the bundle has no entry.
			this.isOwnUser = savedInstanceState.getBoolean("isOwnUser", this.isOwnUser);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(this.isOwnUser?R.array.ownuser_share_array:R.array.user_share_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the first item of the non-own-user list calls onShare. Every tap, in either
				// list, dismisses the dialog.
				if (!ShareDialogFragment.this.isOwnUser) {
					switch (which) {
					case 0:
						if (ShareDialogFragment.this.listener != null) {
							ShareDialogFragment.this.listener.onShare();
						}
						break;
					}
				} 
				ShareDialogFragment.this.dismiss();
			}
		});
		return builder.create();
	}

}

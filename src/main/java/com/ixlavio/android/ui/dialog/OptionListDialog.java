/*
 * Wraps AlertDialog.Builder to present a titled list of strings with a Cancel button. Tapping an
 * entry reports its index in the items array to ItemSelectListener and then dismisses the dialog.
 * buildDialog returns the builder rather than a dialog, so the caller has to create and show it.
 * The title is read when the builder is made, and the listener is read at tap time.
 */
package com.ixlavio.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

public class OptionListDialog {

	private final String TAG = OptionListDialog.class.getSimpleName();

	private Context context;
	private String title;
	private String[] items;

	private ItemSelectListener listener;

	public OptionListDialog(Context context, String[] items) {
		this.context = context;
		this.items = items;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setListener(ItemSelectListener listener) {
		this.listener = listener;
	}

	public AlertDialog.Builder buildDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title);
		// Cancel sits in the positive-button slot with no listener, so tapping it just closes the
		// dialog.
		builder.setPositiveButton(R.string.cancel, null);

		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Log.TRACE(TAG, "User clicked option " + which + " in the pop-up");
				// which is the zero-based position in items, for example 0 for the first string.
				// The listener runs before the dialog is dismissed.
				listener.onItemSelected(which);
				dialog.dismiss();
			}
		});
		
		return builder;
	}

	public interface ItemSelectListener {
		public void onItemSelected(int index);
	}
}

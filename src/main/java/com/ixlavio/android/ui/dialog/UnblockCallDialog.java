/*
 * Dimmed, untitled dialog with an unmute row and a cancel row. Unmute reports the constant 1 to
 * UnmuteListener and leaves the dialog open. Cancel dismisses it without notifying the listener.
 */
package com.ixlavio.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

public class UnblockCallDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = UnblockCallDialog.class.getSimpleName();

	private RelativeLayout unmuteRow;
	private RelativeLayout cancelRow;

	private UnmuteListener listener;

	public UnblockCallDialog(Context context) {
		super(context);
	}

	public void setListener(UnmuteListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "");

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v4_oncam_dialog_unblock_call);

		unmuteRow = (RelativeLayout)findViewById(R.id.txt_unmute);
		cancelRow = (RelativeLayout)findViewById(R.id.txt_cancel);

		
		unmuteRow.setOnClickListener(this);
		cancelRow.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.txt_unmute :
				Log.DEBUG(TAG, "clicked Unmute");
				// The code passed is always 1, and closing the dialog is up to the listener.
				listener.onUnmute(1);
				break;

			case R.id.txt_cancel :
				Log.DEBUG(TAG, "clicked Cancel");
				dismiss();
				break;
		}
	}

	/**
	 * Receives 1, the only code this dialog sends.
	 */
	public interface UnmuteListener {
		public void onUnmute(int selectedOption);
	}
}

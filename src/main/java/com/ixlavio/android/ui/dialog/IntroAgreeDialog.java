/*
 * Dimmed, untitled dialog with a "read" text and an "agree" text, each forwarding its tap to the
 * matching IntroListener method. The dialog never dismisses itself, so the listener decides what
 * happens next. setListener has to be called before the user taps.
 */
package com.ixlavio.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixlavio.android.R;

public class IntroAgreeDialog extends Dialog implements View.OnClickListener {

	private IntroListener listener;

	private TextView readView;
	private TextView agreeView;

	public IntroAgreeDialog(Context context) {
		super(context);
	}

	public void setListener(IntroListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v4_oncam_dialog_intro_agree);

		readView = (TextView)findViewById(R.id.txt_read);
		agreeView = (TextView)findViewById(R.id.txt_agree);
		
		readView.setOnClickListener(this);

		agreeView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps on any other view are ignored.
		switch(v.getId()) {
			case R.id.txt_read :
				listener.onRead();
				break;

			case R.id.txt_agree :
				listener.onAgree();
				break;
		}
	}

	public interface IntroListener {

		public void onRead();

		public void onAgree();
	}
}

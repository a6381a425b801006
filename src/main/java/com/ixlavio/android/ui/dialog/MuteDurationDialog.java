/*
 * Dimmed, untitled dialog where the user picks one of five mute options, using the codes in the
 * field comment below. The choice is shown by making only the matching check image visible. A
 * value given to setSelected before the dialog is created is drawn by the updateChecks call at the
 * end of onCreate. Each tap then changes selectedOption and redraws. OK passes the current code to
 * SelectListener without closing the dialog. Cancel closes it without notifying anyone.
 */
package com.ixlavio.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.android.R;

public class MuteDurationDialog extends Dialog implements View.OnClickListener {

	private SelectListener listener;

	private View eightHoursRow;
	private View oneDayRow;
	private View oneWeekRow;
	private View alwaysRow;
	private View unmuteRow;

	private ImageView eightHoursCheck;
	private ImageView oneDayCheck;
	private ImageView oneWeekCheck;
	private ImageView alwaysCheck;
	private ImageView unmuteCheck;

	private TextView cancelView;
	private TextView okView;

	// 1 = eight hours, 2 = one day, 3 = one week, 4 = always, 5 = unmute
	private int selectedOption = 5;

	public MuteDurationDialog(Context context) {
		super(context);
	}

	public void setListener(SelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Calling this after onCreate does not redraw; the checks catch up on the next tap or on a
	 * direct updateChecks call.
	 */
	public void setSelected(int selectedOption) {
		this.selectedOption = selectedOption;
	}

	public int getSelected() {
		return selectedOption;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v4_oncam_dialog_set_mute);

		eightHoursRow = findViewById(R.id.view_eight_hours);
		oneDayRow = findViewById(R.id.view_one_day);
		oneWeekRow = findViewById(R.id.view_one_week);
		alwaysRow = findViewById(R.id.view_always);
		unmuteRow = findViewById(R.id.view_unmute);

		eightHoursCheck = (ImageView)findViewById(R.id.img_chk_eight_hours);
		oneDayCheck = (ImageView)findViewById(R.id.img_chk_one_day);
		oneWeekCheck = (ImageView)findViewById(R.id.img_chk_one_week);
		alwaysCheck = (ImageView)findViewById(R.id.img_chk_always);
		unmuteCheck = (ImageView)findViewById(R.id.img_chk_unmute);

		cancelView = (TextView)findViewById(R.id.txt_cancel);
		okView = (TextView)findViewById(R.id.txt_ok);

		eightHoursRow.setOnClickListener(this);
		oneDayRow.setOnClickListener(this);
		oneWeekRow.setOnClickListener(this);
		alwaysRow.setOnClickListener(this);
		unmuteRow.setOnClickListener(this);

		eightHoursCheck.setOnClickListener(this);
		oneDayCheck.setOnClickListener(this);
		oneWeekCheck.setOnClickListener(this);
		alwaysCheck.setOnClickListener(this);
		unmuteCheck.setOnClickListener(this);

		cancelView.setOnClickListener(this);
		okView.setOnClickListener(this);

		// Draws the starting selection, which is unmute (5) unless setSelected was called first.
		updateChecks();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.view_eight_hours :
				selectedOption = 1;
				break;

			case R.id.view_one_day :
				selectedOption = 2;
				break;

			case R.id.view_one_week :
				selectedOption = 3;
				break;

			case R.id.view_always :
				selectedOption = 4;
				break;

			case R.id.view_unmute :
				selectedOption = 5;
				break;

			case R.id.txt_cancel :
				dismiss();
				break;

			case R.id.txt_ok :
				listener.onSelected(selectedOption);
				break;
		}

		// Runs after every tap, including Cancel and OK, so the checks always match
		// selectedOption.
		updateChecks();
	}

	/**
	 * Hides all five images and then shows the one for selectedOption; a value outside 1 to 5
	 * leaves them all hidden.
	 */
	public void updateChecks() {
		eightHoursCheck.setVisibility(View.GONE);
		oneDayCheck.setVisibility(View.GONE);
		oneWeekCheck.setVisibility(View.GONE);
		alwaysCheck.setVisibility(View.GONE);
		unmuteCheck.setVisibility(View.GONE);

		switch(selectedOption) {
			case 1 :
				eightHoursCheck.setVisibility(View.VISIBLE);
				break;

			case 2 :
				oneDayCheck.setVisibility(View.VISIBLE);
				break;

			case 3 :
				oneWeekCheck.setVisibility(View.VISIBLE);
				break;

			case 4 :
				alwaysCheck.setVisibility(View.VISIBLE);
				break;

			case 5 :
				unmuteCheck.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Receives one of the codes 1 to 5.
	 */
	public interface SelectListener {
		public void onSelected(int selectedOption);
	}
}
